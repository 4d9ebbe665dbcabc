/*
 * End-to-end test against a LocalBackend. Alice is logged into the app with AirchatService on the
 * mock mesh, and bob listens on a real MQTT connection. The mesh runs alice – relay – bob's node,
 * so routes between alice and bob cost 2 and pass through the relay. Bob's node sends a text and
 * then drops off, and alice's reply is sent from the chat screen. Exactly one MQTT message is
 * expected, with her text and guid, and bob's own text must not come back.
 */
package com.pelvonix.airchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelvonix.airchat.routing.AirChatMessageProcessor;
import com.pelvonix.airchat.routing.Constants;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.android.jottmessenger.BackendTestRunner;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.TestSession;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.airchat.AirchatService;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.model.Message;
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

import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;

/** Messages over AirChat whose route is lost fall back to MQTT: the app user's own, with their guid, and nothing else. */
@RunWith(BackendTestRunner.class)
public class AirchatFallbackTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob;
    private MqttClient bobsPhone;
    private List<JSONObject> bobReceives;
    private ActivityController<NewChatActivity> screen;
    private ServiceController<AirchatService> service;
    private MeshNode relay, bobsNode;

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        bobsPhone = TestSession.connectAs(backend, bob);
        bobsPhone.subscribe("chat/+/" + alice.userId); // also sees what alice's app sends to alice's own topic
        bobReceives = TestSession.listen(bobsPhone);

        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.MOCK;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSession.logIn(alice.userId, alice.username, alice.username, alice.token);
        screen = Robolectric.buildActivity(NewChatActivity.class).setup();
        service = Robolectric.buildService(AirchatService.class).create();
        // Waits for the app's MQTT connection, so that the later fallback has a broker to publish
        // to.
        TestSession.await(ManagerFactory.getSharedContext().getHydraManager()::isConnected);

        // alice's node - relay - bob's node
        relay = new MeshNode("relay");
        bobsNode = new MeshNode(bob.userId);
        // link makes relay the neighbour of both alice's node and bob's node; alice and bob are
        // not linked directly.
        MeshNode.link(relay.messenger.getLocalNode(), new Node(alice.userId), bobsNode.messenger.getLocalNode());
        assertTrue(MeshNode.await(() -> relay.messenger.getAllConnectedNodes().contains(bob.userId), 5000));
        // Pushed at once instead of waiting for a routing update; setup then waits until alice
        // sees bob and bob's cost to alice is 2.
        relay.messenger.sendRoutingTableToAllNeighbors();
        assertTrue(TestSession.await(() -> AirchatUtil.getAllConnectedNodes().contains(bob.userId)
                && bobsNode.messenger.getBestCostForNode(alice.userId) == 2));
    }

    @After
    public void stop() throws Exception {
        // The activity and service are torn down before the mesh nodes and the backend, and the
        // main looper is drained last so queued work runs before the next test.
        screen.pause().stop().destroy();
        service.destroy();
        relay.messenger.stopAirChat();
        bobsNode.messenger.stopAirChat();
        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.BLE;
        UserPrefs.getInstance().logout();
        bobsPhone.disconnect();
        backend.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void whenBobsNodeIsLostOnlyAlicesOwnTextGoesOverMqttWithItsGuid() throws Exception {
        String json = new JSONObject().put("t", 0).put("u", "guid-bob-1").put("i", "1").put("m", "hello from Bob").put("n", "bob")
                .put("f", bob.userId).put("b", false).put("w", System.currentTimeMillis() / 1000).toString();
        // Bob's node sends first, so alice's app stores the message and lists a chat with bob that
        // the test opens from the first row.
        bobsNode.messenger.sendJottMessage(json, "guid-bob-1", alice.userId);
        bobsNode.messenger.disconnectNode();
        // alice's delivered receipt for it now goes over the mesh towards a node that is gone
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.chat_listview);
        assertTrue(TestSession.await(() -> MessageManager.getInstance().getMessageByGuid("guid-bob-1") != null));
        // The first row must be bound, with its title view, before it can be clicked.
        assertTrue(TestSession.await(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_title) != null));

        // Opening the row, typing and tapping send follow the path a user takes; each idle runs
        // the UI work they post.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.get().findViewById(R.id.et_msg_box)).setText("are you there?");
        screen.get().findViewById(R.id.text_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // both go unacknowledged; 15 s later the text falls back to MQTT
        assertTrue(TestSession.waitUntil(() -> !bobReceives.isEmpty()));
        assertEquals("are you there?", bobReceives.get(0).getString("m"));
        // A matching guid shows that the published message is the stored one and not a new copy.
        assertEquals(text("are you there?").messageGuid, bobReceives.get(0).getString("u"));

        // One more second gives any further fallback, such as bob's text sent again as alice's,
        // time to arrive before the count is checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob's text is not sent again as alice's", 1, bobReceives.size());
    }

    /** The one message in alice's database with this text. */
    private static Message text(String text) {
        // Scans all of alice's messages; the assertion fails if the text is missing or stored more
        // than once.
        List<Message> found = new ArrayList<>();
        for (Message m : MessageManager.getInstance().getMessages()) {
            if (text.equals(m.text)) {
                found.add(m);
            }
        }
        assertEquals(1, found.size());
        return found.get(0);
    }
}
