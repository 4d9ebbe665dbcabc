/*
 * Drives alice's main screen under Robolectric against a local backend, checking what the backend
 * and bob see after each step. Each test starts a fresh backend with alice, bob and carol, and
 * connects an MQTT client as bob whose received messages fill bobReceives; stop hands the
 * controller, the backend and that client to TestSession.close. open logs alice in and shows the
 * main screen, after which tap, option and search act on views and drain the main looper so posted
 * work has run before the next assertion. recorded and bobGot read back what the backend recorded
 * and what bob's client received, and TestSession.await polls for results that come from other
 * threads.
 */
package com.pelvonix.android.jottmessenger;

import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.text;
import static com.pelvonix.android.jottmessenger.TestSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvonix.airchat.MeshNode;
import com.pelvonix.airchat.routing.AirChatMessageProcessor;
import com.pelvonix.airchat.routing.Constants;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.airchat.AirchatService;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.fragment.ImageFragment;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localbackend.LocalBackend;

/** Other users, from the main screen: start a chat, find friends, suggestions, the class swiper, profiles, AirChat nearby. */
@RunWith(BackendTestRunner.class)
public class FriendsTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob, carol;
    /**
     * Bob's own MQTT connection, opened in start so messages addressed to bob are captured from
     * the first step of each test.
     */
    private MqttClient bobsPhone;
    /**
     * Filled by TestSession.listen with the JSON of the messages bobsPhone receives; bobGot
     * searches it from its end.
     */
    private List<JSONObject> bobReceives;
    /**
     * Set by show and closed in stop; the one test that shows the screen twice destroys the first
     * screen itself before showing it again.
     */
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
        // Each test gets its own backend from LocalBackend.start, and TestSession is given it
        // before any user is added.
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        carol = backend.addUser("carol", "secret-c", "5550103");
        bobsPhone = TestSession.connectAs(backend, bob);
        bobReceives = TestSession.listen(bobsPhone);
    }

    @After
    public void stop() throws Exception {
        TestSession.close(controller, backend, bobsPhone);
    }

    @Test
    public void startAChatWithAUserFoundByUsernameAfterOneThatDoesNotExistAndThenFromTheRecentUsers() throws Exception {
        // Three rounds: an unknown username, a known one that is added and chatted with, then the
        // recent users after carol's messages are also in the chat list.
        open();
        tap(R.id.action_search);
        RecyclerView results = (RecyclerView) screen.findViewById(R.id.chat_search_recycler_view);
        // Before any lookup, row 0 offers to search the typed name: the hint string followed by "
        // @nobody".
        search("nobody");
        assertEquals(screen.getString(R.string.hint_chat_search_username_cap) + " @nobody", text(row(results, 0), R.id.search_title));
        // Tapping that offer runs the lookup, and for a name the backend does not have, the same
        // row turns into the no-results text.
        row(results, 0).performClick();
        assertTrue(TestSession.await(() -> screen.getString(R.string.no_results_found).equals(text(row(results, 0), R.id.search_title))));

        search("bob");
        row(results, 0).performClick();
        assertTrue(TestSession.await(() -> "bob".equals(text(row(results, 0), R.id.search_title))));
        // The row's right-hand text adds bob: the backend stores him in alice's contacts, and
        // bob's client gets a type-14 message, which bobGot finds.
        row(results, 0).findViewById(R.id.search_right_text).performClick();
        assertTrue(TestSession.await(() -> backend.user(alice.userId).contacts.contains(bob.userId) && bobGot(14) != null));
        // Tapping the row itself opens the chat; the row shows "bob" while the toolbar is expected
        // to read "Bob".
        row(results, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", text(screen.getWindow().getDecorView(), R.id.toolbarMiddleText));
        ((EditText) screen.findViewById(R.id.et_msg_box)).setText("hi Bob");
        screen.findViewById(R.id.text_send).performClick();
        // A sent chat reaches bob's client as a type-0 message whose "m" field holds the typed
        // text.
        assertTrue(TestSession.await(() -> bobGot(0) != null));
        assertEquals("hi Bob", bobGot(0).getString("m"));

        // Back to the chat list before carol writes, so her messages arrive as a row there.
        screen.onBackPressed();
        MqttClient carolsPhone = TestSession.connectAs(backend, carol); // not a contact: she is not offered, and bob still is
        for (String text : new String[] {"hi Alice", "are you there?"}) {
            // Each message gets its own "u" from System.nanoTime, and "w" is the current time in
            // seconds as a double: 12345 ms becomes 12.345.
            String hi = new JSONObject().put("t", 0).put("u", "carol-" + System.nanoTime()).put("i", "1").put("m", text).put("n", "carol").put("f", carol.userId)
                    .put("w", System.currentTimeMillis() / 1000.0).toString();
            // Published with QoS 1 on alice's own topic, chat/ followed by her group id and user
            // id, where a chat addressed to her is delivered.
            carolsPhone.publish("chat/" + alice.groupId + "/" + alice.userId, hi.getBytes("UTF-8"), 1, false);
        }
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        // Row 0 must show the second of the two messages as the chat's last one.
        assertTrue(TestSession.await(() -> "are you there?".equals(text(row(list, 0), R.id.text_last_chat))));
        carolsPhone.disconnect();
        tap(R.id.action_search);
        // The recent users are a nested list inside row 0 of the search results.
        RecyclerView recent = (RecyclerView) row((RecyclerView) screen.findViewById(R.id.chat_search_recycler_view), 0).findViewById(R.id.recent_recyclerView);
        assertEquals(Arrays.asList("bob"), texts(recent, R.id.select_text));
        // Tapping bob there reopens the chat directly: the message box is shown and the toolbar
        // again reads "Bob".
        row(recent, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.et_msg_box).isShown());
        assertEquals("Bob", text(screen.getWindow().getDecorView(), R.id.toolbarMiddleText));
    }

    @Test
    public void findFriendsAddsAUserByUsernameAsAContact() throws Exception {
        open();
        tap(R.id.add_friends_text);
        // option picks the find-friends entry by its title, so the test follows the string
        // resources rather than a fixed position.
        option(screen.getString(R.string.add_by_username));
        EditText search = (EditText) screen.findViewById(R.id.toolbarSearchView);
        search.setText("bob");
        // The search runs on the keyboard's search action; the single result view then becomes
        // visible with bob's name.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View result = screen.findViewById(R.id.user_search_result);
        assertTrue(TestSession.await(() -> result.getVisibility() == View.VISIBLE && "bob".equals(text(result, R.id.search_title))));

        // After the add, the backend holds bob as alice's contact and the result shows its
        // right-hand image.
        result.findViewById(R.id.search_right_text).performClick();
        assertTrue(TestSession.await(() -> backend.user(alice.userId).contacts.contains(bob.userId)));
        assertEquals(View.VISIBLE, result.findViewById(R.id.search_right_image).getVisibility());
    }

    @Test
    public void theSuggestionsTheServerMakesAreListedOneAddedAndOneIgnored() throws Exception {
        // All three users are put in school 1001 before alice opens the screen; the suggestions
        // then list bob and carol, in that order.
        for (LocalBackend.User u : new LocalBackend.User[] {alice, bob, carol}) {
            TestSession.post(backend, u, "user/update", "schoolId", "1001");
        }
        open();
        tap(R.id.add_friends_text);
        option(screen.getString(R.string.friend_suggestions));
        RecyclerView suggestions = (RecyclerView) screen.findViewById(R.id.friends_suggestions_recycler_view);
        // The check tolerates a missing adapter while the suggestions are still loading.
        assertTrue(TestSession.await(() -> suggestions.getAdapter() != null && texts(suggestions, R.id.search_title).equals(Arrays.asList("bob", "carol"))));

        row(suggestions, 0).findViewById(R.id.search_right_text).performClick();
        assertTrue(TestSession.await(() -> backend.user(alice.userId).contacts.contains(bob.userId)));
        // The second image on carol's row ignores her: she goes into alice's ignored list, not her
        // contacts, and leaves the list while bob, once added, stays.
        row(suggestions, 1).findViewById(R.id.search_right_image2).performClick();
        assertTrue(TestSession.await(() -> backend.user(alice.userId).ignored.contains(carol.userId)));
        assertFalse(backend.user(alice.userId).contacts.contains(carol.userId));
        assertEquals(Arrays.asList("bob"), texts(suggestions, R.id.search_title));
    }

    @Test
    public void withASchoolTheClassSwiperSendsTheVotesForItsSchoolmates() throws Exception {
        // Four schoolmates give four cards in the order bob, carol, dan, erin; alice herself joins
        // the school in openClassSwiper.
        LocalBackend.User dan = backend.addUser("dan", "secret-d", "5550104");
        LocalBackend.User erin = backend.addUser("erin", "secret-e", "5550105");
        for (LocalBackend.User u : new LocalBackend.User[] {bob, carol, dan, erin}) {
            TestSession.post(backend, u, "user/update", "schoolId", "1001");
        }
        openClassSwiper();

        // Vote trace: add on bob gives 1, cancel then confirm on carol gives 0, ignore on dan
        // gives 2 and shows erin, undo brings dan back, add replaces his vote with 1, and ignore
        // on erin gives 2, hence bob=1, carol=0, dan=1, erin=2.
        tap(R.id.btn_add);
        tap(R.id.btn_cancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // yes, not at this school
        tap(R.id.btn_ignore);
        assertEquals("erin", text(screen.getWindow().getDecorView(), R.id.contact_name1));
        tap(R.id.undo_text);
        assertEquals("dan", text(screen.getWindow().getDecorView(), R.id.contact_name1));
        tap(R.id.btn_add);
        tap(R.id.btn_ignore);
        // Submitting sends one "votes" call for network 1001 listing the votes in card order;
        // afterwards the swiper is removed from the screen.
        tap(R.id.add_school_submit);
        assertTrue(TestSession.await(() -> recorded("votes") != null));
        JSONObject sent = recorded("votes");
        assertEquals("1001", sent.getString("networkId"));
        List<String> votes = new ArrayList<>();
        // Each vote is flattened to "userId=vote" so the whole list, order included, is compared
        // in one assertion.
        for (int i = 0; i < sent.getJSONArray("votes").length(); i++) {
            votes.add(sent.getJSONArray("votes").getJSONObject(i).getString("userId") + "=" + sent.getJSONArray("votes").getJSONObject(i).getInt("vote"));
        }
        assertEquals(Arrays.asList(bob.userId + "=1", carol.userId + "=0", dan.userId + "=1", erin.userId + "=2"), votes);
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.add_to_school_container) == null));
    }

    @Test
    public void classSwiperVotesThatCannotBeSentAreToldAfterTheSwiperCloses() throws Exception {
        TestSession.post(backend, bob, "user/update", "schoolId", "1001");
        openClassSwiper();
        tap(R.id.btn_add);
        // alice goes offline after voting but before submitting, so the votes cannot reach the
        // backend.
        backend.setOffline(alice);
        tap(R.id.add_school_submit);
        // The swiper still closes, and the network error message is shown.
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.add_to_school_container) == null && TestSession.shows(screen, R.string.msg_network_error)));
    }

    @Test
    public void theClassSwiperOffersItselfUntilClosedTwiceWithoutAVoteButStillOpensFromFindFriends() throws Exception {
        // Trace: the swiper appears by itself over the chats and is closed without a vote, is
        // opened from find friends and closed again, and after the screen is rebuilt it does not
        // appear within three seconds, though find friends still opens it.
        joinSchool();
        show();
        assertTrue(TestSession.waitUntil(() -> screen.findViewById(R.id.add_to_school_container) != null)); // over the chats
        tap(R.id.add_school_submit);
        tap(R.id.add_friends_text);
        option("Lincoln High School");
        tap(R.id.add_school_submit);
        // The activity is taken down fully before show builds a new one, so the offer is checked
        // on a fresh screen.
        controller.pause().stop().destroy();
        show();
        // Three seconds of looper time lets any delayed offer run before its absence is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.findViewById(R.id.add_to_school_container));
        tap(R.id.add_friends_text);
        option("Lincoln High School");
        assertNotNull(screen.findViewById(R.id.add_to_school_container));
    }

    @Test
    public void theProfileFromAChatRowShowsThePhotoFullScreenAddsAndRemovesTheContact() throws Exception {
        // Bob gets a profile picture served by the local backend, so there is a photo to open full
        // screen.
        backend.user(bob.userId).profile = "http://" + backend.host() + "/m/bob.jpg";
        openProfileFromChat();
        tap(R.id.profile_img);
        // The photo opens as an ImageFragment under the media tag, and Done removes that fragment
        // again.
        assertTrue(screen.getFragmentManager().findFragmentByTag(FragmentTags.TAG_MEDIA_FRAGMENT) instanceof ImageFragment);
        tap(R.id.btn_done);
        assertNull(screen.getFragmentManager().findFragmentByTag(FragmentTags.TAG_MEDIA_FRAGMENT));

        tap(R.id.btn_add_button);
        assertTrue(TestSession.await(() -> backend.user(alice.userId).contacts.contains(bob.userId)));
        // Adding from the profile changes the button's text to the added string.
        assertEquals(screen.getString(R.string.added), text(screen.getWindow().getDecorView(), R.id.btn_add_button));

        tap(R.id.toolbarRightImage);
        RecyclerView options = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // The remove option is found by its text in the dialog's list; removing the contact also
        // closes the profile, whose container leaves the screen.
        row(options, texts(options, R.id.bottom_text).indexOf(screen.getString(R.string.remove_contact))).performClick();
        assertTrue(TestSession.await(() -> !backend.user(alice.userId).contacts.contains(bob.userId)));
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.pseudo_container) == null));
    }

    @Test
    public void theProfileFromAChatRowBlocksUnblocksAndReportsTheUser() throws Exception {
        openProfileFromChat();
        tap(R.id.btn_options);
        // The options list names the user; Block and Unblock put bob in and take him out of
        // alice's blocked list on the backend.
        TestSession.pick("Block bob");
        assertTrue(TestSession.await(() -> backend.user(alice.userId).blocked.contains(bob.userId)));
        tap(R.id.btn_options);
        TestSession.pick("Unblock bob");
        assertTrue(TestSession.await(() -> backend.user(alice.userId).blocked.isEmpty()));

        tap(R.id.btn_options);
        TestSession.pick("Report bob");
        // The report form sends one "report" call naming bob, with typeId "2" for the offensive
        // choice, then closes back to the profile, where the options button shows again.
        tap(R.id.radio_offensive);
        tap(R.id.btn_submit);
        assertTrue(TestSession.await(() -> recorded("report") != null));
        assertEquals(bob.userId, recorded("report").getString("toReportUserId"));
        assertEquals("2", recorded("report").getString("typeId"));
        assertTrue(TestSession.await(() -> screen.findViewById(R.id.radio_offensive) == null && screen.findViewById(R.id.btn_options) != null));
    }

    @Test
    public void airChatNearbyListsTheNodesTheMeshLinksAndATapChatsOverTheMesh() throws Exception {
        // The mesh layer's communicator type is a static setting, switched to MOCK here; the
        // finally block sets it back to BLE so later tests do not inherit it.
        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.MOCK;
        // Bluetooth is reported as enabled through Robolectric's shadow adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        ServiceController<AirchatService> service = Robolectric.buildService(AirchatService.class).create();
        // A separate mesh node for bob is linked to a node with alice's id; AirchatUtil must list
        // bob as connected before the nearby screen is opened.
        MeshNode bobsNode = new MeshNode(bob.userId);
        try {
            MeshNode.link(bobsNode.messenger.getLocalNode(), new Node(alice.userId));
            assertTrue(TestSession.await(() -> AirchatUtil.getAllConnectedNodes().contains(bob.userId)));
            tap(R.id.add_friends_text);
            option(screen.getString(R.string.nearby_airchat));
            ListView nodes = (ListView) screen.findViewById(R.id.list_nodes);
            // The nearby list must hold one User, bob; idling the looper afterwards lets its row
            // view be read through getChildAt(0).
            assertTrue(TestSession.await(() -> nodes.getCount() == 1 && "bob".equals(((User) nodes.getItemAtPosition(0)).name)));
            shadowOf(Looper.getMainLooper()).idle();
            View node = nodes.getChildAt(0);
            assertEquals("bob", text(node, R.id.text_contact_name));

            // Tapping the row's front view opens a chat with bob.
            node.findViewById(R.id.front).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) screen.findViewById(R.id.et_msg_box)).setText("hi over the mesh");
            screen.findViewById(R.id.text_send).performClick();
            // MeshNode.await polls for up to 5000 ms until bob's node has received the text in an
            // "m" field.
            assertTrue(MeshNode.await(() -> bobsNode.received.toString().contains("\"m\":\"hi over the mesh\""), 5000));
            // The last entry bob's node received is prefixed with alice's id and a colon, and
            // bob's MQTT client got nothing, so the chat went only over the mesh.
            assertTrue(bobsNode.received.get(bobsNode.received.size() - 1).startsWith(alice.userId + ":"));
            assertTrue(bobReceives.isEmpty());
        } finally {
            // Runs even when an assertion fails: the service and bob's node are stopped before the
            // static communicator type is restored.
            service.destroy();
            bobsNode.messenger.stopAirChat();
            Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.BLE;
        }
    }

    private void open() throws Exception {
        // The log-in comes before show, so the main screen opens as alice.
        TestSession.logIn(alice.userId, alice.username, alice.username, alice.token);
        show();
    }

    /** alice joins Lincoln High School, as the backend and her app have it, and logs in. */
    private void joinSchool() throws Exception {
        // The first school in the update's reply is parsed into a School and saved in UserPrefs
        // after the log-in.
        JSONObject joined = TestSession.post(backend, alice, "user/update", "schoolId", "1001");
        TestSession.logIn(alice.userId, alice.username, alice.username, alice.token);
        UserPrefs.getInstance().saveUserSchool(JottContextWrapper.readValue(joined.getJSONArray("schools").getJSONObject(0).toString(), School.class));
    }

    /** alice joins Lincoln High School and opens its class swiper from "find friends": bob's card comes first. */
    private void openClassSwiper() throws Exception {
        joinSchool();
        show();
        tap(R.id.add_friends_text);
        option("Lincoln High School");
        // Waits until the first card shows bob's name, so callers start voting on a loaded swiper.
        assertTrue(TestSession.await(() -> "bob".equals(text(screen.getWindow().getDecorView(), R.id.contact_name1))));
    }

    private void show() throws Exception {
        controller = TestSession.openMainScreen();
        screen = controller.get();
    }

    /** Bob says hi; alice taps his picture on the chat's row: his profile opens. */
    private void openProfileFromChat() throws Exception {
        open();
        // Sent from bob's own client to alice's chat topic, so the chat list gets a row titled
        // "bob".
        String hi = new JSONObject().put("t", 0).put("u", "bob-" + System.nanoTime()).put("i", "1").put("m", "hi Alice").put("n", "bob").put("f", bob.userId)
                .put("w", System.currentTimeMillis() / 1000.0).toString();
        bobsPhone.publish("chat/" + alice.groupId + "/" + alice.userId, hi.getBytes("UTF-8"), 1, false);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        assertTrue(TestSession.await(() -> "bob".equals(text(row(list, 0), R.id.text_title))));
        // the row knows bob once his data has come: until then a tap on his picture does nothing, and she taps again
        assertTrue(TestSession.await(() -> {
            // The tap is repeated only while no profile fragment exists, so the polling does not
            // stack taps once the profile has opened.
            if (screen.getFragmentManager().findFragmentByTag(FragmentTags.TAG_USER_PROFILE_FRAGMENT) == null) {
                row(list, 0).findViewById(R.id.single_user_image).performClick();
            }
            return "@bob".equals(text(screen.getWindow().getDecorView(), R.id.tv_username));
        }));
    }

    /** Taps the option of "find friends" with this title. */
    private void option(String title) {
        RecyclerView options = (RecyclerView) screen.findViewById(R.id.find_friends_recycler_view);
        // texts reads every option's title and indexOf finds the one to tap; the looper is then
        // drained so the chosen screen is shown.
        row(options, texts(options, R.id.find_friends_option_text).indexOf(title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        // Every tap drains the main looper, so work the click posts has run before the caller
        // asserts.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the app bar's search field. */
    private void search(String text) {
        ((EditText) screen.findViewById(R.id.toolbarSearchView)).setText(text);
        // No key press follows the text; draining the looper lets the result rows follow it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first call of this kind the local backend recorded, or null. */
    private JSONObject recorded(String kind) throws Exception {
        // backend.recorded keeps the calls of one kind; the first is turned back into JSON from
        // its string form.
        List<?> calls = backend.recorded(kind);
        return calls.isEmpty() ? null : new JSONObject(calls.get(0).toString());
    }

    /** The last message of this type bob's MQTT client got, or null. */
    private JSONObject bobGot(int type) {
        // Scanning from the end gives the newest match; a message without "t" reads as -1 and so
        // matches none of the types the tests ask for.
        for (int i = bobReceives.size() - 1; i >= 0; i--) {
            if (bobReceives.get(i).optInt("t", -1) == type) {
                return bobReceives.get(i);
            }
        }
        return null;
    }
}
