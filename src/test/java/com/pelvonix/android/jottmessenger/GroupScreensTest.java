package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localbackend.LocalBackend;

/** The group screens opened from the main screen: create, settings, members, report, leave and delete. */
@RunWith(BackendTestRunner.class)
public class GroupScreensTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob, carol;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final List<MqttClient> clients = new ArrayList<>();
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "alice-device");
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        carol = backend.addUser("carol", "secret-c", "5550103");
        listen(bob);
        listen(carol);
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        UserPrefs.getInstance().logout();
        for (MqttClient c : clients) {
            c.disconnect();
        }
        backend.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGroupWithANameAndAPhotoIsCreatedAndChatsWithItsMembers() throws Exception {
        open(bob, carol);
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.new_group_recyclerView);
        row(grid, 0).performClick();
        idle();

        RecyclerView users = (RecyclerView) screen.findViewById(R.id.create_group_recyclerView);
        tap(users, "bob");
        tap(users, "carol");
        assertEquals(screen.getString(R.string.selected_number, "3"), text(screen, R.id.toolbarMiddleSubText));
        screen.findViewById(R.id.next_or_cancel).performClick();
        idle();

        ((TextView) screen.findViewById(R.id.create_group_editText)).setText("Weekend");
        choosePhoto(R.id.create_group_circleImage);
        screen.findViewById(R.id.create_group_submitButton).performClick();
        assertTrue(TestSession.await(() -> backend.groups.size() == 1 && !backend.groups.values().iterator().next().cover.isEmpty()));
        LocalBackend.Group group = backend.groups.values().iterator().next();
        assertEquals("Weekend", group.name);
        assertEquals(3, group.members.size());
        assertTrue(TestSession.await(() -> got(bob, 10, group.groupId) != null && got(carol, 10, group.groupId) != null));

        assertTrue(TestSession.await(() -> screen.findViewById(R.id.et_msg_box) != null));
        assertEquals("Weekend", text(screen, R.id.toolbarMiddleText));
        ((TextView) screen.findViewById(R.id.et_msg_box)).setText("hello all");
        screen.findViewById(R.id.text_send).performClick();
        assertTrue(TestSession.await(() -> got(bob, 0, group.groupId) != null && got(carol, 0, group.groupId) != null));
        assertEquals("hello all", got(carol, 0, group.groupId).getString("m"));

        publish(bob, "group/" + group.groupId, new JSONObject().put("t", 0).put("u", "bob-1").put("i", "1").put("m", "hi from bob")
                .put("n", "bob").put("f", bob.userId).put("g", group.groupId).put("w", System.currentTimeMillis() / 1000.0));
        RecyclerView messages = (RecyclerView) screen.findViewById(R.id.chat_recycler_list);
        assertTrue(TestSession.await(() -> texts(messages, R.id.text_msg).contains("hi from bob")));
    }

    /** Logs alice in with these users as her contacts (as her log-in stores them), opens the main screen. */
    private void open(LocalBackend.User... contacts) throws Exception {
        List<User> users = new ArrayList<>();
        for (LocalBackend.User c : contacts) {
            TestSession.post(backend, alice, "user/addContact", "contactUserId", c.userId);
        }
        JSONArray list = TestSession.post(backend, alice, "user/contacts").getJSONArray("contacts");
        TestSession.logIn(alice.userId, alice.username, alice.username, alice.token);
        for (int i = 0; i < list.length(); i++) {
            users.add(JottContextWrapper.readValue(list.getJSONObject(i).toString(), User.class));
        }
        UserManager.getInstance().insertOrUpdateContacts(users);
        controller = Robolectric.buildActivity(NewChatActivity.class).setup();
        screen = controller.get();
        TestSession.await(ManagerFactory.getSharedContext().getHydraManager()::isConnected);
    }

    /** Taps the photo, picks one from the gallery and crops it, answering both as the platform does. */
    private void choosePhoto(int photoId) throws Exception {
        screen.findViewById(photoId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_existing).performClick();
        ShadowActivity activity = shadowOf(screen);
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = activity.getNextStartedActivityForResult().intent;
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        activity.receiveResult(crop, Activity.RESULT_OK, new Intent());
        idle();
    }

    private void listen(LocalBackend.User user) throws Exception {
        List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
        received.put(user.userId, messages);
        MqttClient client = TestSession.connectAs(backend, user);
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                messages.add(new JSONObject(new String(message.getPayload(), "UTF-8")));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        clients.add(client);
    }

    /** The last message of this type about this group that the user's MQTT client got, or null. */
    private JSONObject got(LocalBackend.User user, int type, String groupId) {
        List<JSONObject> messages = received.get(user.userId);
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).optInt("t", -1) == type && groupId.equals(messages.get(i).optString("g"))) {
                    return messages.get(i);
                }
            }
        }
        return null;
    }

    private void publish(LocalBackend.User from, String topic, JSONObject json) throws Exception {
        clients.get(from == bob ? 0 : 1).publish(topic, json.toString().getBytes("UTF-8"), 1, false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list that shows this name. */
    private static void tap(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (name.equals(text(row(list, i), R.id.text_full_name))) {
                row(list, i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : parent == null ? null : ((View) parent).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }
}
