package com.pelvonix.airchat.routing.communication.mock;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.pelvonix.airchat.routing.communication.AbstractCommunicationInterface;
import com.pelvonix.airchat.routing.communication.AirChatCommunicationEvent;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;

public class MockCommunicationInterface implements
        AbstractCommunicationInterface {
    private static final String                    TAG = MockCommunicationInterface.class
            .getSimpleName();
    private              AirChatCommunicationEvent mReceiver;
    private              Gson                      mGson;
    private              Node                      mLocalNode;
    private              boolean                   mIsRegistered;

    public MockCommunicationInterface(Node localNode) {
        mLocalNode = localNode;
        mGson = new Gson();
        mIsRegistered = true;
    }

    @Override
    public void startAirChat() {

    }

    @Override
    public void stopAirChat() {

    }

    @Override
    public boolean sendMessage(AirChatMessage airChatMessage, Node destination) {
        return false;
    }

    @Override
    public void registerReceiver(AirChatCommunicationEvent receiverToRegister) {
        mReceiver = receiverToRegister;

    }

    @Override
    public void unregisterReceiver() {
        mReceiver = null;
    }

    @Override
    public MultipleDevicesManager.AirChatMode getAirChatMode() {
        return null;
    }

    @VisibleForTesting
    public void unregisterFromBus() {
        if (mIsRegistered) {
            mIsRegistered = false;
        }
    }

}
