package com.pelvonix.airchat;

import com.pelvonix.airchat.routing.model.UserData;

import java.util.List;

/**
 * This interface represents events that are risen by network protocol.
 */
public interface AirChatMessengerEvent {

    /** Sent when any node from network is connected. Or we connected to another node. */
    void nodeConnected(String nodeId);

    /** Sent when any node from network disconnects. Or we connected to another node. */
    void nodeDisconnected(String nodeId);

    /** Nodes that are next to us: have 1 cost, are being connected or disconnected. */
    void neighborConnected(String nodeId);

    /**
     * Counterpart of neighborConnected, raised when a node at cost 1 is no longer directly
     * connected.
     */
    void neighborDisconnected(String nodeId);

    /** Message is received. Should be sent when full connection is established to user. */
    void messageReceived(String message);

    /** Sent when message is received, but cannot be delivered. */
    void messageTimeout(String messageId);

    /** Sent when messages could not be sent. */
    void messagesNotSent(List<String> messageIds);

    /** Sent when any node changes other node cost. Can indicate that some path is starts to work
     * or stops to work.
     * */
    void nodeBestCostChanged(String nodeId, int cost);

    /** Sent when message is handled successfully and delivered to destination node. */
    void jottMessageReceived(String messageId, String conversationId);

    /** This function can be called in any node, if we can provide him extra data, he should return
     * true. */
    boolean canProvideUserData(String userId);

    /** This function should provide user data based on nodeID. */
    UserData getUserData(String nodeId);

    /** This function should save user data. */
    void setUserData(UserData data);
}
