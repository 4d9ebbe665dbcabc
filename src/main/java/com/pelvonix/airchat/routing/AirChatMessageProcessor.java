package com.pelvonix.airchat.routing;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.pelvonix.airchat.CommunicationManager;
import com.pelvonix.airchat.ble.BleCommunicationManager;
import com.pelvonix.airchat.routing.communication.AbstractCommunicationInterface;
import com.pelvonix.airchat.routing.communication.AirChatCommunicationEvent;
import com.pelvonix.airchat.routing.communication.mock.MockCommunicationInterface;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.UserData;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;
import com.pelvonix.airchat.routing.model.message.MessageFactory;
import com.pelvonix.airchat.util.AirChatLogger;
import com.pelvonix.airchat.wifi.M87CommunicationManager;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds routing messages, hands them to the chosen communicator, and relays communicator events
 * to the MessageProcessorEvent callback.
 */
public class AirChatMessageProcessor implements AirChatCommunicationEvent {

    private final String TAG = AirChatMessageProcessor.class.getSimpleName();

    public static enum CommunicatorType {
        BLE, WIFI_DIRECT, BLE_WIFI, MOCK
    }

    private MessageProcessorEvent mMessenger;
    private Gson mGson;
    private AbstractCommunicationInterface mCommunicator;

    /**
     * Constructor
     *
     * @param context       the context
     * @param messenger     A callback to interact with the AirChatMessenger
     * @param localNode     The node representation of the local device
     * @param gson          An instance of gson
     * @param appIdentifier The service UUID used by the communicator
     */
    public AirChatMessageProcessor(Context context, MessageProcessorEvent messenger, Node localNode,
                                   Gson gson, String appIdentifier) {
        mMessenger = messenger;
        mGson = gson;

        // The type is read only here. Changing Constants.COMMUNICATOR_TYPE later does not affect a
        // processor already built.
        switch (Constants.COMMUNICATOR_TYPE) {
            case BLE_WIFI:
                mCommunicator = new CommunicationManager(context, localNode.getNodeId(), localNode.getUsername(), appIdentifier);
                break;
            case BLE:
                mCommunicator = new BleCommunicationManager(context, localNode.getNodeId(), localNode.getUsername(), appIdentifier);
                break;
            case WIFI_DIRECT:
                // TODO: Add WiFi
                break;
            case MOCK:
            // Any type not listed above also gets the mock communicator.
            default:
                mCommunicator = new MockCommunicationInterface(localNode);
                break;
        }
    }

    /**
     * Method to provide access to a "protected" MockCommunicationInterface method for testing.
     */
    @VisibleForTesting
    public void unregisterMockCommInterfaceFromBus() {
        ((MockCommunicationInterface) mCommunicator).unregisterFromBus();
    }

    /**
     * Method to forward a received message to an indicated nextHopNode.
     *
     * @param nextHopNode
     * @param airChatMessage
     */
    public void forwardMessage(Node nextHopNode, AirChatMessage airChatMessage) {
        mCommunicator.sendMessage(airChatMessage, nextHopNode);
    }

    /**
     * Method to send a textual message
     *
     * @param localNode           Node object of this node
     * @param destinationNodeId   String
     * @param text                String
     * @param nextHopNode         Node object of the next hop
     * @param remainingTTLCostInt int remaining ttl cost of this message
     * @return the created message
     */
    public AirChatMessage sendTextMessage(Node localNode, String destinationNodeId, String text,
                                          Node nextHopNode, int remainingTTLCostInt) {
        // The same UUID goes to the factory and to the message's jott id, so both carry one
        // identifier.
        String jottMessageId = UUID.randomUUID().toString();
        AirChatMessage airChatMessage = MessageFactory.generateTextMessage(text, localNode, jottMessageId);
        airChatMessage.setJottMessageId(jottMessageId);
        airChatMessage.setOriginNode(localNode.getNodeId());
        airChatMessage.setDestinationNode(destinationNodeId);
        airChatMessage.setRemainingCost(remainingTTLCostInt);
        // Accrued cost starts at 0 on messages created here; the remaining cost is the caller's
        // budget for the route.
        airChatMessage.setAccruedCost(0);
        mCommunicator.sendMessage(airChatMessage, nextHopNode);

        return airChatMessage;
    }

    /**
     * Method to create a Jott message; the caller registers it and then sends it with forwardMessage
     *
     * @param localNode           Node object of this node
     * @param destinationNodeId   String
     * @param messageJson         String json of the message
     * @param jottMessageId       String unique id for this message
     * @param remainingTTLCostInt int remaining ttl cost of this message
     * @return the created message
     */
    public AirChatMessage createJottMessage(Node localNode, String destinationNodeId, String messageJson,
                                            String jottMessageId, int remainingTTLCostInt) {
        // Unlike the other builders, this does not send. The caller registers the message first,
        // then sends it through forwardMessage.
        AirChatMessage airChatMessage = MessageFactory.generateJottMessage(messageJson);
        airChatMessage.setJottMessageId(jottMessageId);
        airChatMessage.setOriginNode(localNode.getNodeId());
        airChatMessage.setDestinationNode(destinationNodeId);
        airChatMessage.setRemainingCost(remainingTTLCostInt);
        airChatMessage.setAccruedCost(0);

        return airChatMessage;
    }

    /**
     * Method to send a user information request in order to receive user
     * public information from a remote user.
     *
     * @param localNode           Node object of this node
     * @param destinationNodeId   String
     * @param nextHopNode         Node object of the next hop
     * @param remainingTTLCostInt int remaining ttl cost of this message
     * @return the created message
     */
    public AirChatMessage sendUserInfoRequest(Node localNode, String destinationNodeId, Node nextHopNode, int remainingTTLCostInt) {
        // No jott id is set for user info requests, unlike text and Jott messages.
        AirChatMessage airChatMessage = MessageFactory.generateUserInfoRequestMessage();
        airChatMessage.setOriginNode(localNode.getNodeId());
        airChatMessage.setDestinationNode(destinationNodeId);
        airChatMessage.setRemainingCost(remainingTTLCostInt);
        airChatMessage.setAccruedCost(0);

        mCommunicator.sendMessage(airChatMessage, nextHopNode);

        return airChatMessage;
    }

    /**
     * Method to send a user information response to a user who requested information.
     *
     * @param localNode           Node object of this node
     * @param destinationNodeId   String
     * @param nextHopNode         Node object of the next hop
     * @param remainingTTLCostInt int remaining ttl cost of this message
     * @return the created message
     */
    public AirChatMessage sendUserInfoResponse(Node localNode, String destinationNodeId, Node nextHopNode,
                                               int remainingTTLCostInt, UserData localUser, long localTimestamp) {
        AirChatMessage airChatMessage = MessageFactory.generateUserInfoResponseMessage(localUser, localTimestamp);

        airChatMessage.setOriginNode(localNode.getNodeId());
        airChatMessage.setDestinationNode(destinationNodeId);
        airChatMessage.setRemainingCost(remainingTTLCostInt);
        airChatMessage.setAccruedCost(0);

        mCommunicator.sendMessage(airChatMessage, nextHopNode);

        return airChatMessage;
    }

    /**
     * Method to send the routing table information to an indicated nextHopNode.
     *
     * @param localNode
     * @param nextHopNode
     * @param routingTableData
     */
    public void sendRoutingTable(Node localNode, Node nextHopNode, Map routingTableData) {
        AirChatMessage airChatMessage = MessageFactory.generateConnectionsMessage(routingTableData, mGson);

        // The factory may return null, in which case nothing is sent.
        if (airChatMessage != null) {
            // The destination is the next hop itself, so routing tables only go to a direct
            // neighbor. No cost fields are set.
            airChatMessage.setDestinationNode(nextHopNode.getNodeId());
            airChatMessage.setOriginNode(localNode.getNodeId());

            mCommunicator.sendMessage(airChatMessage, nextHopNode);
        }
    }

    /**
     * Method to send a received message to an indicated nextHopNode.
     *
     * @param nextHopNode
     * @param jottMessageId
     * @param nodeToReceiveMessage
     * @param originNodeId
     */
    public void sendMessageReceived(Node nextHopNode, long jottMessageId, String nodeToReceiveMessage, String originNodeId) {
        AirChatMessage airChatMessage = MessageFactory.generateReceivedMessage(jottMessageId);
        airChatMessage.setDestinationNode(nodeToReceiveMessage);
        // The origin is the passed id, not the local node, so the acknowledgment keeps the
        // original message's origin.
        airChatMessage.setOriginNode(originNodeId);
        mCommunicator.sendMessage(airChatMessage, nextHopNode);
    }

    /**
     * Sends a message to the source. Created from another device to tell a sending device that their
     * message could not be delivered.
     *
     * @param nodeToReceiveFailure
     * @param originNode
     * @param originalSender
     * @param messageId
     */
    public void sendMessageFailed(Node nodeToReceiveFailure, String originNode, String originalSender, long messageId) {

        AirChatMessage airChatMessage = MessageFactory.generateFailedMessage(originNode, originalSender, messageId);

        // Destination and origin are set by the factory. The message goes straight to
        // nodeToReceiveFailure with no separate next hop.
        mCommunicator.sendMessage(airChatMessage, nodeToReceiveFailure);
    }

    // Communication Manager event listener methods defined below
    @Override
    public void receiveMessage(AirChatMessage airChatMessage, Node receivedFromNeighbor) {
        // Every received message is handed to the messenger unchanged, together with the neighbor
        // it arrived from.
        mMessenger.processMessageByType(airChatMessage, receivedFromNeighbor);
    }

    @Override
    public void messagesNotSent(List<String> messagesNotSent) {
        mMessenger.handleMessagesNotSent(messagesNotSent);
    }

    @Override
    public void foundUser(Node node) {
        AirChatLogger.d(TAG, "Found node: " + node);
        mMessenger.addNodeToRoutingTable(node);
    }

    @Override
    public void lostUser(Node node) {
        AirChatLogger.d(TAG, "Lost node: " + node);
        mMessenger.removeNodeFromRoutingTable(node);
    }

    public void startAirChat() {
        AirChatLogger.d(TAG, "startAirChat");
        // The receiver is registered before starting, so events raised while the communicator
        // starts reach this processor.
        mCommunicator.registerReceiver(this);
        mCommunicator.startAirChat();
    }

    public MultipleDevicesManager.AirChatMode getAirChatMode() {
        return mCommunicator.getAirChatMode();
    }

    public void stopAirChat() {
        // Stopping comes before unregistering, so events raised during shutdown are still
        // delivered.
        mCommunicator.stopAirChat();
        mCommunicator.unregisterReceiver();
    }

    /**
     * Enables/Disables Low Power mode based on parameter passed in
     *
     * @param isLowPowerMode Set to true to enable low power mode for low battery scenarios
     */
    public void setLowPowerMode(boolean isLowPowerMode) {
        if(mCommunicator instanceof BleCommunicationManager ||
            mCommunicator instanceof M87CommunicationManager){
            // Only the BLE communicator applies low power mode; every other communicator ignores
            // the call.
            if(mCommunicator instanceof BleCommunicationManager) {
                ((BleCommunicationManager) mCommunicator).setLowPowerMode(isLowPowerMode);
            }
        }
    }
}
