package com.pelvonix.airchat.routing.communication.mock;

import com.pelvonix.airchat.routing.model.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Links the mock communicators of one process: carries each message as JSON to the node it is
 * sent to and tells a node when a neighbour is found or lost. Events are delivered in order on
 * one bus thread, which ends when the last node leaves the bus.
 */
public class MockEventBus {
    private static final Map<String, MockCommunicationInterface> sNodes = new ConcurrentHashMap<>();
    private static ExecutorService sExecutor;

    /**
     * Keyed by node id, so registering a second communicator under the same id replaces the first.
     */
    static void register(Node node, MockCommunicationInterface communicator) {
        sNodes.put(node.getNodeId(), communicator);
    }

    static synchronized void unregister(Node node, MockCommunicationInterface communicator) {
        // Removes the entry only if this communicator still owns the id, so a stale instance
        // cannot evict its replacement.
        sNodes.remove(node.getNodeId(), communicator);
        if (sNodes.isEmpty() && sExecutor != null) {
            sExecutor.shutdown();
            sExecutor = null;
        }
    }

    public static boolean post(MockBusMessage message) {
        return deliver(message.mNode, message);
    }

    public static boolean post(MockBusNodeFoundEvent event) {
        return deliver(event.mDestination, event);
    }

    public static boolean post(MockBusNodeLostEvent event) {
        return deliver(event.mDestination, event);
    }

    /**
     * Synchronized with unregister so the executor cannot be shut down between the membership
     * check and execute.
     */
    private static synchronized boolean deliver(final Node destination, final Object event) {
        if (!sNodes.containsKey(destination.getNodeId())) {
            return false;
        }
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Looked up again when the task runs, so a node that left after the post receives
                // nothing.
                MockCommunicationInterface communicator = sNodes.get(destination.getNodeId());
                if (communicator != null) {
                    communicator.onEvent(event);
                }
            }
        });
        return true;
    }
}
