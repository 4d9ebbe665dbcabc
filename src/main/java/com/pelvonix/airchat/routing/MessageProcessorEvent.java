/*
 * Callbacks the message processor uses to pass received messages, found and lost neighbors, and
 * unsent message ids up to the messenger layer.
 */
package com.pelvonix.airchat.routing;

import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;

import java.util.List;

public interface MessageProcessorEvent {
    void processMessageByType(AirChatMessage airChatMessage, Node messageSender);
    void addNodeToRoutingTable(Node nodeToAdd);
    void removeNodeFromRoutingTable(Node neighborNode);
    void handleMessagesNotSent(List<String> messagesNotSent);
}
