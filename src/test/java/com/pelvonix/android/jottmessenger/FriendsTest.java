package com.pelvonix.android.jottmessenger;

import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.text;
import static com.pelvonix.android.jottmessenger.TestSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import localbackend.LocalBackend;

/** Other users, from the main screen: start a chat, find friends, suggestions, the class swiper, profiles, AirChat nearby. */
@RunWith(BackendTestRunner.class)
public class FriendsTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob, carol;
    private MqttClient bobsPhone;
    private List<JSONObject> bobReceives;
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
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
        controller.pause().stop().destroy();
        UserPrefs.getInstance().logout();
        bobsPhone.disconnect();
        backend.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAChatWithAUserFoundByUsernameAfterOneThatDoesNotExist() throws Exception {
        open();
        tap(R.id.action_search);
        RecyclerView results = (RecyclerView) screen.findViewById(R.id.chat_search_recycler_view);
        search("nobody");
        assertEquals(screen.getString(R.string.hint_chat_search_username_cap) + " @nobody", text(row(results, 0), R.id.search_title));
        row(results, 0).performClick();
        assertTrue(TestSession.await(() -> screen.getString(R.string.no_results_found).equals(text(row(results, 0), R.id.search_title))));

        search("bob");
        row(results, 0).performClick();
        assertTrue(TestSession.await(() -> "bob".equals(text(row(results, 0), R.id.search_title))));
        row(results, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", text(screen.getWindow().getDecorView(), R.id.toolbarMiddleText));
        ((EditText) screen.findViewById(R.id.et_msg_box)).setText("hi Bob");
        screen.findViewById(R.id.text_send).performClick();
        assertTrue(TestSession.await(() -> received(bob, 0) != null));
        assertEquals("hi Bob", received(bob, 0).getString("m"));
    }

    @Test
    public void findFriendsAddsAUserByUsernameAsAContact() throws Exception {
        open();
        tap(R.id.add_friends_text);
        RecyclerView options = (RecyclerView) screen.findViewById(R.id.find_friends_recycler_view);
        row(options, texts(options, R.id.find_friends_option_text).indexOf(screen.getString(R.string.add_by_username))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText search = (EditText) screen.findViewById(R.id.toolbarSearchView);
        search.setText("bob");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View result = screen.findViewById(R.id.user_search_result);
        assertTrue(TestSession.await(() -> result.getVisibility() == View.VISIBLE && "bob".equals(text(result, R.id.search_title))));

        result.findViewById(R.id.search_right_text).performClick();
        assertTrue(TestSession.await(() -> backend.user(alice.userId).contacts.contains(bob.userId)));
        assertTrue(TestSession.await(() -> received(bob, 14) != null));
        assertEquals(View.VISIBLE, result.findViewById(R.id.search_right_image).getVisibility());
    }

    private void open() throws Exception {
        TestSession.logIn(alice.userId, alice.username, alice.username, alice.token);
        controller = Robolectric.buildActivity(NewChatActivity.class).setup();
        screen = controller.get();
        TestSession.await(ManagerFactory.getSharedContext().getHydraManager()::isConnected);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the app bar's search field. */
    private void search(String text) {
        ((EditText) screen.findViewById(R.id.toolbarSearchView)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message of this type the user's MQTT client got, or null. */
    private JSONObject received(LocalBackend.User user, int type) {
        for (int i = bobReceives.size() - 1; i >= 0; i--) {
            if (bobReceives.get(i).optInt("t", -1) == type) {
                return bobReceives.get(i);
            }
        }
        return null;
    }
}
