/*
 * Reports either a node's connection change or received user data, chosen by an int type code.
 * Each constructor fills only the fields its kind uses.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

import com.pelvonix.airchat.routing.model.UserData;

public class AirChatEvent {

    private int type;
    private String nodeId;
    private String nodeName;
    private UserData data;

    public AirChatEvent(int type, String nodeId, String nodeName){
        this.type = type;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    /**
     * With no separate name given, the node id doubles as the name.
     */
    public AirChatEvent(int type, String nodeId){
        this.type = type;
        this.nodeId = nodeId;
        this.nodeName = nodeId;
    }

    /**
     * Leaves nodeId and nodeName null and fixes type to USER_DATA_RECEIVED.
     */
    public AirChatEvent(UserData data){
        this.type = USER_DATA_RECEIVED;
        this.data = data;
    }

    public static final int NODE_CONNECTED = 0;
    public static final int NODE_DISCONNECTED = 1;
    public static final int USER_DATA_RECEIVED = 2;
    public int getType() {
        return type;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public UserData getUserData() {
        return data;
    }

    @Override
    public String toString() {
        return "[AIRCHAT EVENT][type - " +
                    type + "]";
    }

}
