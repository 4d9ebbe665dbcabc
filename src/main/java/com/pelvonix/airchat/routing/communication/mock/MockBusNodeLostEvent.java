/*
 * Bus event telling the communicator registered for mDestination that mNodeLost is no longer a
 * neighbour.
 */
package com.pelvonix.airchat.routing.communication.mock;

import com.pelvonix.airchat.routing.model.Node;

public class MockBusNodeLostEvent {
    public Node mDestination;
    public Node mNodeLost;

    public MockBusNodeLostEvent(Node destination, Node nodeLost) {
        this.mDestination = destination;
        this.mNodeLost = nodeLost;
    }
}
