/*
 * Hides the transport behind AbstractCommunicationInterface by owning one BleCommunicationManager
 * and forwarding start, stop, receiver registration and mode queries to it. Sends are routed by
 * the target node's type, and only BLE nodes are passed on to the BLE manager. The constructor's
 * id, name and service UUID go straight into that BLE manager.
 */
package com.pelvonix.airchat;

import android.content.Context;
import android.util.Log;

import com.pelvonix.airchat.ble.BleCommunicationManager;
import com.pelvonix.airchat.routing.communication.AbstractCommunicationInterface;
import com.pelvonix.airchat.routing.communication.AirChatCommunicationEvent;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;

/**
 * CommunicationManager is a facade that creates specific communication manager and works with them.
 * This class will represent just abstract interface for any future changes in ways of communications.
 */

public class CommunicationManager implements AbstractCommunicationInterface {

    public static final String MESSAGE = "90F9C397-B3AA-46E8-8A6D-905D0C2172B9";
    public static final String USER_ID = "55D34BCD-8910-4F95-A504-58B92F650025";
    public static final String USER_NAME = "44102180-A22F-4A0A-99E5-D09091A1619A";
    private BleCommunicationManager mBleManager;
    private AirChatCommunicationEvent mListener;

    public CommunicationManager(Context context, String mLocalNodeId, String mLocalNodeName, String BLE_SERVICE_UUID) {
        Log.e("M87CommunicationManager", "CommunicationManager:constructor");
        // The BLE manager is created in the constructor, so every later forwarding call can use it
        // without a null check.
        mBleManager = new BleCommunicationManager(context, mLocalNodeId, mLocalNodeName, BLE_SERVICE_UUID);
    }

    public void startAirChat() {
        Log.e("M87CommunicationManager", "CommunicationManager:startAirChat");
        mBleManager.startAirChat();
    }

    public void stopAirChat() {
        Log.e("M87CommunicationManager", "CommunicationManager:stopAirChat");
        mBleManager.stopAirChat();
    }

    @Override
    public boolean sendMessage(AirChatMessage airChatMessage, Node sendTo) {

        Log.e("M87CommunicationManager", "CommunicationManager:sendMessage");
        // The route is picked on each call from the node's type, and only BLE nodes reach the BLE
        // manager, whose result is returned as is.
        if (sendTo.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
            //TODO: not implemented yet.
        } else if (sendTo.getNodeType() == Node.NODE_TYPE.BLE) {
            return mBleManager.sendMessage(airChatMessage, sendTo);
        }
        // Nodes of any type other than BLE end up here, so callers get false when no transport
        // took the message.
        return false;
    }

    @Override
    public void registerReceiver(AirChatCommunicationEvent mListener) {

        Log.e("M87CommunicationManager", "CommunicationManager:registerReceiver");
        // The listener goes to the BLE manager, which calls it for found and lost users, received
        // messages and failed sends.
        mBleManager.registerReceiver(mListener);
    }

    public void unregisterReceiver() {

        Log.e("M87CommunicationManager", "CommunicationManager:unregisterReceiver");
        // After this the BLE manager holds no listener, so its later events are no longer passed
        // up.
        mBleManager.unregisterReceiver();
    }

    @Override
    public MultipleDevicesManager.AirChatMode getAirChatMode() {
        return mBleManager.getAirChatMode();
    }
}
