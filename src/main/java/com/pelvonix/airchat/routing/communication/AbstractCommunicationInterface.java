/*
 * Contract for a transport that carries AirChat messages to nodes and reports found and lost
 * users, received messages and unsent messages to a registered receiver.
 */
package com.pelvonix.airchat.routing.communication;

import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;

/**
 * Airchat Communication Interface for sending and receiving AirChat messages
 */
public interface AbstractCommunicationInterface {
    void startAirChat();

    boolean sendMessage(AirChatMessage airChatMessage, Node destination);

    void registerReceiver(AirChatCommunicationEvent receiverToRegister);

    void unregisterReceiver();

    MultipleDevicesManager.AirChatMode getAirChatMode();

    void stopAirChat();
}
