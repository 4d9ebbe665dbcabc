/*
 * Runs the app's background paths end to end against an in-process LocalBackend: before each test,
 * alice and bob are registered, bob gets his own MQTT client, alice is logged in, and the main
 * screen is opened. The tests then play the platform's part through Robolectric shadows: firing
 * recorded alarms, switching the reported network and broadcasting the change, running recorded
 * service starts by hand, and serving contacts from a content provider. They wait on the backend's
 * state and records, on messages collected from other users' MQT clients and on the app's manager
 * singletons. Static state shared across tests, such as the AirChat communicator type, is restored
 * in finally blocks, and stop() always closes the current screen, the backend and bob's client.
 */
package com.pelvonix.android.jottmessenger;

import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.text;
import static com.pelvonix.android.jottmessenger.TestSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.pelvonix.airchat.MeshNode;
import com.pelvonix.airchat.routing.AirChatMessageProcessor;
import com.pelvonix.airchat.routing.Constants;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.airchat.AirchatService;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.controllers.HydraManager;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.TrackingStatManager;
import com.pelvonix.android.jottmessenger.mqtt.MQTTIntentService;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.receiver.MuteReceiver;
import com.pelvonix.android.jottmessenger.services.BackgroundTaskService;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.view.JLCameraRecorderTextureView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import localbackend.LocalBackend;

/** What runs without a screen asking for it: alarms, the network coming back, scheduled tasks, retries. */
@RunWith(BackendTestRunner.class)
public class BackgroundWorkTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob;
    /**
     * bob's own MQTT session, used to publish to alice as if from his app; stop() disconnects it.
     */
    private MqttClient bobClient;
    /**
     * The contact-sync test replaces this controller with a new screen, so stop() closes whichever
     * screen is current.
     */
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
        // Started before every test and handed to TestSession before any user is added or any
        // client connects.
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        bobClient = TestSession.connectAs(backend, bob);
        TestSession.logIn(backend, alice, bob);
        // The emulated device gets a back-facing camera, which the offline-photo test needs.
        TestSession.aliceDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
        controller = TestSession.openMainScreen();
        screen = controller.get();
    }

    @After
    public void stop() throws Exception {
        // JUnit runs this after failed tests too, so the screen, the backend and bob's client are
        // closed either way.
        TestSession.close(controller, backend, bobClient);
    }

    @Test
    public void anHoursMuteEndsWhenItsAlarmFires() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        // bob creates the group through the backend API, with alice as its only listed member;
        // only the group id is kept, to look up the chat and the stored membership later.
        String gid = TestSession.post(backend, bob, "group/create", "name", "Weekend", "userIds", "[\"" + alice.userId + "\"]").getJSONObject("group").getString("groupId");
        // The group shows up on alice's list with no action on her part; waitUntil reports success
        // as a boolean, which is why each wait is wrapped in assertTrue.
        assertTrue(waitUntil(() -> "Weekend".equals(text(row(list, 0), R.id.text_title))));
        // A long press opens the chat's option menu; pick chooses items by their shown labels,
        // including the surrounding spaces in " 1Hour ".
        row(list, 0).performLongClick();
        TestSession.pick("Mute");
        TestSession.pick(" 1Hour ");
        assertTrue(waitUntil(() -> row(list, 0).findViewById(R.id.img_mute_icon).getVisibility() == View.VISIBLE));
        // Robolectric records alarms instead of firing them, so the shadow is searched for the one
        // aimed at MuteReceiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm unmute = alarm(alarms, MuteReceiver.class);
        // The alarm's trigger time must equal the value the backend stored for alice in the
        // group's members map, give or take 60000 ms.
        assertEquals(backend.group(gid).members.get(alice.userId), unmute.getTriggerAtMs(), 60000);

        // Firing the alarm delivers its PendingIntent to MuteReceiver; the test waits first for
        // the chat's muted flag in the database and then for the icon on the list.
        alarms.fireAlarm(unmute);
        assertTrue(waitUntil(() -> ChatManager.getInstance().getChatById(gid).muted == 0));
        assertTrue(waitUntil(() -> row(list, 0).findViewById(R.id.img_mute_icon).getVisibility() == View.GONE));
    }

    @Test
    public void aContactAddedATextAndAPhotoSentWithoutNetworkAllGoOutOnTheFirstReconnect() throws Exception {
        // carol gets her own client, which is closed in the finally block below because stop()
        // only knows about bob's.
        LocalBackend.User carol = backend.addUser("carol", "secret-c", "5550103");
        MqttClient carolClient = TestSession.connectAs(backend, carol);
        try {
            // Collects everything carol's client receives from here on, so the later sends cannot
            // be missed.
            List<JSONObject> toCarol = TestSession.listen(carolClient);
            // carol writes first, which puts her chat at the top of alice's list to be opened.
            openChatWith(carolClient, carol);

            network(false);
            HydraManager hydra = ManagerFactory.getSharedContext().getHydraManager();
            // Waiting for the Hydra manager to report ERROR makes sure the three actions below
            // happen while the app knows it is offline.
            assertTrue(waitUntil(() -> hydra.getStatus() == MQTTUtil.Status.ERROR));
            // carol wrote first: alice's answer adds her as a contact, which waits for the network too
            ((EditText) screen.findViewById(R.id.et_msg_box)).setText("hi Carol");
            tap(R.id.text_send);
            tap(R.id.btn_camera);
            JLCameraRecorderTextureView viewfinder = (JLCameraRecorderTextureView) screen.findViewById(R.id.view_camera);
            // Robolectric never creates a real surface, so the test calls the TextureView callback
            // itself, with a 480x800 size.
            viewfinder.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
            assertTrue(waitUntil(viewfinder::isPreviewActive));
            // The first press takes the photo and the second sends it, as ChatMediaTest checks
            // step by step.
            tap(R.id.btn_center);
            tap(R.id.btn_center);
            PendingMessageManager pending = PendingMessageManager.getInstance();
            // The count is three: the contact add, the text and the photo, each held back until
            // the network returns.
            assertTrue(waitUntil(() -> pending.getNumberOfPendingMessages() == 3));
            screen.onBackPressed();

            // Going back online, the test waits only for the type 7 message, whose "l" field it
            // then reads as an image URL; the type 0 text is then checked with no wait, so it must
            // already have arrived.
            network(true);
            assertTrue(waitUntil(() -> toCarol.stream().anyMatch(m -> m.optInt("t") == 7)));
            assertTrue(toCarol.stream().anyMatch(m -> m.optInt("t") == 0 && "hi Carol".equals(m.optString("m"))));
            JSONObject image = toCarol.stream().filter(m -> m.optInt("t") == 7).findFirst().get();
            // ImageIO.read returns null when no reader recognises the data, so this fails unless
            // the URL serves a decodable image.
            assertNotNull(ImageIO.read(new URL(image.getString("l"))));
            assertTrue(backend.user(alice.userId).contacts.contains(carol.userId));
            // The queue empties only after every queued action has been sent.
            assertTrue(waitUntil(() -> pending.getNumberOfPendingMessages() == 0));
        } finally {
            carolClient.disconnect();
        }
    }

    @Test
    public void theStatisticsOfATextSentOverAirChatWithoutNetworkReachTheServerWhenTheConnectionResumes() throws Exception {
        openChatWith(bobClient, bob);
        // The network is off before the mesh is built, so the text below can only go out over
        // AirChat.
        network(false);

        // alice's node - a relay - bob's node
        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.MOCK;
        // The mock communicator set just above is static, so it is reset to BLE in finally; here
        // the Bluetooth adapter is also reported as enabled before AirchatService is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Creating the service starts alice's own node; the relay and bob's node are separate
        // MeshNode instances in the same JVM.
        ServiceController<AirchatService> airChat = Robolectric.buildService(AirchatService.class).create();
        MeshNode relay = new MeshNode("relay");
        MeshNode bobsNode = new MeshNode(bob.userId);
        try {
            // The three nodes are linked as a chain with the relay in the middle, so alice and bob
            // are not directly linked.
            MeshNode.link(relay.messenger.getLocalNode(), new Node(alice.userId), bobsNode.messenger.getLocalNode());
            // MeshNode.await uses its own 5000 ms limit rather than waitUntil.
            assertTrue(MeshNode.await(() -> relay.messenger.getAllConnectedNodes().contains(bob.userId), 5000));
            // Pushing the relay's routing table spreads the routes; the check below expects bob's
            // best cost to alice to be 2, matching the two links of the chain.
            relay.messenger.sendRoutingTableToAllNeighbors();
            assertTrue(waitUntil(() -> AirchatUtil.getAllConnectedNodes().contains(bob.userId) && bobsNode.messenger.getBestCostForNode(alice.userId) == 2));
            ((EditText) screen.findViewById(R.id.et_msg_box)).setText("hi over the mesh");
            screen.findViewById(R.id.text_send).performClick();
            // Sending over the mesh with no network records exactly one tracking stat locally.
            assertTrue(waitUntil(() -> TrackingStatManager.getInstance().getTop100TrackingStats().size() == 1));

            network(true);
            // The backend's "tracking" record holds the uploaded body; its data array's first
            // entry is the stat for this text, with type "text" and category "ac".
            assertTrue(waitUntil(() -> !backend.recorded("tracking").isEmpty()));
            List<?> tracked = backend.recorded("tracking");
            JSONObject stat = new JSONObject(tracked.get(0).toString()).getJSONArray("data").getJSONObject(0);
            assertEquals("text", stat.getString("type"));
            assertEquals("ac", stat.getString("category"));
            // Once uploaded, the local stat is removed, so the list ends up empty.
            assertTrue(waitUntil(() -> TrackingStatManager.getInstance().getTop100TrackingStats().isEmpty()));
        } finally {
            // Teardown runs even when an assertion fails: the service, then both mesh nodes, then
            // the static communicator type, so later tests get BLE again.
            airChat.destroy();
            relay.messenger.stopAirChat();
            bobsNode.messenger.stopAirChat();
            Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.BLE;
        }
    }

    @Test
    public void aDayAfterTheFirstContactSyncTheMainScreenRunsBothSyncsAndADeviceContactWithAnAccountShowsAsAJottUser() throws Exception {
        // carol has an account under 5550103; the address book lists her as 555-0103 and lists
        // Dan, who has no account.
        backend.addUser("carol", "secret-c", "5550103");
        // Registering the provider under the contacts authority sends the app's contact queries to
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Contacts are marked as synced once, and the last sync time is set 25 hours back: 25 * 60
        // * 60 * 1000 = 90,000,000 ms, which is more than a day.
        UserPrefs.getInstance().setDidSyncContacts();
        ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference("keyLastSyncContactsTime",
                String.valueOf(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        // The screen from start() is torn down and a new one opened, so the new screen's startup
        // sees these preferences.
        controller.pause().stop().destroy();
        controller = TestSession.openMainScreen();
        screen = controller.get();

        // the platform runs the tasks scheduled for the app's task service
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Robolectric only records startService calls; each recorded intent for
            // BackgroundTaskService is run here by creating the service and sending one start
            // command, with flags 0 and start id 1, while other recorded starts are drained and
            // ignored.
            if (BackgroundTaskService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(BackgroundTaskService.class, started).create().startCommand(0, 1);
            }
        }
        // Both address-book contacts reached the backend, and canSyncContacts turns false again
        // because a sync has just run.
        assertTrue(waitUntil(() -> backend.user(alice.userId).deviceContacts.size() == 2 && !UserPrefs.getInstance().canSyncContacts()));
        tap(R.id.add_friends_text);
        RecyclerView options = (RecyclerView) screen.findViewById(R.id.find_friends_recycler_view);
        // The suggestions option is found by the position of its label text, so the test does not
        // depend on the menu order.
        row(options, TestSession.texts(options, R.id.find_friends_option_text).indexOf(screen.getString(R.string.friend_suggestions))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView suggestions = (RecyclerView) screen.findViewById(R.id.friends_suggestions_recycler_view);
        // carol shows under her username and Dan under his address-book name, in this order.
        assertTrue(waitUntil(() -> suggestions.getAdapter() != null && TestSession.texts(suggestions, R.id.search_title).equals(Arrays.asList("carol", "Dan"))));
        // The account holder is offered Add and the contact without an account is offered Invite.
        assertEquals(Arrays.asList("Add", "Invite"), TestSession.texts(suggestions, R.id.search_right_text));
    }

    /** The device's address book: Carol, who has an account, and Dan, who has none. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The columns are whatever projection the caller passes, and addRow needs exactly that
            // many values, so these five values must line up with the app's query.
            MatrixCursor c = new MatrixCursor(projection);
            // Only the phone-number table has rows; any other URI gets an empty cursor.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                c.addRow(new Object[]{"1", "Carol", "555-0103", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null});
                c.addRow(new Object[]{"2", "Dan", "555-0199", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it has no state to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update below report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** This user says hi over their MQTT client; alice opens their chat from the list. */
    private void openChatWith(MqttClient client, LocalBackend.User user) throws Exception {
        // The topic is alice's group id followed by her user id; "u" is made unique with nanoTime,
        // "w" is the current time in seconds with a fraction, and the message is sent with QoS 1
        // and not retained.
        client.publish("chat/" + alice.groupId + "/" + alice.userId, new JSONObject().put("t", 0).put("u", user.username + "-" + System.nanoTime()).put("i", "1")
                .put("m", "hi").put("n", user.username).put("f", user.userId).put("w", System.currentTimeMillis() / 1000.0).toString().getBytes("UTF-8"), 1, false);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        // The chat must become the top row before its front layer is clicked.
        assertTrue(waitUntil(() -> user.username.equals(text(row(list, 0), R.id.text_title))));
        row(list, 0).findViewById(R.id.front).performClick();
        // Idling the main looper runs the work posted by the click, so the chat is open once this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device loses or gets back its network: what the platform says, and what the receiver it tells starts. */
    private void network(boolean connected) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network info is what the app's ConnectivityManager reports from now
        // on: Wi-Fi, either connected or disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Passing null brings alice back at the backend; otherwise she is cut off there too, so
        // the device and the server agree.
        backend.setOffline(connected ? null : alice);
        // The connectivity broadcast reaches the app's receiver once the main looper idles.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other recorded service starts are skipped until the one for MQTTIntentService is
        // reached.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!MQTTIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric does not run the IntentService by itself, so its intent is handled here, on
        // the test thread.
        Robolectric.buildIntentService(MQTTIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        // Idling after the click lets the work the click posted run before the next step.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm scheduled for this receiver. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, Class<?> receiver) {
        // Each alarm's PendingIntent target component is compared with the receiver's class; the
        // first match is returned, and alarms with no explicit component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            ComponentName target = shadowOf(a.operation).getSavedIntent().getComponent();
            if (target != null && target.getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        // Failing here names the receiver, so a missing alarm is reported directly instead of as a
        // null later on.
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }
}
