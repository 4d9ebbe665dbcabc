/*
 * Bus payload holding an AirChatMessage already serialized to JSON, the node it is addressed to
 * and the node that sent it.
 */
package com.pelvonix.airchat.routing.communication.mock;

import com.pelvonix.airchat.routing.model.Node;

public class MockBusMessage {
    public String mMessage;
    public Node   mNode;
    public Node   mOriginNode;

    public MockBusMessage(String message, Node destination, Node originNode) {
        this.mMessage = message;
        this.mNode = destination;
        this.mOriginNode = originNode;
    }
}
