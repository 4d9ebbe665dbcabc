/*
 * Checks what a logged-in user sees for messages that arrive in chats that are not open. These are
 * the in-app banner with a vibration, a system notification while the screen is in the background,
 * and the notification built from a push. Setup starts a backend, adds two users, connects the
 * second with his own MQTT client and opens the first user's main screen; say and sayInGroup
 * publish from that client. Most checks use waitUntil, since delivery through the broker is
 * asynchronous. Checks that nothing appears first make sure the message was handled, then let two
 * seconds of main-looper time pass.
 */
package com.pelvonix.android.jottmessenger;

import static com.pelvonix.android.jottmessenger.TestSession.text;
import static com.pelvonix.android.jottmessenger.TestSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.activity.SplashActivity;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.fragment.ChatConsoleFragment;
import com.pelvonix.android.jottmessenger.gcm.MyGcmListenerService;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import localbackend.LocalBackend;

/** What alice sees of messages for chats she has not open: the in-app banner, the system notification, a push. */
@RunWith(BackendTestRunner.class)
public class NotificationsTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob;
    private MqttClient bobClient;
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        // bob's own connection publishes to alice's topics; stop closes it along with the screen
        // and the backend.
        bobClient = TestSession.connectAs(backend, bob);
        TestSession.logIn(backend, alice, bob);
        controller = TestSession.openMainScreen();
        screen = controller.get();
    }

    @After
    public void stop() throws Exception {
        TestSession.close(controller, backend, bobClient);
    }

    @Test
    public void aPhotoForAChatThatIsNotOpenShowsTheBannerWhoseTapOpensItButNoneInThatChat() throws Exception {
        say(photo());
        assertTrue(waitUntil(() -> "bob".equals(text(screen.getWindow().getDecorView(), R.id.crouton_title))));
        // Each banner comes with a 300 ms vibration.
        assertEquals(300, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        ((View) screen.findViewById(R.id.crouton_title).getParent().getParent()).performClick();
        // After the tap on the banner's outer container, the queued work opens the chat with bob,
        // and the banner then goes away.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bob.userId, ((ChatConsoleFragment) screen.getFragment(FragmentTags.TAG_CHAT_MESSAGE_FRAGMENT)).getChat().chatId);
        assertTrue(waitUntil(() -> screen.findViewById(R.id.crouton_title) == null));

        // With that chat open, a second photo is stored but shows no banner. Waiting for the
        // stored guid first keeps the no-banner check from passing before the message was even
        // handled.
        String guid = say(photo());
        assertTrue(waitUntil(() -> MessageManager.getInstance().getMessageByGuid(guid) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(screen.findViewById(R.id.crouton_title));
    }

    @Test
    public void aTextAStickerAndAHeartForAChatThatIsNotOpenEachShowTheBanner() throws Exception {
        // Sends a text, then a sticker (type 19, with its pack id, sticker id and an image on the
        // backend), then a heart on one of alice's messages (type 3, with her id in p_id).
        for (JSONObject message : new JSONObject[]{new JSONObject().put("t", 0).put("m", "hi Alice"),
                new JSONObject().put("t", 19).put("l", "http://" + backend.host() + "/s/wink.png").put("packId", "faces").put("stickerId", "wink"),
                new JSONObject().put("t", 3).put("m", HeartedMessage.MESSAGE).put("p_id", alice.userId)}) {
            say(message);
            assertTrue(waitUntil(() -> "bob".equals(text(screen.getWindow().getDecorView(), R.id.crouton_title))));
            // Each banner is cleared before the next message, so the wait is not met by the
            // previous banner, which has the same title.
            Crouton.clearCroutonsForActivity(screen);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void inTheBackgroundAMessageShowsASystemNotificationButAMutedGroupNeitherThatNorTheBanner() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        // bob creates a group with alice as a member, and it shows up as the top row of her chat
        // list.
        String gid = TestSession.post(backend, bob, "group/create", "name", "Weekend", "userIds", "[\"" + alice.userId + "\"]").getJSONObject("group").getString("groupId");
        assertTrue(waitUntil(() -> "Weekend".equals(text(TestSession.row(list, 0), R.id.text_title))));
        TestSession.row(list, 0).performLongClick();
        // Long-pressing the row and picking the menu entries mutes the group; the duration label
        // is passed with its surrounding spaces.
        TestSession.pick("Mute");
        TestSession.pick(" 1Hour ");
        // Waits until the backend's member value for alice exceeds 1, which is how this test sees
        // that the mute was saved.
        assertTrue(waitUntil(() -> backend.group(gid).members.get(alice.userId) > 1));
        sayInGroup(gid, "hi all");
        // sayInGroup has already waited for the message to be stored, so these two seconds only
        // give a banner time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(screen.findViewById(R.id.crouton_title));

        // Pausing and stopping puts the screen in the background. There, a message in the muted
        // group adds no notification, and bob's direct message adds exactly one.
        controller.pause().stop();
        sayInGroup(gid, "still there?");
        say(new JSONObject().put("t", 0).put("m", "hi Alice"));
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitUntil(() -> shadowOf(notifications).size() > 0));
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bob sent you a message", shadowOf(shown).getContentText());
        // Brings the screen back to the foreground before teardown.
        controller.start().resume();
    }

    @Test
    public void aPushShowsItsNotificationWhoseTapOpensTheChat() throws Exception {
        // A first message puts bob's chat in alice's list before the push.
        say(new JSONObject().put("t", 0).put("m", "hi Alice"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        assertTrue(waitUntil(() -> "bob".equals(text(TestSession.row(list, 0), R.id.text_title))));
        controller.pause().stop();

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "bob: are you there?").putExtra("userId", bob.userId);
        // Runs the push listener service with a receive intent that carries the text and the
        // sender id; startCommand gets flags 0 and start id 1. The notification shows the text
        // unchanged.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bob: are you there?", shadowOf(shown).getContentText());

        // Sending the notification's intent starts the splash screen. Taking the splash screen
        // through its lifecycle makes it start the next activity, and the main screen then
        // receives that intent as a new intent and opens bob's chat from it.
        shown.contentIntent.send();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(SplashActivity.class, splash).setup().pause().stop().destroy();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(chat).start().resume();
        assertTrue(waitUntil(() -> screen.getFragment(FragmentTags.TAG_CHAT_MESSAGE_FRAGMENT) != null));
        assertEquals(bob.userId, ((ChatConsoleFragment) screen.getFragment(FragmentTags.TAG_CHAT_MESSAGE_FRAGMENT)).getChat().chatId);
    }

    /** Bob's app uploads a photo for alice; the image message that carries it. */
    private JSONObject photo() throws Exception {
        // The filename in the upload response is the image URL that the message carries.
        String url = TestSession.upload(backend, bob, "chat/imageUpload", "chat", TestSession.jpeg(64, 48), "toUserId", alice.userId).getString("filename");
        return new JSONObject().put("t", 7).put("l", url).put("iw", 64).put("ih", 48);
    }

    /** A text from bob in this group over his own MQTT client, once alice's app has stored it. */
    private void sayInGroup(String gid, String text) throws Exception {
        // nanoTime makes each guid distinct, so the wait below matches only this message.
        String guid = "g-" + System.nanoTime();
        // Published on the group's topic with QoS 1, not retained.
        bobClient.publish("group/" + gid, new JSONObject().put("t", 0).put("u", guid).put("i", "1").put("m", text).put("n", "bob")
                .put("f", bob.userId).put("g", gid).put("w", System.currentTimeMillis() / 1000.0).toString().getBytes("UTF-8"), 1, false);
        assertTrue(waitUntil(() -> MessageManager.getInstance().getMessageByGuid(guid) != null));
    }

    /** A message from bob to alice over his own MQTT client; returns its guid. */
    private String say(JSONObject message) throws Exception {
        // Fills in the fields each message carries, changing the given object in place. i is the
        // send time in milliseconds, as text; w is the same time in seconds.
        String guid = "bob-" + System.nanoTime();
        message.put("u", guid).put("i", String.valueOf(System.currentTimeMillis()))
                .put("n", bob.username).put("f", bob.userId).put("w", System.currentTimeMillis() / 1000.0);
        // Goes to alice's chat topic, built from her groupId and userId, with QoS 1, not retained.
        bobClient.publish("chat/" + alice.groupId + "/" + alice.userId, message.toString().getBytes("UTF-8"), 1, false);
        return guid;
    }
}
