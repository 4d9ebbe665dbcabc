/*
 * Drives the main screen against a local backend to check how deep-link messages of type 21, from
 * the sender with id 1, are shown and acted on. Setup starts a fresh backend, logs one user in and
 * opens the main screen; stop closes both after each test. fromJott injects the messages, and the
 * test reads them back through the chat list and the chat's message list. tap sends raw touch
 * events to a message's text so its link can act.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.activity.ProfileActivity;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.view.JLAppBar;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import localbackend.LocalBackend;

/** The Jott channel and its deep links, from the main screen (NewChatActivity) against the local backend. */
@RunWith(BackendTestRunner.class)
public class JottChannelTest {

    private LocalBackend backend;
    private LocalBackend.User alice;
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        TestSession.logIn(backend, alice);
        // The controller is kept so stop can close the activity; screen is the live activity the
        // assertions search.
        controller = TestSession.openMainScreen();
        screen = controller.get();
    }

    @After
    public void stop() throws Exception {
        TestSession.close(controller, backend);
    }

    @Test
    public void jottMessagesOpenTheJottChannelAndTheirLinksTheScreensTheyNameInTheBuild() throws Exception {
        fromJott("jott-1", "Meet the people at your school >> Class swiper", "ADD_TO_SCHOOL");
        fromJott("jott-2", "Share your day >> Story", "CUSTOM_CAMERA");
        fromJott("jott-3", "Try our new game >> Play", "GAMES");
        RecyclerView chats = (RecyclerView) screen.findViewById(R.id.chat_listview);
        // A chat that is not open gets both a list row and the in-app banner.
        assertTrue(TestSession.await(() -> "Jott".equals(TestSession.text(TestSession.row(chats, 0), R.id.text_title))));
        assertTrue(TestSession.waitUntil(() -> "Jott".equals(TestSession.text(screen.getWindow().getDecorView(), R.id.crouton_title))));
        // Clears the banner; a leftover one would make the later check that no banner appears
        // fail.
        Crouton.clearCroutonsForActivity(screen);
        TestSession.row(chats, 0).performClick();
        // Runs the queued main-thread work, so the chat fragment is attached before its message
        // list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView messages = (RecyclerView) screen.findViewById(R.id.chat_recycler_list);
        // Messages are listed in the order they arrived.
        assertTrue(TestSession.await(() -> TestSession.texts(messages, R.id.text_msg).equals(Arrays.asList(
                "Meet the people at your school >> Class swiper", "Share your day >> Story", "Try our new game >> Play"))));
        fromJott("jott-4", "Invite your friends >> Start a chat", "START_A_CHAT");
        // With the chat open, a further message gets no banner. Two seconds of main-looper time
        // give any banner the chance to be posted before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(screen.findViewById(R.id.crouton_title));

        // Positions count the four messages in the list. Position 2 is the GAMES link, which
        // leaves the chat fragment on top and starts no activity.
        tap(messages, 2);
        assertTrue(screen.isFragmentOnTop("chatMessageFragment"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The CUSTOM_CAMERA link starts ProfileActivity for the user's own id, with the camera
        // flag set.
        tap(messages, 1);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(alice.userId, camera.getStringExtra("extraUserId"));
        assertTrue(camera.getBooleanExtra("extraOpenCamera", false));

        // ADD_TO_SCHOOL is tapped last: it puts the add-to-school fragment on top of the chat and
        // switches the app bar's mode.
        tap(messages, 0);
        assertTrue(screen.isFragmentOnTop(FragmentTags.TAG_ADD_TO_SCHOOL_FRAGMENT));
        assertEquals(JLAppBar.Mode.ADD_TO_SCHOOL, ((JLAppBar) screen.findViewById(R.id.app_bar)).getMode());
    }

    /** A deep-link message (type 21) from the Jott team's account, as the broker hands it to the app. */
    private void fromJott(String guid, String text, String link) throws Exception {
        // The f value "1" is the sender id these messages carry, and w is the send time in
        // seconds. The guid also serves as the i value.
        TestSession.arrive("chat/" + alice.groupId + "/" + alice.userId, new JSONObject().put("t", 21).put("u", guid).put("i", guid)
                .put("m", text).put("n", "Jott").put("f", "1").put("l", link).put("w", System.currentTimeMillis() / 1000.0).toString());
    }

    /** A finger down and up on the text of this message. */
    private void tap(RecyclerView messages, int position) {
        View view = TestSession.row(messages, position).findViewById(R.id.text_msg);
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state. This
        // sends a down at (1,1) and an up 10 ms later, short enough to count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
