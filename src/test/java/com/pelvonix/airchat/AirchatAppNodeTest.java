/*
 * Robolectric test that runs the app's AirchatService on the mock mesh transport beside one test
 * MeshNode and checks delivery in both directions. Setup saves a user, enables the shadow
 * Bluetooth adapter, creates the service and links the app's node to the peer, then waits until
 * the app sees the peer. Teardown destroys the service, stops the peer and puts the BLE transport
 * back.
 */
package com.pelvonix.airchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelvonix.airchat.routing.AirChatMessageProcessor;
import com.pelvonix.airchat.routing.Constants;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.android.jottmessenger.airchat.AirchatService;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/** The app's own mesh node, started through AirchatService as the app starts it, next to a peer node. */
@RunWith(RobolectricTestRunner.class)
public class AirchatAppNodeTest {
    private static final String ME = "100000000001";
    private static final String BOB = "200000000002";

    private ServiceController<AirchatService> service;
    private MeshNode bob;

    @Before
    public void startAppNodeNextToBob() throws Exception {
        // Set before the service is created, since the transport choice is read from this static
        // field; teardown restores BLE because later tests share it.
        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.MOCK;
        User me = new User();
        me.userId = ME;
        me.name = "Me Tester";
        UserPrefs.getInstance().saveUser(me);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(AirchatService.class).create();
        bob = new MeshNode(BOB);
        // The app's node is named by a new Node carrying the saved user id, because its messenger
        // sits inside the service.
        MeshNode.link(new Node(ME), bob.messenger.getLocalNode());
        assertTrue(await(() -> AirchatUtil.getAllConnectedNodes().contains(BOB)));
    }

    @After
    public void stop() {
        service.destroy();
        bob.messenger.stopAirChat();
        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.BLE;
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, and runs queued main-looper
        // work on each pass so that work posted to the main thread can complete; the result is the
        // condition checked once more.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.call();
    }

    @Test
    public void chatMessageFromNodeIsStoredInTheirChat() throws Exception {
        // Compact JSON with one-letter keys, where w is the current time in seconds.
        String json = "{\"t\":0,\"u\":\"guid-bob-1\",\"i\":\"1\",\"m\":\"hello from Bob\",\"n\":\"Bob\",\"f\":\"" + BOB
                + "\",\"b\":false,\"w\":" + System.currentTimeMillis() / 1000 + "}";

        bob.messenger.sendJottMessage(json, "guid-bob-1", ME);

        assertTrue(await(() -> MessageManager.getInstance().getMessageByGuid("guid-bob-1") != null));
        Message message = MessageManager.getInstance().getMessageByGuid("guid-bob-1");
        Chat chat = ChatManager.getInstance().getChatById(BOB);
        assertEquals("hello from Bob", message.text);
        // The stored message must belong to the chat found under the sender's id.
        assertEquals(chat.id, message.messageChatId);
    }

    @Test
    public void messageSentWithAirchatUtilArrivesAtNode() throws Exception {
        assertNotNull(AirchatUtil.sendChatMessage(BOB, MQTTUtil.getChatTopicString(BOB), "hi Bob", 0, "token", null, false));

        assertTrue(await(() -> !bob.received.isEmpty()));
        // MeshNode records the origin id, a colon, then the JSON, so this prefix shows that the
        // app's node sent it.
        assertTrue(bob.received.get(0).startsWith(ME + ":"));
        assertTrue(bob.received.get(0).contains("hi Bob"));
    }
}
