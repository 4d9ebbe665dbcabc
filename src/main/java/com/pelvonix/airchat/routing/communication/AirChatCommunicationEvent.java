/*
 * Callbacks a transport invokes on its receiver when a user appears or disappears, a message
 * arrives, or messages were dropped.
 */
package com.pelvonix.airchat.routing.communication;

import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;

import java.util.List;

public interface AirChatCommunicationEvent {
    void foundUser(Node displayNode);

    void receiveMessage(AirChatMessage routingMessage, Node destination);

    void messagesNotSent(List<String> droppedMessages);

    void lostUser(Node displayNode);
}
