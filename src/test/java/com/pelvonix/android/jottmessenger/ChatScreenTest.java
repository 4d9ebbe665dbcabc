/*
 * Runs the app's main activity under Robolectric against a local backend, logged in as alice,
 * while bob and carol act through MQTT clients whose received JSON payloads are collected per
 * user. The tests publish payloads keyed by a numeric "t" type onto alice's chat topic or a group
 * topic, drive the screen by typing and tapping, and then check both the views and what the other
 * users' clients got. After each UI step the main looper is idled so that posted work runs before
 * the asserts. waitUntil polls for results that arrive asynchronously over MQTT. start must
 * connect the listeners before alice logs in, and stop closes the controller, the backend and
 * every client.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.pelvonix.android.jottmessenger.TestSession.pick;
import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.text;
import static com.pelvonix.android.jottmessenger.TestSession.texts;
import static com.pelvonix.android.jottmessenger.TestSession.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.fragment.GroupMessageDetailsFragment;
import com.pelvonix.android.jottmessenger.fragment.MessageDetailsFragment;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.pelvonix.android.jottmessenger.view.JLAppBar;
import com.pelvonix.android.jottmessenger.view.StickersHolderView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localbackend.LocalBackend;

/**
 * The chat screen, opened from the main screen (NewChatActivity) against the local backend; the other users act through
 * their own MQTT clients, and what they receive is kept by user.
 */
@RunWith(BackendTestRunner.class)
public class ChatScreenTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob, carol;
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;
    /**
     * One client per other user; publish sends from it, and stop closes all of them.
     */
    private final Map<LocalBackend.User, MqttClient> clients = new HashMap<>();
    /**
     * Each user's payloads, taken from the list TestSession.listen returns for that user's client;
     * next and count search it by "t".
     */
    private final Map<LocalBackend.User, List<JSONObject>> received = new HashMap<>();

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        carol = backend.addUser("carol", "secret-c", "5550103");
        // bob and carol subscribe before alice's app opens, so they are already listening when her
        // app starts publishing and later next calls can find those payloads.
        listen(bob);
        listen(carol);
        TestSession.logIn(alice.userId, alice.username, alice.username, alice.token);
        controller = TestSession.openMainScreen();
        screen = controller.get();
    }

    @After
    public void stop() throws Exception {
        // Every listener client is passed in, so none stays connected into the next test.
        TestSession.close(controller, backend, clients.values().toArray(new MqttClient[0]));
    }

    /**
     * Whitespace alone must publish nothing: count(bob, 0) is exactly 1 after the real send, so
     * the click on the hidden send button added nothing. The message list holds bob's text at row
     * 0, alice's at row 1 and his reply at row 2.
     */
    @Test
    public void aTextReachesTheOtherUserAndTheirsComesBackButAnEmptyFieldSendsNothing() throws Exception {
        say(bob, "hi Alice");
        RecyclerView messages = open("bob");
        assertEquals("hi Alice", text(row(messages, 0), R.id.text_msg));

        // Three spaces count as empty, so the send button is GONE. Clicking it anyway must not
        // produce a type-0 payload.
        type("   ");
        assertEquals(View.GONE, screen.findViewById(R.id.text_send).getVisibility());
        screen.findViewById(R.id.text_send).performClick();
        type("hello Bob");
        screen.findViewById(R.id.text_send).performClick();
        // Blocks until bob holds a type-0 payload and returns the first one, which is alice's
        // text.
        JSONObject sent = next(bob, 0);
        assertEquals("hello Bob", sent.getString("m"));
        assertEquals("chat/" + bob.groupId + "/" + bob.userId, sent.getString("topic"));
        assertEquals(1, count(bob, 0));
        // A successful send clears the message field.
        assertEquals("", ((EditText) screen.findViewById(R.id.et_msg_box)).getText().toString());

        say(bob, "fine, you?");
        // Row 2 because rows 0 and 1 already hold "hi Alice" and "hello Bob".
        assertTrue(waitUntil(() -> "fine, you?".equals(text(row(messages, 2), R.id.text_msg))));
    }

    /**
     * Payload types as this test drives them: opening the chat makes alice's app send types 1 and
     * 2 for bob's message, and type 5 while she types. A type 2 from bob turns her tick from
     * delivered to received. A type 5 from bob adds a temporary third row.
     */
    @Test
    public void theReceiptsAndTypingOfBothUsersChangeWhatTheOtherSees() throws Exception {
        JSONObject hi = say(bob, "hi Alice");
        RecyclerView messages = open("bob");
        // Both receipts name bob's message by the "u" that say generated for it.
        assertEquals(hi.getString("u"), next(bob, 1).getString("u"));
        assertEquals(hi.getString("u"), next(bob, 2).getString("u"));

        type("hello Bob");
        // Typing alone sends type 5, with "f" set to alice's id.
        assertEquals(alice.userId, next(bob, 5).getString("f"));
        screen.findViewById(R.id.text_send).performClick();
        JSONObject sent = next(bob, 0);
        assertTrue(waitUntil(() -> "ic_msg_delivered".equals(statusIcon(row(messages, 1)))));
        // bob's receipt echoes the "u" and "i" of alice's message, which is how her row 1 gets
        // matched.
        publish(bob, chatTopic(alice), "t", 2, "u", sent.getString("u"), "i", sent.getString("i"), "f", bob.userId);
        assertTrue(waitUntil(() -> "ic_msg_received".equals(statusIcon(row(messages, 1)))));

        publish(bob, chatTopic(alice), "t", 5, "u", "typing-1", "f", bob.userId);
        assertTrue(waitUntil(() -> messages.getAdapter().getItemCount() == 3));
        // Advances the looper clock by 6 seconds, and the typing row is gone by then, leaving 2
        // rows.
        idleFor(6000);
        assertEquals(2, messages.getAdapter().getItemCount());
    }

    /**
     * Type 3 adds a heart and type 4 takes it back, whichever user sends it. On alice's own row,
     * the status image shows the heart while it stands and falls back to the delivered tick once
     * it is withdrawn.
     */
    @Test
    public void heartsAndTakingThemBackReachTheOtherUserBothWays() throws Exception {
        JSONObject hi = say(bob, "hi Alice");
        RecyclerView messages = open("bob");
        row(messages, 0).findViewById(R.id.btn_heart).performClick();
        // The first heart tap sends type 3 for bob's message on his chat topic; the second tap, at
        // row 0 again, sends type 4.
        JSONObject heart = next(bob, 3);
        assertEquals(hi.getString("u"), heart.getString("u"));
        assertEquals("chat/" + bob.groupId + "/" + bob.userId, heart.getString("topic"));
        row(messages, 0).findViewById(R.id.btn_heart).performClick();
        assertEquals(hi.getString("u"), next(bob, 4).getString("u"));

        type("hello Bob");
        screen.findViewById(R.id.text_send).performClick();
        JSONObject sent = next(bob, 0);
        // bob hearts alice's message by its "u"; "m" and "n" travel with it.
        publish(bob, chatTopic(alice), "t", 3, "u", sent.getString("u"), "i", "1", "m", "your message", "n", "bob", "f", bob.userId);
        assertTrue(waitUntil(() -> "btn_heart_active".equals(statusIcon(row(messages, 1)))));
        publish(bob, chatTopic(alice), "t", 4, "u", sent.getString("u"), "i", "2", "f", bob.userId);
        // No read receipt came, so removing the heart shows the delivered tick again rather than
        // the received one.
        assertTrue(waitUntil(() -> "ic_msg_delivered".equals(statusIcon(row(messages, 1)))));
    }

    /**
     * Long-pressing bob's second message opens a menu with Copy and Delete; picking Delete leaves
     * only row 0, "hi Alice".
     */
    @Test
    public void deletingAMessageFromItsMenuRemovesIt() throws Exception {
        say(bob, "hi Alice");
        say(bob, "delete me");
        RecyclerView messages = open("bob");
        // Waits for both MQTT texts to be listed before pressing row 1.
        assertTrue(waitUntil(() -> messages.getAdapter().getItemCount() == 2));
        assertEquals("[Copy, Delete]", longPress(row(messages, 1), "Delete").toString());
        assertEquals(1, messages.getAdapter().getItemCount());
        assertEquals("hi Alice", text(row(messages, 0), R.id.text_msg));
    }

    /**
     * bob creates "Weekend" with alice and carol. alice's text must reach both members on "group/"
     * + gid with "g" set to the group. When bob disbands the group, the app bar switches to the
     * left-group mode, and its delete/exit button drops the chat from the list.
     */
    @Test
    public void inAGroupTextsAndHeartsGoOverItsTopicAndADisbandedGroupIsDeleted() throws Exception {
        String gid = createGroup();
        RecyclerView messages = open("Weekend");
        type("hello all");
        screen.findViewById(R.id.text_send).performClick();
        for (LocalBackend.User member : new LocalBackend.User[] {bob, carol}) {
            JSONObject sent = next(member, 0);
            assertEquals("group/" + gid, sent.getString("topic"));
            assertEquals(gid, sent.getString("g"));
        }
        publish(carol, "group/" + gid, "t", 0, "u", "carol-1", "i", "1", "m", "hi!", "n", "carol", "f", carol.userId, "g", gid,
                "w", System.currentTimeMillis() / 1000.0);
        // The newest message is the last row, so the index is item count minus 1.
        assertTrue(waitUntil(() -> "hi!".equals(text(row(messages, messages.getAdapter().getItemCount() - 1), R.id.text_msg))));
        row(messages, messages.getAdapter().getItemCount() - 1).findViewById(R.id.btn_heart).performClick();
        assertEquals("group/" + gid, next(carol, 3).getString("topic"));
        // next returns the first match, so both calls read the same type-3 payload.
        assertEquals("carol-1", next(carol, 3).getString("u"));

        TestSession.post(backend, bob, "group/disband", "groupId", gid);
        JLAppBar appBar = (JLAppBar) screen.findViewById(R.id.app_bar);
        assertTrue(waitUntil(() -> appBar.getMode() == JLAppBar.Mode.GROUP_CHAT_MESSAGE_LEFT));
        assertTrue(screen.findViewById(R.id.btn_delete_exit).isShown());
        screen.findViewById(R.id.btn_delete_exit).performClick();
        // The delete/exit click posts its work, so the looper is idled before checking the mode.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JLAppBar.Mode.CHAT_LIST, appBar.getMode());
        assertFalse(titles().contains("Weekend"));
    }

    /**
     * The sticker pack tabs and the stickers are loaded from the backend. Tapping a sticker sends
     * a type-19 payload naming the pack and sticker and unpacks the image to disk. When the same
     * payload comes back, the app can still show the image from its link after the files on disk
     * are deleted.
     */
    @Test
    public void aStickerFromAServedPackReachesTheOtherUser() throws Exception {
        say(bob, "hi Alice");
        RecyclerView messages = open("bob");
        screen.findViewById(R.id.btn_stickers).performClick();
        StickersHolderView holder = (StickersHolderView) screen.findViewById(R.id.sticker_holder);
        ListView packs = (ListView) screen.findViewById(R.id.list_sticker_headers);
        RecyclerView stickers = (RecyclerView) screen.findViewById(R.id.list_stickers);
        assertFalse(holder.isViewHidden());
        // the recent list, then the two packs; each pack: its stickers, its attribution, a divider between packs
        assertTrue(waitUntil(() -> packs.getAdapter().getCount() == 3 && stickers.getAdapter().getItemCount() == 3 + 1 + 1 + 2 + 1));
        // each pack's tab shows its thumbnail, served by the backend
        assertTrue(waitUntil(() -> packs.getChildCount() == 3 && "".equals(shown(packs.getChildAt(1), R.id.image_sticker_pack))
                && "".equals(shown(packs.getChildAt(2), R.id.image_sticker_pack))));
        // Taps the tab at adapter position 1, the first served pack.
        packs.performItemClick(packs.getAdapter().getView(1, null, packs), 1, 1);
        assertEquals("Faces by Jott", text(row(stickers, 3), R.id.text_view));
        // Row 1 in the sticker list is the sticker this test sends, "wink" from "faces".
        row(stickers, 1).findViewById(R.id.image_square).performClick();

        JSONObject sticker = next(bob, 19);
        assertEquals("faces", sticker.getString("packId"));
        assertEquals("wink", sticker.getString("stickerId"));
        // alice's sticker is the row after bob's "hi Alice".
        View mine = row(messages, 1);
        assertTrue(mine.findViewById(R.id.image_msg).isShown());
        assertTrue(new File(StickerPack.UNZIPPED_LOCATION, "faces/wink.png").exists());
        // bob sends it back with the link he got: a phone without the pack shows it from there
        for (File file : new File(StickerPack.UNZIPPED_LOCATION, "faces").listFiles()) {
            file.delete();
        }
        // The payload alice sent is reused with a new "u" and bob as sender, so it is listed as a
        // new incoming message.
        sticker.put("u", "bob-sticker").put("f", bob.userId).put("n", "bob");
        clients.get(bob).publish(chatTopic(alice), sticker.toString().getBytes("UTF-8"), 1, false);
        // shown returns "" only for a drawable not built from a resource, so the image was loaded
        // from the link and not from the deleted files.
        assertTrue(waitUntil(() -> "".equals(shown(row(messages, 2), R.id.image_msg))));
        // Back first closes the sticker holder and leaves the single-chat app bar in place.
        screen.onBackPressed();
        assertTrue(holder.isViewHidden());
        assertEquals(JLAppBar.Mode.SINGLE_CHAT_MESSAGE, ((JLAppBar) screen.findViewById(R.id.app_bar)).getMode());
    }

    /**
     * After bob's type-2 receipt, tapping the status image of alice's message opens the details
     * view. It shows alice as sender, bob as recipient, a non-empty time and the received icon,
     * and back returns to the chat titled "Bob".
     */
    @Test
    public void tappingASentMessageShowsWhenTheOtherUserGotAndReadIt() throws Exception {
        say(bob, "hi Alice");
        RecyclerView messages = open("bob");
        type("hello Bob");
        screen.findViewById(R.id.text_send).performClick();
        JSONObject sent = next(bob, 0);
        publish(bob, chatTopic(alice), "t", 2, "u", sent.getString("u"), "i", sent.getString("i"), "f", bob.userId);
        assertTrue(waitUntil(() -> "ic_msg_received".equals(statusIcon(row(messages, 1)))));

        row(messages, 1).findViewById(R.id.image_msg_status).performClick();
        // The fragment transaction runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessageDetailsFragment);
        assertEquals("alice", text(screen.findViewById(R.id.view_msg_details), R.id.text_user_name1));
        assertEquals("bob", text(screen.findViewById(R.id.view_user_details), R.id.text_user_name2));
        assertFalse(text(screen.findViewById(R.id.view_msg_details), R.id.text_time).isEmpty());
        assertEquals("ic_msg_received", statusIcon(screen.findViewById(R.id.view_user_details)));
        screen.onBackPressed();
        assertEquals("Bob", text(screen.findViewById(R.id.app_bar), R.id.toolbarMiddleText));
    }

    /**
     * For a group message, the details list has one row per other member, each with its own
     * status. A type 1 from bob leaves him at delivered, and a type 2 from carol marks her as
     * received. The group keeps its title after it is disbanded.
     */
    @Test
    public void tappingASentGroupMessageShowsWhoGotAndReadIt() throws Exception {
        // every user who signed up in the app has a profile photo
        backend.user(bob.userId).profile = "http://" + backend.host() + "/m/bob.jpg";
        backend.user(carol.userId).profile = "http://" + backend.host() + "/m/carol.jpg";
        String gid = createGroup();
        assertTrue(waitUntil(() -> titles().contains("Weekend")));
        // carol writes before alice opens the group: the chat keeps her name, the title is the group's
        publish(carol, "group/" + gid, "t", 0, "u", "carol-1", "i", "1", "m", "hi!", "n", "carol", "f", carol.userId, "g", gid,
                "w", System.currentTimeMillis() / 1000.0);
        // Row 0 of the chat list is the group, showing carol's text as its last message.
        assertTrue(waitUntil(() -> "hi!".equals(text(row((RecyclerView) screen.findViewById(R.id.chat_listview), 0), R.id.text_last_chat))));
        // Waits until bob has carol's group text before the list is cleared.
        next(bob, 0);
        received.get(bob).clear(); // bob got carol's text too: what he gets from here is alice's
        RecyclerView messages = open("Weekend");
        JLAppBar appBar = (JLAppBar) screen.findViewById(R.id.app_bar);
        assertEquals("Weekend", text(appBar, R.id.toolbarMiddleText));
        // The subtitle counts all three members, alice included.
        assertEquals(screen.getString(R.string.group_member_counts, "3"), text(appBar, R.id.toolbarMiddleSubText));
        type("hello all");
        screen.findViewById(R.id.text_send).performClick();
        JSONObject sent = next(bob, 0);
        publish(bob, chatTopic(alice), "t", 1, "u", sent.getString("u"), "i", sent.getString("i"), "f", bob.userId, "g", gid);
        publish(carol, chatTopic(alice), "t", 2, "u", sent.getString("u"), "i", sent.getString("i"), "f", carol.userId, "g", gid);
        // alice's message is the newest row; the view is read once and reused by the later lambda.
        View mine = row(messages, messages.getAdapter().getItemCount() - 1);
        assertTrue(waitUntil(() -> "ic_msg_received".equals(statusIcon(mine))));

        mine.findViewById(R.id.image_msg_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof GroupMessageDetailsFragment);
        ListView members = (ListView) screen.findViewById(R.id.list_view);
        Map<String, String> statuses = new HashMap<>();
        // Each pass rebuilds every member row and records name to status icon. It succeeds once
        // two members are named and none has an empty name.
        assertTrue(waitUntil(() -> {
            // Starts after the header rows so that only member rows are read.
            for (int i = members.getHeaderViewsCount(); i < members.getAdapter().getCount(); i++) {
                View member = members.getAdapter().getView(i, null, members);
                statuses.put(text(member, R.id.text_user_name), statusIcon(member));
            }
            return statuses.size() == 2 && !statuses.containsKey("");
        }));
        assertEquals("ic_msg_delivered", statuses.get("bob"));
        assertEquals("ic_msg_received", statuses.get("carol"));
        // Position 0 is before the header count the loop skips, and it names alice as sender.
        assertEquals("alice", text(members.getAdapter().getView(0, null, members), R.id.text_user_name1));
        screen.onBackPressed();
        assertEquals("Weekend", text(appBar, R.id.toolbarMiddleText));
        TestSession.post(backend, bob, "group/disband", "groupId", gid);
        assertTrue(waitUntil(() -> appBar.getMode() == JLAppBar.Mode.GROUP_CHAT_MESSAGE_LEFT));
        assertEquals("Weekend", text(appBar, R.id.toolbarMiddleText));
    }

    /** Another user's MQTT client; what it receives is kept in received. */
    private void listen(LocalBackend.User user) throws Exception {
        MqttClient client = TestSession.connectAs(backend, user);
        received.put(user, TestSession.listen(client));
        clients.put(user, client);
    }

    /**
     * For a user with groupId g and userId u this gives "chat/g/u", the topic the tests publish
     * to.
     */
    private static String chatTopic(LocalBackend.User to) {
        return "chat/" + to.groupId + "/" + to.userId;
    }

    /** Publishes a payload of key, value... from this user's own client. */
    private JSONObject publish(LocalBackend.User from, String topic, Object... keyValues) throws Exception {
        JSONObject json = new JSONObject();
        // Keys and values alternate, so ("t", 2, "u", "x") builds {"t":2,"u":"x"}. The arguments
        // must come in pairs, since a trailing key would read past the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Published at QoS 1 and not retained.
        clients.get(from).publish(topic, json.toString().getBytes("UTF-8"), 1, false);
        return json;
    }

    /** A text from another user to alice, as their app sends it. */
    private JSONObject say(LocalBackend.User from, String text) throws Exception {
        // "u" joins the username with nanoTime so that two calls in one test get different ids, as
        // deleting a message needs. "w" is in seconds. The returned payload lets tests compare its
        // "u" against receipts.
        return publish(from, chatTopic(alice), "t", 0, "u", from.username + System.nanoTime(), "i", String.valueOf(System.currentTimeMillis()),
                "m", text, "n", from.username, "f", from.userId, "p", "ignore", "w", System.currentTimeMillis() / 1000.0);
    }

    /** Bob creates the group "Weekend" with alice and carol, as his app does. */
    private String createGroup() throws Exception {
        // userIds is sent as a JSON array text holding alice's and carol's ids, and the new id is
        // read from group.groupId in the reply.
        JSONObject created = TestSession.post(backend, bob, "group/create", "name", "Weekend",
                "userIds", "[\"" + alice.userId + "\",\"" + carol.userId + "\"]");
        return created.getJSONObject("group").getString("groupId");
    }

    /** The first payload of this type this user has received (waits for it). */
    private JSONObject next(LocalBackend.User user, int type) throws Exception {
        // Fails with the type in the message if waitUntil gives up. Repeated calls return the same
        // first match.
        assertTrue("no payload of type " + type, waitUntil(() -> count(user, type) > 0));
        return received.get(user).stream().filter(m -> m.optInt("t", -1) == type).findFirst().get();
    }

    private long count(LocalBackend.User user, int type) {
        // optInt gives -1 when "t" is missing, so such payloads match no type.
        return received.get(user).stream().filter(m -> m.optInt("t", -1) == type).count();
    }

    /** Taps the chat with this title on the main screen's list; returns the chat's message list. */
    private RecyclerView open(String title) throws Exception {
        RecyclerView chats = (RecyclerView) screen.findViewById(R.id.chat_listview);
        assertTrue(waitUntil(() -> titles().contains(title)));
        // The title's index in titles() is used as the row position in the chat list.
        row(chats, titles().indexOf(title)).performClick();
        // The chat opens through posted work; idling runs it before the message list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.findViewById(R.id.chat_recycler_list);
    }

    private List<String> titles() {
        return texts((RecyclerView) screen.findViewById(R.id.chat_listview), R.id.text_title);
    }

    private void type(String text) {
        ((EditText) screen.findViewById(R.id.et_msg_box)).setText(text);
        // Idling lets the work the text change posts run, such as the send button's visibility or
        // a typing payload, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks this item of its context menu; returns the menu's items. */
    private static List<String> longPress(View row, String title) {
        row.performLongClick();
        return pick(title);
    }

    private static void idleFor(long millis) {
        // Advances the main looper clock by millis, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The name of the drawable a row's message status shows. */
    private String statusIcon(View view) {
        // Null when there is no view, no status image or no drawable; otherwise the drawable's
        // resource entry name, such as "ic_msg_received".
        ImageView status = view == null ? null : (ImageView) view.findViewById(R.id.image_msg_status);
        return status == null || status.getDrawable() == null ? null
                : screen.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    /** The name of the drawable this image view under view shows, "" for a loaded picture, null for none. */
    private String shown(View view, int id) {
        ImageView image = view == null ? null : (ImageView) view.findViewById(id);
        if (image == null || image.getDrawable() == null) {
            return null;
        }
        // A resId of 0 or less means the drawable was not created from a resource, for example a
        // downloaded picture, and that case returns "".
        int resId = shadowOf(image.getDrawable()).getCreatedFromResId();
        return resId > 0 ? screen.getResources().getResourceEntryName(resId) : "";
    }
}
