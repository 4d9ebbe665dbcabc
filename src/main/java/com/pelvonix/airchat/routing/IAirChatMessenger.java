package com.pelvonix.airchat.routing;

import com.pelvonix.airchat.AirChatMessengerEvent;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;

import java.util.Set;

/**
 * Operations offered for messaging and for starting and stopping AirChat. Events come back through
 * the registered AirChatMessengerEvent.
 */
public interface IAirChatMessenger {
    void registerAirChatMessengerEventCallback(AirChatMessengerEvent airChatMessengerEvent);

    void unregisterAirChatMessengerEventCallback();

    void sendTextMessage(String recipientId, String messageString);

    /**
     * The Jott id comes from the caller rather than being generated.
     */
    void sendJottMessage(String recipientId, String messageEncrypted, String jottMessageID);

    int getBestCostForNode(String receiverId);

    Set<String> getAllConnectedNodes();

    void requestUserInfo(String receiverId);

    /**
     * Method to determine the current mode of operation of AirChat
     *
     * @return AirChatMode the current mode of operation
     */
    MultipleDevicesManager.AirChatMode getAirChatMode();

    void startAirChat();

    void stopAirChat();

    /**
     * Enables/Disables Low Power mode based on parameter passed in
     *
     * @param isLowPowerMode Set to true to enable low power mode for low battery scenarios
     */
    void setLowPowerMode(boolean isLowPowerMode);
}
