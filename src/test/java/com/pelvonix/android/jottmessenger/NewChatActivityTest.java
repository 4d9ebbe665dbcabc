package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelvonix.android.jottmessenger.TestSession.pick;
import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.text;
import static com.pelvonix.android.jottmessenger.TestSession.texts;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.activity.DialogActivity;
import com.pelvonix.android.jottmessenger.activity.LoginActivity;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localbackend.LocalBackend;

/** The main screen (NewChatActivity and its tabs) against the local backend; the other users act through their own clients. */
@RunWith(BackendTestRunner.class)
public class NewChatActivityTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob, carol;
    private final Map<String, MqttClient> clients = new HashMap<>();
    private final List<ActivityController<NewChatActivity>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        carol = backend.addUser("carol", "secret-c", "5550103");
    }

    /** Closes the screens and logs out (which also drops the MQTT client), then lets the main looper finish its work. */
    @After
    public void stop() throws Exception {
        for (ActivityController<NewChatActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        UserPrefs.getInstance().logout();
        for (MqttClient c : clients.values()) {
            c.disconnect();
        }
        backend.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatsFromTwoUsersListNewestFirstWithTheUnreadCount() throws Exception {
        NewChatActivity screen = open(alice);
        say(bob, "hi Alice");
        say(carol, "hey");
        say(carol, "you there?");
        TextView unread = (TextView) screen.findViewById(R.id.unread_count_tab);
        assertTrue(TestSession.await(() -> "3".equals(unread.getText().toString())));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        assertTrue(TestSession.await(() -> Arrays.asList("carol", "bob").equals(texts(list, R.id.text_title))));
        assertEquals(Arrays.asList("you there?", "hi Alice"), texts(list, R.id.text_last_chat));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.unread_indicator).getVisibility());
    }

    @Test
    public void aGroupAnotherUserCreatesIsListedMutedAndUnmuted() throws Exception {
        RecyclerView list = (RecyclerView) open(alice).findViewById(R.id.chat_listview);
        String gid = createGroup("Weekend");
        assertTrue(TestSession.await(() -> "Weekend".equals(text(row(list, 0), R.id.text_title))));

        longPress(row(list, 0), "Mute");
        pick(" 1Hour ");
        assertTrue(TestSession.await(() -> backend.group(gid).members.get(alice.userId) > System.currentTimeMillis()));
        assertTrue(TestSession.await(() -> row(list, 0).findViewById(R.id.img_mute_icon).getVisibility() == View.VISIBLE));

        longPress(row(list, 0), "Unmute");
        assertTrue(TestSession.await(() -> backend.group(gid).members.get(alice.userId) == 0));
        assertTrue(TestSession.await(() -> row(list, 0).findViewById(R.id.img_mute_icon).getVisibility() == View.GONE));
    }

    @Test
    public void aNewGroupCountsAsUnreadAndItsOpenChatCoversTheList() throws Exception {
        NewChatActivity screen = open(alice);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        TextView unread = (TextView) screen.findViewById(R.id.unread_count_tab);
        createGroup("Weekend");
        assertTrue(TestSession.await(() -> "Weekend".equals(text(row(list, 0), R.id.text_title))));
        assertTrue(TestSession.await(() -> "1".equals(unread.getText().toString())));

        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View chat = screen.getFragmentManager().findFragmentByTag("chatMessageFragment").getView();
        assertEquals(255, ((ColorDrawable) chat.getBackground()).getAlpha());
    }

    @Test
    public void writingInALeftGroupOffTheNetworkTellsThatItCouldNotRejoin() throws Exception {
        NewChatActivity screen = open(alice);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        String gid = createGroup("Weekend");
        assertTrue(TestSession.await(() -> "Weekend".equals(text(row(list, 0), R.id.text_title))));
        longPress(row(list, 0), "Leave Group");
        assertTrue(TestSession.await(() -> "You left the group".equals(text(row(list, 0), R.id.text_last_chat))));

        row(list, 0).performClick();
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.et_msg_box) != null));
        backend.setOffline(alice);
        ((TextView) screen.findViewById(R.id.et_msg_box)).setText("back again");
        screen.findViewById(R.id.text_send).performClick();
        assertTrue(TestSession.waitUntil(() -> TestSession.shows(screen, R.string.msg_network_error)));
        assertFalse(backend.group(gid).members.containsKey(alice.userId));
    }

    @Test
    public void leavingAGroupReachesTheServerAndDeletingTheLeftRowRemovesIt() throws Exception {
        NewChatActivity screen = open(alice);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.new_group_recyclerView);
        String gid = createGroup("Weekend");
        assertTrue(TestSession.await(() -> "Weekend".equals(text(row(list, 0), R.id.text_title))));

        longPress(row(list, 0), "Leave Group");
        assertTrue(TestSession.await(() -> !backend.group(gid).members.containsKey(alice.userId)));
        assertTrue(TestSession.await(() -> "You left the group".equals(text(row(list, 0), R.id.text_last_chat))));

        assertEquals("[Delete]", longPress(row(list, 0), "Delete").toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(TestSession.await(() -> !texts(list, R.id.text_title).contains("Weekend")));
        assertFalse(texts(grid, R.id.item_group_name).contains("Weekend"));
    }

    @Test
    public void updateAndMaintenanceAnswersOpenTheirScreens() throws Exception {
        backend.minimumVersion = "99.0";
        open(alice);
        Intent update = nextStarted();
        assertEquals(DialogActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra(DialogActivity.EXTRA_UPDATE, false));

        backend.minimumVersion = null;
        backend.maintenance = true;
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        open(alice);
        Intent maintenance = nextStarted();
        assertEquals(DialogActivity.class.getName(), maintenance.getComponent().getClassName());
        assertTrue(maintenance.getBooleanExtra(DialogActivity.EXTRA_MAINTENANCE, false));
    }

    @Test
    public void aTokenTheServerDoesNotKnowLogsTheUserOut() throws Exception {
        TestSession.logIn(alice.userId, "alice", "alice", "expired-token");
        NewChatActivity screen = show();
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserPrefs.getInstance().isLoggedIn());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withASchoolTheSecondTabListsTheSchoolDirectory() throws Exception {
        LocalBackend.User dan = backend.addUser("dan", "secret-d", "5550104");
        TestSession.post(backend, bob, "user/update", "schoolId", "1001");
        TestSession.post(backend, dan, "user/update", "schoolId", "1001");
        TestSession.post(backend, bob, "user/confirm", "confirmUserId", dan.userId);
        TestSession.post(backend, dan, "user/confirm", "confirmUserId", bob.userId);
        JSONObject joined = TestSession.post(backend, alice, "user/update", "schoolId", "1001");
        TestSession.logIn(alice.userId, "alice", "alice", alice.token);
        UserPrefs.getInstance().saveUserSchool(JottContextWrapper.readValue(joined.getJSONArray("schools").getJSONObject(0).toString(), School.class));

        NewChatActivity screen = show();
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView directory = (RecyclerView) screen.findViewById(R.id.directory_recycler_view);
        assertTrue(TestSession.await(() -> texts(directory, R.id.item_group_name).containsAll(Arrays.asList("bob", "dan"))));
        assertFalse(texts(directory, R.id.item_group_name).contains("carol"));
    }

    @Test
    public void withoutASchoolTheSecondTabIsTheGroupsGrid() throws Exception {
        NewChatActivity screen = open(alice);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.new_group_recyclerView);
        assertTrue(grid.isShown());
        assertNull(screen.findViewById(R.id.directory_recycler_view));
        assertEquals(screen.getString(R.string.create_group), text(row(grid, 0), R.id.item_group_name));
    }

    @Test
    public void theEmptyChatListConnectsASchoolNearbyWhoseTabShowsThenSyncsContactsThenInvites() throws Exception {
        TestSession.post(backend, alice, "user/update", "birthday", (Calendar.getInstance().get(Calendar.YEAR) - 16) + "-03-14");
        TestSession.logIn(backend, alice);
        StartRun.placeDeviceInPaloAlto();
        NewChatActivity screen = show();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        tapEmptyList(list, screen.getString(R.string.connect_your_school));
        ProfileActivityTest.pickNearby(screen, "Lincoln High School");
        assertTrue(TestSession.await(() -> "1001".equals(backend.user(alice.userId).schoolId)));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        assertTrue(TestSession.await(() -> pager.getAdapter().getCount() == 3));
        pager.setCurrentItem(1);
        assertTrue(screen.findViewById(R.id.directory_recycler_view).isShown());

        pager.setCurrentItem(0);
        tapEmptyList(list, screen.getString(R.string.sync_your_contacts));
        tapEmptyList(list, screen.getString(R.string.invite));
        assertNotNull(screen.getFragment(FragmentTags.TAG_FIND_FRIENDS_FRAGMENT));
    }

    private NewChatActivity open(LocalBackend.User user) throws Exception {
        TestSession.logIn(user.userId, user.username, user.username, user.token);
        NewChatActivity screen = show();
        TestSession.await(ManagerFactory.getSharedContext().getHydraManager()::isConnected);
        return screen;
    }

    private NewChatActivity show() {
        screens.add(Robolectric.buildActivity(NewChatActivity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** One chat message from another user to alice, over that user's own MQTT client. */
    private void say(LocalBackend.User from, String text) throws Exception {
        if (!clients.containsKey(from.userId)) {
            clients.put(from.userId, TestSession.connectAs(backend, from));
        }
        String json = new JSONObject().put("t", 0).put("u", from.username + System.nanoTime()).put("i", String.valueOf(System.currentTimeMillis()))
                .put("m", text).put("n", from.username).put("f", from.userId).put("w", System.currentTimeMillis() / 1000.0).toString();
        clients.get(from.userId).publish("chat/" + alice.groupId + "/" + alice.userId, json.getBytes("UTF-8"), 1, false);
        Thread.sleep(20);
    }

    /** Bob creates a group with alice and carol through the REST API, as his app does. */
    private String createGroup(String name) throws Exception {
        JSONObject created = TestSession.post(backend, bob, "group/create", "name", name, "userIds", "[\"" + alice.userId + "\",\"" + carol.userId + "\"]");
        return created.getJSONObject("group").getString("groupId");
    }

    private static Intent nextStarted() throws Exception {
        TestSession.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the empty chat list's button once it reads this. */
    private static void tapEmptyList(RecyclerView list, String button) throws Exception {
        assertTrue(TestSession.await(() -> button.equals(text(row(list, 0), R.id.empty_contact_button))));
        row(list, 0).findViewById(R.id.empty_contact_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks this item of its context menu; returns the menu's items. */
    private static List<String> longPress(View row, String title) {
        row.performLongClick();
        return pick(title);
    }
}
