/*
 * Test helper that wraps one AirChatMessenger on the mock event bus and implements its event
 * callback, collecting received messages, acks and timeouts in lists that tests poll. The
 * constructor registers the callback and starts the messenger, so the node is on the mesh as soon
 * as it is built; callers stop it with stopAirChat.
 */
package com.pelvonix.airchat;

import com.pelvonix.airchat.routing.AirChatMessenger;
import com.pelvonix.airchat.routing.communication.mock.MockBusNodeFoundEvent;
import com.pelvonix.airchat.routing.communication.mock.MockEventBus;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.UserData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** A mesh node on the mock transport for tests, recording what its messenger reports. */
public class MeshNode implements AirChatMessengerEvent {
    public final AirChatMessenger messenger;
    /**
     * Each entry is the origin id, a colon, then the message JSON; copy-on-write lists let the
     * messenger append while test threads read.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<String> acked = new CopyOnWriteArrayList<>();
    /**
     * Collects both single-message timeouts and batches reported as not sent.
     */
    final List<String> timedOut = new CopyOnWriteArrayList<>();

    public MeshNode(String id) {
        messenger = new AirChatMessenger(null, id, id + " Tester", "BA5AE747-16DC-4947-A542-010086E4E0D9");
        messenger.registerAirChatMessengerEventCallback(this);
        messenger.startAirChat();
    }

    /** Tells a and each of the others that they are neighbours, a first. */
    public static void link(Node a, Node... others) {
        for (Node other : others) {
            MockEventBus.post(new MockBusNodeFoundEvent(a, other));
        }
        for (Node other : others) {
            MockEventBus.post(new MockBusNodeFoundEvent(other, a));
        }
    }

    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        // Checks every 50 ms until the condition holds or the time runs out; a condition that is
        // already true returns at once without sleeping.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Override public void jottMessageReceived(String msgJson, String originId) { received.add(originId + ":" + msgJson); }
    @Override public void messageReceived(String jottMsgId) { acked.add(jottMsgId); }
    @Override public void messageTimeout(String jottMsgId) { timedOut.add(jottMsgId); }
    @Override public void messagesNotSent(List<String> ids) { timedOut.addAll(ids); }
    @Override public void nodeConnected(String nodeId) { }
    @Override public void nodeDisconnected(String nodeId) { }
    @Override public void neighborConnected(String nodeId) { }
    @Override public void neighborDisconnected(String nodeId) { }
    @Override public void nodeBestCostChanged(String nodeId, int cost) { }
    @Override public boolean canProvideUserData(String userId) { return false; }
    @Override public UserData getUserData(String nodeId) { return null; }
    @Override public void setUserData(UserData data) { }
}
