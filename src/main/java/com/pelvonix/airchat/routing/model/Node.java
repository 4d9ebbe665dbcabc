/*
 * Identifies a chat user by node id, username and device address, and records how the user is
 * reached. The three-argument constructor derives the type from the address, while the shorter
 * constructors mark the node LOCAL. equals compares on a single field chosen by which fields are
 * set, which is why hashCode returns a constant.
 */
package com.pelvonix.airchat.routing.model;

import com.pelvonix.android.jottmessenger.util.TextUtil;

public class Node {
    private String mNodeId;
    private String mUserName;
    private String mDeviceAddress;

    private NODE_TYPE mNodeType;

    public NODE_TYPE getNodeType() {
        return mNodeType;
    }

    public String getNodeId() {
        return mNodeId;
    }

    public void setNodeId(String nodeId) {
        mNodeId = nodeId;
    }

    public String getUsername() {
        return mUserName;
    }

    public void setUsername(String username) {
        mUserName = username;
    }

    public String getDevice() {
        return mDeviceAddress;
    }

    public void setDevice(String device) {
        mDeviceAddress = device;
    }

    public Node(String id, String name, String device) {
        mNodeId = id;
        mUserName = name;
        mDeviceAddress = device;
        // The type is WIFI_DIRECT only when the id and the address are both non-empty and the
        // address contains the id. For example, id "n7" with address "x-n7" gives WIFI_DIRECT,
        // while address "x-n8" or a null address gives BLE.
        if (TextUtil.isEmptyOrNull(mDeviceAddress) || TextUtil.isEmptyOrNull(mNodeId)
                || !mDeviceAddress.contains(mNodeId))
            mNodeType = NODE_TYPE.BLE;
        else
            mNodeType = NODE_TYPE.WIFI_DIRECT;
    }

    public Node(String id) {
        mNodeId = id;
        mNodeType = NODE_TYPE.LOCAL;
    }

    public Node(String id, String name) {
        mNodeId = id;
        mUserName = name;
        mNodeType = NODE_TYPE.LOCAL;
    }

    /**
     * Nodes built with the one- or two-argument constructors fail this check until their missing
     * fields are set.
     */
    public boolean isFullyFormedNode() {
        return (mNodeId != null && mUserName != null && mDeviceAddress != null);
    }

    @Override
    public String toString() {
        String s = "Node Id: " + mNodeId + "\n";
        String us = "Node username: " + mUserName + "\n";
        String as = "Node Address: " + mDeviceAddress;
        return s + us + as;
    }

    @Override
    public boolean equals(Object o) {
        Node m = (Node) o;
        // The first non-null field of this node decides the comparison, in the order address, id,
        // username. So nodes with the same id but different addresses are unequal, and a node with
        // all three fields null equals nothing.
        return mDeviceAddress != null ? (mDeviceAddress.equals(m.getDevice()))
                :
                mNodeId != null ? mNodeId.equals(m.getNodeId())
                        :
                        mUserName != null ? mUserName.equals(m.getUsername()) : false;
    }

    @Override
    public int hashCode() {
        // equals() may compare by address, id or username depending on which is set,
        // so a shared value is the only hash that stays consistent with it.
        return 0;
    }

    /**
     * Defines whether a user node is part of the local device, connected to it through BLE or
     * through WIFI P2P.
     */
    public enum NODE_TYPE {
        BLE,
        WIFI_DIRECT,
        LOCAL;
    }
}
