/*
 * Drives the group screens of alice's main screen under Robolectric against a local backend,
 * checking the backend's groups and the MQTT messages bob and carol receive. start gives the
 * device a fixed Android ID and a back camera, adds the three users and connects listening clients
 * for bob and then carol, an order publish relies on. Groups are either made through the UI or
 * created over the REST API by createGroup, then opened with openChat, and their settings are
 * reached through openSettings, which has another member rename the group and taps the rename
 * message. got finds the newest message of a type for a group in a user's received list, while
 * takePhoto and pickAndCropPhoto answer the camera, the gallery and the crop.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.pelvonix.android.jottmessenger.TestSession.pick;
import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.text;
import static com.pelvonix.android.jottmessenger.TestSession.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.view.JLCameraRecorderTextureView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import localbackend.LocalBackend;

/** The group screens opened from the main screen: create, settings, members, report, leave and delete. */
@RunWith(BackendTestRunner.class)
public class GroupScreensTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob, carol;
    /**
     * One list of received JSON per listening user, keyed by user id; listen fills it and got
     * reads it.
     */
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    /**
     * Clients in the order listen was called, bob's at 0 and carol's at 1, which publish depends
     * on; stop disconnects each of them.
     */
    private final List<MqttClient> clients = new ArrayList<>();
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        // The emulated device gets a fixed Android ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "alice-device");
        // One back-facing camera at index 0, so the in-app camera that takePhoto drives has a
        // camera to find.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        carol = backend.addUser("carol", "secret-c", "5550103");
        // Bob is listened to before carol, which puts his client first in clients.
        listen(bob);
        listen(carol);
    }

    /**
     * Stops every source of events, then lets the main looper finish its work: a task left queued when the next test
     * starts would be dropped, and with it the app's MessageManager subscription (a static) for the rest of the class.
     */
    @After
    public void stop() throws Exception {
        for (MqttClient c : clients) {
            c.disconnect();
        }
        controller.pause().stop().destroy();
        UserPrefs.getInstance().logout();
        backend.stop();
        Thread.sleep(200);
        idle();
    }

    @Test
    public void aGroupWithANameAndAPhotoIsCreatedAndChatsWithItsMembers() throws Exception {
        // bob and carol are alice's contacts, the users the create screen lists.
        open(bob, carol);
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.new_group_recyclerView);
        // Row 0 of the group grid starts a new group, whose member list comes from alice's
        // contacts.
        row(grid, 0).performClick();
        idle();

        RecyclerView users = (RecyclerView) screen.findViewById(R.id.create_group_recyclerView);
        tap(users, "bob");
        tap(users, "carol");
        // The count reads 3 after two taps, so alice is counted along with bob and carol.
        assertEquals(screen.getString(R.string.selected_number, "3"), shown(R.id.toolbarMiddleSubText));
        screen.findViewById(R.id.next_or_cancel).performClick();
        idle();

        ((TextView) screen.findViewById(R.id.create_group_editText)).setText("Weekend");
        screen.findViewById(R.id.create_group_circleImage).performClick();
        // The dialog's choose-existing entry leads to the gallery and crop that pickAndCropPhoto
        // answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_existing).performClick();
        pickAndCropPhoto();
        screen.findViewById(R.id.create_group_submitButton).performClick();
        // The check waits for the cover as well as for the group itself.
        assertTrue(TestSession.await(() -> backend.groups.size() == 1 && !backend.groups.values().iterator().next().cover.isEmpty()));
        LocalBackend.Group group = backend.groups.values().iterator().next();
        assertEquals("Weekend", group.name);
        // cropped checks that the stored cover is the red picture written for the crop, so the
        // cropped file is the one that was uploaded.
        assertTrue(cropped(group.cover));
        assertEquals(3, group.members.size());
        // bob and carol each get a type-10 message for the new group on their own clients.
        assertTrue(TestSession.await(() -> got(bob, 10, group.groupId) != null && got(carol, 10, group.groupId) != null));

        assertTrue(TestSession.await(() -> screen.findViewById(R.id.et_msg_box) != null));
        assertEquals("Weekend", shown(R.id.toolbarMiddleText));
        assertTrue(TestSession.await(() -> texts(grid, R.id.item_group_name).contains("Weekend")));
        // The chat list holds the new group once, not twice.
        assertEquals(1, Collections.frequency(texts(list(), R.id.text_title), "Weekend"));
        ((TextView) screen.findViewById(R.id.et_msg_box)).setText("hello all");
        screen.findViewById(R.id.text_send).performClick();
        assertTrue(TestSession.await(() -> got(bob, 0, group.groupId) != null && got(carol, 0, group.groupId) != null));
        assertEquals("hello all", got(carol, 0, group.groupId).getString("m"));

        // bob publishes to the group's topic as his app would, and the message must appear in the
        // open chat.
        publish(bob, "group/" + group.groupId, new JSONObject().put("t", 0).put("u", "bob-1").put("i", "1").put("m", "hi from bob")
                .put("n", "bob").put("f", bob.userId).put("g", group.groupId).put("w", System.currentTimeMillis() / 1000.0));
        RecyclerView messages = (RecyclerView) screen.findViewById(R.id.chat_recycler_list);
        assertTrue(TestSession.await(() -> texts(messages, R.id.text_msg).contains("hi from bob")));
    }

    @Test
    public void renamedByAMemberItShowsInTheChatAndListAndTheSettingsRenameChangeTheCoverMuteAndUnmute() throws Exception {
        open(bob, carol);
        // With alice as owner and carol a member, openSettings has carol do the rename to "Trip".
        String gid = createGroup(alice, "Weekend", bob, carol);
        openChat("Weekend");
        openSettings(gid, "Trip");
        assertTrue(texts(list(), R.id.text_title).contains("Trip"));

        ((TextView) screen.findViewById(R.id.group_title)).setText("Beach");
        screen.getWindow().getDecorView().requestLayout(); // the keyboard closes: the window is laid out again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The new title reaches the backend and carol, as a type-26 message with "gname" set.
        assertTrue(TestSession.await(() -> "Beach".equals(backend.group(gid).name) && "Beach".equals(got(carol, 26, gid).getString("gname"))));

        screen.findViewById(R.id.group_img).performClick();
        pick(screen.getString(R.string.take_new_photo));
        takePhoto();
        // A new cover reaches bob and carol as type-25 messages, and carol's carries the same
        // cover URL the backend stores.
        assertTrue(TestSession.await(() -> !backend.group(gid).cover.isEmpty() && got(bob, 25, gid) != null && got(carol, 25, gid) != null));
        assertEquals(backend.group(gid).cover, got(carol, 25, gid).getString("cover"));
        // The first cover is kept, to show the gallery photo replaces it.
        String cover = backend.group(gid).cover;
        screen.findViewById(R.id.group_img).performClick();
        pick(screen.getString(R.string.choose_existing));
        pickAndCropPhoto();
        assertTrue(TestSession.await(() -> !cover.equals(backend.group(gid).cover)));
        assertTrue(cropped(backend.group(gid).cover));

        screen.findViewById(R.id.group_mute).performClick();
        // The mute option is picked by its text as shown, spaces included.
        pick(" 1Hour ");
        // A muted member's value in members must be later than now; unmuting sets it back to 0.
        assertTrue(TestSession.await(() -> backend.group(gid).members.get(alice.userId) > System.currentTimeMillis()));
        assertTrue(TestSession.await(() -> "Duration:      1 Hour".equals(shown(R.id.group_mute_time))));
        // The mute icon on the chat's row follows the setting both ways.
        assertTrue(TestSession.await(() -> row(list(), 0).findViewById(R.id.img_mute_icon).getVisibility() == View.VISIBLE));
        screen.findViewById(R.id.group_mute).performClick();
        assertTrue(TestSession.await(() -> backend.group(gid).members.get(alice.userId) == 0));
        assertEquals(View.GONE, screen.findViewById(R.id.group_mute_time).getVisibility());
        assertTrue(TestSession.await(() -> row(list(), 0).findViewById(R.id.img_mute_icon).getVisibility() == View.GONE));
        // Opening and leaving the member list must keep the unmuted state: the switch stays off
        // and the duration hidden.
        screen.findViewById(R.id.group_members).performClick();
        await(R.id.group_members_list);
        screen.onBackPressed();
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.group_members_list) == null));
        assertFalse(((SwitchCompat) screen.findViewById(R.id.group_mute)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.group_mute_time).getVisibility());
    }

    @Test
    public void theOwnerRemovesAndAddsMembersAndMakesAnotherMemberTheOwner() throws Exception {
        LocalBackend.User dan = backend.addUser("dan", "secret-d", "5550104");
        // dan is a contact but not a member, so he is the one offered when members are added.
        open(bob, carol, dan);
        String gid = createGroup(alice, "Weekend", bob, carol);
        openChat("Weekend");
        openSettings(gid, "Trip");

        screen.findViewById(R.id.group_members).performClick();
        RecyclerView members = (RecyclerView) await(R.id.group_members_list);
        assertTrue(TestSession.await(() -> Arrays.asList("alice", "bob", "carol").equals(texts(members, R.id.group_member_name))));
        // Members are listed alice, bob, carol, so row 2 is carol; a long press offers Remove.
        row(members, 2).performLongClick();
        pick("Remove");
        // Removal drops carol from the backend group and sends bob a type-23 message, and the
        // member list then closes.
        assertTrue(TestSession.await(() -> !backend.group(gid).members.containsKey(carol.userId) && got(bob, 23, gid) != null));
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.group_members_list) == null));

        screen.findViewById(R.id.add_members).performClick();
        tap((RecyclerView) await(R.id.create_group_recyclerView), "dan");
        screen.findViewById(R.id.next_or_cancel).performClick();
        // Adding dan sends bob a type-22 message and brings the member count back to 3.
        assertTrue(TestSession.await(() -> backend.group(gid).members.containsKey(dan.userId) && got(bob, 22, gid) != null));
        assertTrue(TestSession.await(() -> screen.getString(R.string.change_group_group_members, 3).equals(shown(R.id.group_members))));

        screen.findViewById(R.id.group_changer_owner).performClick();
        RecyclerView owners = (RecyclerView) await(R.id.group_members_list);
        assertTrue(TestSession.await(() -> texts(owners, R.id.group_member_name).contains("bob")));
        // The new owner is chosen on bob's row through its owner-name view and confirmed in the
        // dialog.
        row(owners, texts(owners, R.id.group_member_name).indexOf("bob")).findViewById(R.id.group_owner_name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // bob becomes owner and gets a type-27 message, while carol, removed earlier, gets none.
        assertTrue(TestSession.await(() -> bob.userId.equals(backend.group(gid).ownerUserId) && got(carol, 27, gid) == null && got(bob, 27, gid) != null));
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.group_members_list) == null));
        screen.onBackPressed();
        assertEquals("Trip", shown(R.id.toolbarMiddleText));
        // Back in the chat, the toolbar keeps the name "Trip" and a count of 3.
        assertEquals(screen.getString(R.string.group_member_counts, "3"), shown(R.id.toolbarMiddleSubText));
    }

    @Test
    public void aMemberSeesAnotherRemovedReportsTheGroupAndLeavesIt() throws Exception {
        open(bob, carol);
        // bob owns this group, so openSettings later has bob do the rename.
        String gid = createGroup(bob, "Weekend", alice, carol);
        openChat("Weekend");
        // bob removes carol over the REST API; the removal text shows in the open chat and as the
        // chat row's last message.
        TestSession.post(backend, bob, "group/removeUser", "groupId", gid, "toRemoveUserId", carol.userId);
        assertTrue(TestSession.await(() -> message("Removed carol") != null));
        assertTrue(TestSession.await(() -> text(row(list(), 0), R.id.text_last_chat).contains("Removed carol")));

        openSettings(gid, "Trip");
        screen.findViewById(R.id.group_report_group).performClick();
        ((android.widget.RadioButton) await(R.id.radio_spam)).setChecked(true);
        screen.findViewById(R.id.toolbarRightText).performClick();
        assertTrue(TestSession.await(() -> backend.recorded("groupReport").size() == 1));
        // The spam choice is sent as typeId "4" in a single groupReport call, and the form then
        // closes back to the settings.
        assertTrue(backend.recorded("groupReport").toString().contains("\"typeId\":\"4\""));
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.radio_spam) == null && screen.findViewById(R.id.group_title) != null));

        // How often "Trip" appears in the grid is counted before leaving, so the check afterwards
        // compares against that count rather than a fixed one.
        int listed = Collections.frequency(texts(grid(), R.id.item_group_name), "Trip");
        screen.findViewById(R.id.group_leave_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Leaving removes alice on the backend and sends bob a type-12 message; the chat closes
        // and the row's last message becomes "You left the group".
        assertTrue(TestSession.await(() -> !backend.group(gid).members.containsKey(alice.userId) && got(bob, 12, gid) != null));
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.et_msg_box) == null));
        assertTrue(TestSession.await(() -> "You left the group".equals(text(row(list(), 0), R.id.text_last_chat))));
        assertEquals(listed, Collections.frequency(texts(grid(), R.id.item_group_name), "Trip"));
    }

    @Test
    public void aPhotoTakenInTheChatAfterBackingOutOfTheGroupCameraIsSentToTheGroup() throws Exception {
        open(bob, carol);
        String gid = createGroup(alice, "Weekend", bob, carol);
        openChat("Weekend");
        openSettings(gid, "Trip");
        screen.findViewById(R.id.group_img).performClick();
        pick(screen.getString(R.string.take_new_photo));
        // The cover's camera is opened and then left without a photo.
        await(R.id.view_camera);
        screen.onBackPressed(); // out of the camera
        screen.onBackPressed(); // out of the settings
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.group_title) == null && screen.findViewById(R.id.btn_camera) != null));

        screen.findViewById(R.id.btn_camera).performClick();
        takePhoto();
        // The chat camera's photo goes to bob and carol as type-7 messages, and the group cover
        // stays empty.
        assertTrue(TestSession.await(() -> got(bob, 7, gid) != null && got(carol, 7, gid) != null));
        assertTrue(backend.group(gid).cover.isEmpty());
    }

    @Test
    public void theOwnerDeletesTheGroup() throws Exception {
        open(bob, carol);
        String gid = createGroup(alice, "Weekend", bob, carol);
        openChat("Weekend");
        openSettings(gid, "Trip");
        screen.findViewById(R.id.group_delete_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Deleting marks the group "disbanded" on the backend and sends bob and carol type-24
        // messages; the chat then closes and the group leaves both the chat list and the grid.
        assertTrue(TestSession.await(() -> "disbanded".equals(backend.group(gid).status) && got(bob, 24, gid) != null && got(carol, 24, gid) != null));
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.et_msg_box) == null));
        assertTrue(TestSession.await(() -> !texts(list(), R.id.text_title).contains("Trip")));
        assertFalse(texts(grid(), R.id.item_group_name).contains("Trip"));
    }

    /** Logs alice in with these users as her contacts (as her log-in stores them), opens the main screen. */
    private void open(LocalBackend.User... contacts) throws Exception {
        // TestSession.logIn gets the backend and alice along with the contacts.
        TestSession.logIn(backend, alice, contacts);
        controller = TestSession.openMainScreen();
        screen = controller.get();
    }

    /** The in-app camera on screen takes a photo and uses it. */
    private void takePhoto() throws Exception {
        JLCameraRecorderTextureView viewfinder = (JLCameraRecorderTextureView) await(R.id.view_camera);
        // The viewfinder is handed a 480 by 800 surface texture directly, and the shutter is
        // pressed only once its preview is active.
        viewfinder.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        assertTrue(TestSession.await(viewfinder::isPreviewActive));
        screen.findViewById(R.id.btn_center).performClick(); // the shutter
        idle();
        screen.findViewById(R.id.btn_center).performClick(); // use the photo
        // 300 ms of looper time lets the chosen photo be handled before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Answers the gallery and then the crop as the platform does: a picture is picked, and cropped into the file asked for. */
    private void pickAndCropPhoto() throws Exception {
        ShadowActivity activity = shadowOf(screen);
        // The first activity started for a result must be the gallery pick, which is answered with
        // a content URI of a media image.
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = activity.getNextStartedActivityForResult().intent;
        // The crop's EXTRA_OUTPUT names the file to fill, and a 40 by 40 red JPEG at quality 90 is
        // written there before the crop is answered.
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        activity.receiveResult(crop, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** The picture at this address is the one the crop gave (red), not a blank one. */
    private static boolean cropped(String url) throws Exception {
        BufferedImage image = ImageIO.read(new URL(url));
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        // Reads the centre pixel: for pure red 0xFFFF0000 red is 255 and green 0, the thresholds
        // 200 and 60 leave room for JPEG's loss, and a white picture fails on its green of 255.
        return (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60;
    }

    /** The user creates a group through the REST API, as that user's app does. */
    private String createGroup(LocalBackend.User owner, String name, LocalBackend.User... members) throws Exception {
        JSONArray ids = new JSONArray();
        for (LocalBackend.User m : members) {
            ids.put(m.userId);
        }
        // The member ids go as a JSON array string, and the reply's group object gives the new
        // group's id.
        return TestSession.post(backend, owner, "group/create", "name", name, "userIds", ids.toString()).getJSONObject("group").getString("groupId");
    }

    /** Taps the chat with this title in the chat list. */
    private void openChat(String title) throws Exception {
        // Waits for the row, then taps it by its index among the titles; the chat counts as open
        // once the message box shows.
        assertTrue(TestSession.await(() -> texts(list(), R.id.text_title).contains(title)));
        row(list(), texts(list(), R.id.text_title).indexOf(title)).performClick();
        await(R.id.et_msg_box);
    }

    /** Bob, or carol when bob is the one who is asked, renames the group; alice taps the rename in the chat: its settings open. */
    private void openSettings(String gid, String name) throws Exception {
        // bob renames when he owns the group or carol is no longer a member, otherwise carol does:
        // with alice as owner and bob and carol as members, carol is picked.
        LocalBackend.User by = bob.userId.equals(backend.group(gid).ownerUserId) || !backend.group(gid).members.containsKey(carol.userId) ? bob : carol;
        TestSession.post(backend, by, "group/update", "groupId", gid, "name", name);
        assertTrue(TestSession.await(() -> message(name) != null));
        View rename = message(name);
        long now = System.currentTimeMillis();
        // The rename message is tapped by a down event and an up event 10 ms apart at (1,1), not
        // by performClick.
        rename.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        rename.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // Done once the settings show the new title and the leave option.
        assertTrue(TestSession.await(() -> name.equals(shown(R.id.group_title)) && screen.findViewById(R.id.group_leave_group).isShown()));
    }

    /** The text of the open chat's message that contains this text, or null. */
    private View message(String part) {
        RecyclerView messages = (RecyclerView) screen.findViewById(R.id.chat_recycler_list);
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            View row = row(messages, i);
            // Rows for which row gives null, and rows without a message text, are skipped.
            TextView text = row == null ? null : (TextView) row.findViewById(R.id.text_msg);
            if (text != null && text.getText().toString().contains(part)) {
                // The TextView is returned rather than its row, so openSettings dispatches its
                // touch events to the text.
                return text;
            }
        }
        return null;
    }

    private RecyclerView grid() {
        return (RecyclerView) screen.findViewById(R.id.new_group_recyclerView);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.chat_listview);
    }

    /** The view with this id once the screen shows it. */
    private View await(int id) throws Exception {
        // Fails the test through assertTrue if the view never appears.
        assertTrue(TestSession.await(() -> screen.findViewById(id) != null));
        return screen.findViewById(id);
    }

    private void listen(LocalBackend.User user) throws Exception {
        MqttClient client = TestSession.connectAs(backend, user);
        received.put(user.userId, TestSession.listen(client));
        clients.add(client);
    }

    /** The last message of this type about this group that the user's MQTT client got, or null. */
    private JSONObject got(LocalBackend.User user, int type, String groupId) {
        List<JSONObject> messages = received.get(user.userId);
        for (int i = messages.size() - 1; i >= 0; i--) {
            // Both the type and the group id in "g" must match, searching from the newest message.
            if (messages.get(i).optInt("t", -1) == type && groupId.equals(messages.get(i).optString("g"))) {
                return messages.get(i);
            }
        }
        return null;
    }

    private void publish(LocalBackend.User from, String topic, JSONObject json) throws Exception {
        // Any sender but bob is taken as carol, following the order in which listen filled
        // clients.
        clients.get(from == bob ? 0 : 1).publish(topic, json.toString().getBytes("UTF-8"), 1, false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list that shows this name. */
    private static void tap(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are matched by their full-name text.
            if (name.equals(text(row(list, i), R.id.text_full_name))) {
                row(list, i).performClick();
                idle();
                return;
            }
        }
        // A missing name fails the test with that name in its message.
        throw new AssertionError(name + " is not listed");
    }

    /** The text of this view on the screen. */
    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
