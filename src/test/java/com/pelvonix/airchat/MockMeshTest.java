/*
 * Robolectric tests of AirChat routing over the mock transport, using two or three MeshNodes. Each
 * test links the nodes, waits for route costs to settle, sends a message and checks delivery, ack
 * or timeout. Teardown stops every node made through node() and fails if a thread started during
 * the test is still alive after 3 s.
 */
package com.pelvonix.airchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonix.airchat.routing.AirChatMessageProcessor;
import com.pelvonix.airchat.routing.Constants;
import com.pelvonix.airchat.routing.communication.mock.MockBusMessage;
import com.pelvonix.airchat.routing.communication.mock.MockEventBus;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;
import com.pelvonix.airchat.routing.model.message.MessageFactory;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MockMeshTest {
    private final List<MeshNode> nodes = new ArrayList<>();
    private Set<Thread> threadsBefore;

    @Before
    public void setUp() {
        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.MOCK;
        // Snapshot of live threads, so that teardown can tell which ones the test started.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    @After
    public void stopMeshAndCheckItsThreadsEnd() throws Exception {
        for (MeshNode node : nodes) {
            node.messenger.stopAirChat();
        }
        // Restored because the transport choice is a static field shared with other test classes.
        Constants.COMMUNICATOR_TYPE = AirChatMessageProcessor.CommunicatorType.BLE;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread)) {
                // Gives each new thread up to 3 s to end after the nodes stop.
                thread.join(3000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    private MeshNode node(String id) {
        MeshNode node = new MeshNode(id);
        nodes.add(node);
        return node;
    }

    /** Links a - b - c, has b send its routing table at once and waits until a and c know each other through b. */
    private void line(final MeshNode a, final MeshNode b, final MeshNode c) throws Exception {
        // b is the hub, so a and c are linked to b only.
        MeshNode.link(b.messenger.getLocalNode(), a.messenger.getLocalNode(), c.messenger.getLocalNode());
        assertTrue(MeshNode.await(() -> b.messenger.getAllConnectedNodes().containsAll(Arrays.asList("A", "C")), 5000));
        // Pushed at once so the test need not wait for a routing update; a and c then reach each
        // other at cost 2.
        b.messenger.sendRoutingTableToAllNeighbors();
        assertTrue("routes through B", MeshNode.await(() -> a.messenger.getBestCostForNode("C") == 2
                && c.messenger.getBestCostForNode("A") == 2, 5000));
    }

    @Test
    public void directNeighbourGetsMessageInOneHop() throws Exception {
        final MeshNode a = node("A");
        final MeshNode b = node("B");
        MeshNode.link(a.messenger.getLocalNode(), b.messenger.getLocalNode());
        assertTrue(MeshNode.await(() -> a.messenger.getBestCostForNode("B") == 1, 5000));

        a.messenger.sendJottMessage("{\"t\":0,\"u\":\"guid-1\",\"m\":\"hi B\"}", "guid-1", "B");

        assertTrue(MeshNode.await(() -> b.received.size() == 1, 5000));
        // The recorded entry is origin A, a colon, then the JSON unchanged.
        assertEquals("A:{\"t\":0,\"u\":\"guid-1\",\"m\":\"hi B\"}", b.received.get(0));
    }

    @Test
    public void messageToCGoesThroughBArrivesOnceAndIsAcked() throws Exception {
        final MeshNode a = node("A");
        final MeshNode b = node("B");
        final MeshNode c = node("C");
        MeshNode.link(b.messenger.getLocalNode(), a.messenger.getLocalNode());
        assertTrue(MeshNode.await(() -> b.messenger.getBestCostForNode("A") == 1, 5000));
        Thread.sleep(5500); // a node sends its routing table on a change at most once every 5 s
        // C joins only after that wait, so B's changed table can be sent again and A learns C.
        MeshNode.link(b.messenger.getLocalNode(), c.messenger.getLocalNode());
        assertTrue("routing tables exchanged", MeshNode.await(() -> a.messenger.getBestCostForNode("C") == 2
                && c.messenger.getBestCostForNode("A") == 2, 5000));

        a.messenger.sendJottMessage("{\"t\":0,\"u\":\"guid-2\",\"m\":\"hi C\"}", "guid-2", "C");

        assertTrue("ack", MeshNode.await(() -> a.acked.contains("guid-2"), 5000));
        Thread.sleep(500);
        assertEquals(1, c.received.size());
        assertTrue(c.received.get(0).startsWith("A:"));
        // B only relays, so a message passing through it is not reported as received there.
        assertEquals(0, b.received.size());
        assertEquals(0, a.timedOut.size());
    }

    @Test
    public void anAckThatComesBackBeforeTheSendReturnsCountsAsDelivered() throws Exception {
        final MeshNode a = node("A");
        final MeshNode b = node("B");
        final MeshNode c = node("C");
        line(a, b, c);
        Thread sender = new Thread(() -> a.messenger.sendJottMessage("{\"t\":0,\"u\":\"guid-4\",\"m\":\"hi C\"}", "guid-4", "C"));
        synchronized (MockEventBus.class) { // holds A's send inside the transport
            sender.start();
            // BLOCKED means the sender is waiting for the lock, so its send has started but not
            // returned.
            assertTrue(MeshNode.await(() -> sender.getState() == Thread.State.BLOCKED, 5000));
            // C's ack arrives at A before A's send returns; A's message is one of the last made (routing updates aside)
            long last = MessageFactory.generateReceivedMessage(0).getMessageId() - 1;
            // Acks for the five newest ids, for example 115 to 119, are addressed from C to A and
            // posted on the bus with A's and B's nodes.
            for (long id = last - 4; id <= last; id++) {
                AirChatMessage ack = MessageFactory.generateReceivedMessage(id);
                ack.setOriginNode("C");
                ack.setDestinationNode("A");
                MockEventBus.post(new MockBusMessage(new Gson().toJson(ack), a.messenger.getLocalNode(), b.messenger.getLocalNode()));
            }
            // The ack must be counted while the send is still held, before sendJottMessage
            // returns.
            assertTrue("ack", MeshNode.await(() -> a.acked.contains("guid-4"), 5000));
        }
        // Joined after the lock is released, so the held send finishes before teardown.
        sender.join();
    }

    @Test
    public void lostDestinationGivesFailureNotice() throws Exception {
        final MeshNode a = node("A");
        final MeshNode b = node("B");
        final MeshNode c = node("C");
        line(a, b, c);
        // C leaves after the routes are set up, so A sends towards a node that can no longer
        // answer.
        c.messenger.disconnectNode();

        a.messenger.sendJottMessage("{\"t\":0,\"u\":\"guid-3\",\"m\":\"hi C\"}", "guid-3", "C");

        // Up to 20 s for the timeout to be reported, with no ack and no delivery allowed.
        assertTrue("timeout", MeshNode.await(() -> a.timedOut.contains("guid-3"), 20000));
        assertEquals(0, a.acked.size());
        assertEquals(0, c.received.size());
    }
}
