/*
 * Connects one local node to the in-process MockEventBus in place of a radio transport. Outgoing
 * messages are turned into JSON and posted under the destination's node id. The bus thread calls
 * onEvent, which decodes them and passes messages and found or lost notices to the registered
 * receiver. mIsRegistered tracks bus membership so that start and stop can be repeated safely. The
 * constructor already joins the bus, so startAirChat only has an effect after a stop.
 */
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
        MockEventBus.register(mLocalNode, this);
    }

    @Override
    public void startAirChat() {
        if (!mIsRegistered) {
            mIsRegistered = true;
            MockEventBus.register(mLocalNode, this);
        }
    }

    @Override
    public void stopAirChat() {
        unregisterFromBus();
    }

    @Override
    public boolean sendMessage(AirChatMessage airChatMessage, Node destination) {
        // Returns false when this node is stopped or no communicator is registered on the bus for
        // the destination's id. True only means the event was queued: if the destination has no
        // receiver, the message is silently dropped.
        return mIsRegistered
                && MockEventBus.post(new MockBusMessage(mGson.toJson(airChatMessage), destination, mLocalNode));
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
            MockEventBus.unregister(mLocalNode, this);
        }
    }

    /**
     * Hands a bus event to the receiver; nodes arrive as BLE neighbours, as from the BLE transport.
     */
    void onEvent(Object event) {
        // Reads the field once into a local because this runs on the bus thread, and
        // unregisterReceiver may clear the field between the null check and the call.
        AirChatCommunicationEvent receiver = mReceiver;
        if (receiver == null) {
            return;
        }
        if (event instanceof MockBusMessage) {
            MockBusMessage message = (MockBusMessage) event;
            receiver.receiveMessage(mGson.fromJson(message.mMessage, AirChatMessage.class), asNeighbour(message.mOriginNode));
        } else if (event instanceof MockBusNodeFoundEvent) {
            receiver.foundUser(asNeighbour(((MockBusNodeFoundEvent) event).mNodeFound));
        } else if (event instanceof MockBusNodeLostEvent) {
            receiver.lostUser(asNeighbour(((MockBusNodeLostEvent) event).mNodeLost));
        }
    }

    private static Node asNeighbour(Node node) {
        // Dropping the device address makes the three-argument constructor choose BLE, and makes
        // equals compare these copies by node id.
        return new Node(node.getNodeId(), node.getUsername(), null);
    }
}
