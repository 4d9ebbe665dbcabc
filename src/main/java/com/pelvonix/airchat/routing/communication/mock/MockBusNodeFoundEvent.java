/*
 * Bus event telling the communicator registered for mDestination that mNodeFound has appeared as a
 * neighbour.
 */
package com.pelvonix.airchat.routing.communication.mock;

import com.pelvonix.airchat.routing.model.Node;

public class MockBusNodeFoundEvent {
    public Node mDestination;
    public Node mNodeFound;

    public MockBusNodeFoundEvent(Node destination, Node nodeFound) {
        this.mDestination = destination;
        this.mNodeFound = nodeFound;
    }
}
