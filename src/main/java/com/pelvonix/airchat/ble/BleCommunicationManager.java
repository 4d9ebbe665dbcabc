/*
 * Carries AirChat messages over BLE between neighbouring devices, sitting between
 * MultipleDevicesManager callbacks and an AirChatCommunicationEvent listener. Outgoing messages
 * become JSON behind an 8-byte size header and are written to the MESSAGE characteristic. Incoming
 * MESSAGE data is put back together per device and role with BleMessage, then parsed back from
 * JSON. Each link is tracked separately for the central and the peripheral role, because one
 * device can be connected in both. A node is reported to the listener only once its id and name
 * have arrived through the USER_ID and USER_NAME characteristics, and found or lost events fire
 * only when the other role holds no fully formed node for that device.
 */
package com.pelvonix.airchat.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.gson.Gson;
import com.pelvonix.airchat.routing.communication.AbstractCommunicationInterface;
import com.pelvonix.airchat.routing.communication.AirChatCommunicationEvent;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;
import com.pelvonix.airchat.util.AirChatLogger;
import com.pelvonix.bluetooth.events.OperationModeChangeEvent;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;
import com.pelvonix.bluetooth.utils.BleLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BleCommunicationManager is class that is responsible of communications using Bluetooth Low Energy.
 * It takes original message, splits it into chunks and sends. Second node is creating
 * BleMessage to assemble original message from chunks.
 */
public class BleCommunicationManager implements MultipleDevicesManager.IMultipleDevicesCallbacks,
        AbstractCommunicationInterface {

    public static final String TAG = BleCommunicationManager.class.getSimpleName();
    /**
     * The characteristic UUIDs are upper case; onDataWritten upper-cases incoming UUIDs to match
     * them, and onDataAvailable compares them ignoring case.
     */
    public static final String USER_ID = "55D34BCD-8910-4F95-A504-58B92F650025";
    public static final String USER_NAME = "44102180-A22F-4A0A-99E5-D09091A1619A";
    public static final String MESSAGE = "90F9C397-B3AA-46E8-8A6D-905D0C2172B9";
    private BleUtility mBleUtility;
    private String mLocalNodeId;
    private String mLocalNodeName;
    private MultipleDevicesManager mMultipleDevicesManager;
    /**
     * Nodes that are connected to this device, we don't know their names or ids yet.
     */
    private volatile List<Node> mConnectedNodes;
    /**
     * Peripheral-role counterpart of mConnectedNodes; a device connected in both roles has one
     * node in each list.
     */
    private volatile List<Node> mConnectedNodesPeripheral;
    private AirChatCommunicationEvent mListener;
    /**
     * Partly received message per device address for the central role. An entry lives only from an
     * incomplete first chunk until the chunk that completes it, or until a parse failure.
     */
    private Map<String, BleMessage> mCurrentMessages = null;
    /**
     * Peripheral-role counterpart, kept apart so that chunks from the two links to one device
     * never mix.
     */
    private Map<String, BleMessage> mCurrentMessagesPeripheral = null;

    private Gson mGson;

    public BleCommunicationManager(Context mContext, String mLocalNodeId, String
            mLocalNodeName, String BLE_SERVICE_UUID) {
        this.mLocalNodeId = mLocalNodeId;
        this.mLocalNodeName = mLocalNodeName;
        // Copy-on-write lists and concurrent maps let the BLE callbacks and callers reach this
        // state without outside locking.
        mConnectedNodes = new CopyOnWriteArrayList<>();
        mConnectedNodesPeripheral = new CopyOnWriteArrayList<>();
        mListener = null;
        mGson = new Gson();
        mBleUtility = new BleUtility();
        mCurrentMessages = new ConcurrentHashMap<>();
        mCurrentMessagesPeripheral = new ConcurrentHashMap<>();

        this.mMultipleDevicesManager = new MultipleDevicesManager(mContext,
                mBleUtility.encodeUserIdData(this.mLocalNodeId), //TODO MultipleDevices should send string, not byte[]
                this.mLocalNodeName,
                this);


        this.mMultipleDevicesManager.setTargetService(BLE_SERVICE_UUID);
    }

    public void startAirChat() {
        // The callbacks are registered again here because stopAirChat unregisters them, so a stop
        // followed by a start still delivers events.
        mMultipleDevicesManager.registerMultipleDevicesCallbacks(this);
        // Write handshake characteristics send our own id, encoded by BleUtility and then as
        // UTF-8, and our name in the platform default charset to the peer.
        mMultipleDevicesManager.addCharacteristic(USER_ID,
                MultipleDevicesManager.CharacteristicType.WRITE_HANDSHAKE,
                mBleUtility.encodeUserIdData(mLocalNodeId).getBytes(Charset.forName("UTF-8"))
        );
        mMultipleDevicesManager.addCharacteristic(USER_NAME,
                MultipleDevicesManager.CharacteristicType.WRITE_HANDSHAKE,
                this.mLocalNodeName.getBytes()
        );
        // The read handshake characteristics with the same UUIDs are where the peer's id and name
        // arrive; onDataAvailable passes them to setNodeId and setNodeName.
        mMultipleDevicesManager.addCharacteristic(USER_ID,
                MultipleDevicesManager.CharacteristicType.READ_HANDSHAKE);
        mMultipleDevicesManager.addCharacteristic(USER_NAME,
                MultipleDevicesManager.CharacteristicType.READ_HANDSHAKE);
        // Messages travel on a notify handshake characteristic; sendMessage writes to it and
        // onDataAvailable sends incoming data to handleMessageData.
        mMultipleDevicesManager.addCharacteristic(MESSAGE,
                MultipleDevicesManager.CharacteristicType.NOTIFY_HANDSHAKE);
        mMultipleDevicesManager.startManager();

    }

    public void stopAirChat() {
        // Partial messages and node lists are cleared first so a later start begins empty. Any
        // disconnect callback that comes after this finds no node, only logs, and raises no
        // lostUser.
        mCurrentMessages.clear();
        mCurrentMessagesPeripheral.clear();
        mConnectedNodes.clear();
        mConnectedNodesPeripheral.clear();

        mMultipleDevicesManager.stopManager();
        mMultipleDevicesManager.unregisterMultipleDevicesCallbacks();
    }

    @Override
    public boolean sendMessage(AirChatMessage airChatMessage, Node sendTo) {
        AirChatLogger.d(TAG, "AirChatMessage to send: " + airChatMessage.toString());
        // The sizes are byte counts of the UTF-8 encoding, not string lengths, because the
        // receiving BleMessage compares them with the number of bytes it has received.
        String messageToSend = mGson.toJson(airChatMessage);
        byte[] bytes = messageToSend.getBytes(Charset.forName("UTF-8"));
        int messageSize = bytes.length;
        int messageAttachmentSize = 0;
        AirChatLogger.d(TAG, "AirChatMessage to send size: " + messageSize);
        AirChatLogger.d(TAG, "AirChatMessage to send actual byte size: " + bytes.length);

        // Frame layout: a 4-byte little-endian message size, a 4-byte little-endian attachment
        // size (always 0 here), then the JSON bytes, which is what the BleMessage constructor
        // reads. Example: 300 bytes of JSON give a 308-byte array that starts with 300 and then 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length + 8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(messageSize);
        byteBuffer.putInt(messageAttachmentSize);
        byteBuffer.put(bytes);
        AirChatLogger.d(TAG, "AirChatMessage to send actual container size: " + byteBuffer.array().length);

        // The message's jott id goes along with the write. The receiver rejects any frame whose
        // declared size is over BleMessage's 2048-byte buffer.
        mMultipleDevicesManager.write(sendTo.getDevice(), MESSAGE, byteBuffer.array(), airChatMessage.getJottMessageId());
        // true is returned every time write has been called; failures show up only later through
        // onWriteFailed.
        return true;
    }

    @Override
    public void registerReceiver(AirChatCommunicationEvent mListener) {
        this.mListener = mListener;
    }

    @Override
    public void unregisterReceiver() {
        this.mListener = null;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, boolean isPeripheralMode) {
        AirChatLogger.d(TAG, " onDeviceConnected:" + isPeripheralMode);
        // Id and name are unknown when the device connects, so the node holds only the address
        // until the handshake characteristics fill them in.
        Node node = new Node(null, null, device.getAddress());
        if (isPeripheralMode) {
            mConnectedNodesPeripheral.add(node);
        } else {
            mConnectedNodes.add(node);
        }
        AirChatLogger.d(TAG, isPeripheralMode + " onDeviceConnected" + device.getAddress());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, boolean isPeripheralMode) {
        AirChatLogger.d(TAG, " onDeviceDisconnected:" + isPeripheralMode);
        // The device is looked up in both role lists: the node for this role is removed along with
        // its partial message, and the node in the other role decides whether the device can still
        // be reached.
        Node node = getNode(device.getAddress(), isPeripheralMode);
        Node secondAttemptNode = getNode(device.getAddress(), !isPeripheralMode);
        if (node != null) {
            if (isPeripheralMode) {
                mConnectedNodesPeripheral.remove(node);
                mCurrentMessagesPeripheral.remove(node.getDevice());
            } else {
                mConnectedNodes.remove(node);
                mCurrentMessages.remove(node.getDevice());
            }
            // lostUser fires only when the removed node was fully formed and the other role has no
            // fully formed node for the same device.
            if (secondAttemptNode != null && secondAttemptNode.isFullyFormedNode()) {
                AirChatLogger.d(TAG, "We have another connection for lost node.");
                // do nothing: we already have connection to node.
            } else if (node.isFullyFormedNode() && mListener != null) {
                // we really lose node, derive it form graph.
                AirChatLogger.d(TAG, "We definitely lost node, send lostUser invent.");
                // A new Node copy is passed up instead of the instance that was just removed.
                mListener.lostUser(new Node(node.getNodeId(), node.getUsername(), node.getDevice()));
            }
        } else {
            AirChatLogger.d(TAG, isPeripheralMode + " Trying to disconnect node that was " +
                    "never connected." + device.getAddress());
        }
    }

    @Override
    public void onDataAvailable(BluetoothDevice device, boolean isPeripheralMode,
                                String characteristicUuid, byte[] data) {
        AirChatLogger.d(TAG, "onDataAvailable: " + characteristicUuid + " isPeripheral:" + isPeripheralMode);
        if (characteristicUuid.equalsIgnoreCase(USER_ID)) {
            //TODO: Here we getting node that has just connected to us, so I need to create.
            // NodeId and send upward.
            ByteBuffer temp = ByteBuffer.wrap(data);
            temp.order(ByteOrder.BIG_ENDIAN);
            // The raw bytes are read as UTF-8 text before BleUtility decodes them into the node
            // id.
            String userId = new String(temp.array(), Charset.forName(BleMessage.MESSAGE_CHARSET));
            String decodedUserId = mBleUtility.decodeUserIdData(userId);
            AirChatLogger.d(TAG, "onDataAvailable: " + characteristicUuid + "Data: " + decodedUserId);
            AirChatLogger.d(TAG, "onDataAvailable encoded userId: " + characteristicUuid + "Data: " + userId);
            // Id and name can arrive in either order; whichever one completes the pair triggers
            // the foundUser check.
            setNodeId(decodedUserId, device.getAddress(), isPeripheralMode);
        } else if (characteristicUuid.equalsIgnoreCase(USER_NAME)) {
            ByteBuffer temp = ByteBuffer.wrap(data);
            temp.order(ByteOrder.BIG_ENDIAN);
            String username = new String(temp.array(), Charset.forName(BleMessage.MESSAGE_CHARSET));
            AirChatLogger.d(TAG, "onDataAvailable: " + characteristicUuid + "Data: " + username);
            setNodeName(username, device.getAddress(), isPeripheralMode);
        } else if (characteristicUuid.equalsIgnoreCase(MESSAGE)) {
            handleMessageData(device.getAddress(), isPeripheralMode, data);
        }
    }

    /**
     * Builds a message per device and role from its chunks. Example: 500 bytes of JSON travel as
     * 508 bytes. If they arrive as 200, 200 and 108, the first chunk creates a BleMessage with 192
     * received and is stored, the second brings the count to 392, and the third brings it to 500,
     * which completes the message, delivers it and removes the entry.
     */
    private void handleMessageData(String device, boolean isPeripheralMode, byte[] data) {
        AirChatLogger.d(TAG, "handleMessageData:" + device);
        // TODO: LOTS OF UNTESTED CODE
        try {
            BleMessage message;
            if (isPeripheralMode) {
                // The map depends on the role, so the central and peripheral streams from the same
                // device are built separately.
                message = mCurrentMessagesPeripheral.get(device);
            } else {
                message = mCurrentMessages.get(device);
            }
            // With no pending entry, this chunk has to begin with the 8-byte size header.
            if (message == null) { //TODO also check for payload
                boolean canBeCreated = false;

                try {
                    AirChatLogger.d(TAG, "new message coming in from:" + device);
                    // The constructor throws for a negative size, for a size over 2048 bytes, or
                    // for data too short to hold the two size ints. Such a chunk is logged and
                    // dropped, and nothing is stored.
                    message = new BleMessage(data);
                    canBeCreated = true;
                } catch (Exception e) {
                    ByteBuffer temp = ByteBuffer.wrap(data);
                    temp.order(ByteOrder.LITTLE_ENDIAN);
                    String value = new String(temp.array(), Charset.forName(BleMessage.MESSAGE_CHARSET));
                    AirChatLogger.e(TAG, "Cannot construct new message." + e + " With data: " + value);
                }
                if (canBeCreated) {
                    // A message that fits in its first chunk is delivered at once and never enters
                    // the map; BleMessage also marks any message declaring 12 bytes or fewer as
                    // complete.
                    if (message.isCompletelyReceived()) {
                        onNewMessageReceived(message, device, isPeripheralMode);
                    } else {
                        if (isPeripheralMode) {
                            AirChatLogger.d(TAG, "handleMessageData: save not completely received message in peripheral mode");
                            mCurrentMessagesPeripheral.put(device, message);
                        } else {
                            AirChatLogger.d(TAG, "handleMessageData: save not completely received message in central mode");
                            mCurrentMessages.put(device, message);
                        }
                    }
                }
            } else {
                // nextChunk throws MessageChunkingException when the running total goes past the
                // declared size, and the outer catch then drops the partial message.
                message.nextChunk(data);
                if (message.isCompletelyReceived()) {
                    onNewMessageReceived(message, device, isPeripheralMode);
                    // The entry is removed only after delivery, so the next chunk from this device
                    // is read as a new header.
                    if (isPeripheralMode) {
                        mCurrentMessagesPeripheral.remove(device);
                    } else {
                        mCurrentMessages.remove(device);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure drops this device's pending message, so the next chunk is parsed as a
            // fresh header and is not added to broken data.
            AirChatLogger.e(TAG, "Cannot parse message:", e);
            if (isPeripheralMode) {
                mCurrentMessagesPeripheral.remove(device);
            } else {
                mCurrentMessages.remove(device);
            }
            return;
        }
    }

    /**
     * Parses the assembled JSON and hands it to the listener together with the sending node.
     * Messages from a device whose node in this role is missing or not fully formed are logged and
     * dropped.
     */
    public void onNewMessageReceived(BleMessage data, String device, boolean isPeripheralMode) {

        AirChatMessage message;
        try {
            AirChatLogger.d(TAG, "AirChatMessage received, json: " + data.getMessage() + isPeripheralMode);
            // getMessage returns null when the bytes are not valid UTF-8, Gson gives null for a
            // null string, and the null check below then skips delivery.
            message = mGson.fromJson(data.getMessage(), AirChatMessage.class);
        } catch (Exception e) {
            AirChatLogger.e(TAG, "Cannot parse message from Json.", e);
            return;
        }
        if (mListener != null && message != null) {
            Node node = getNode(device, isPeripheralMode);
            if (node != null && node.isFullyFormedNode()) {
                mListener.receiveMessage(message, node);
            } else {
                AirChatLogger.e(TAG, "Node that sent us a message has disconnected: " + device);
            }
        }
    }

    @Override
    public void onDataWritten(BluetoothDevice device, String characteristicUuid) {
        // Upper-casing lets a lower-case UUID match the upper-case constants, because a switch on
        // strings is case-sensitive.
        switch (characteristicUuid.toUpperCase()) {
            case MESSAGE:
                AirChatLogger.d(TAG, "AirChatMessage written to device: " + device);
                break;
            case USER_ID:
                AirChatLogger.d(TAG, "User id written to device: " + device);
                break;
            case USER_NAME:
                AirChatLogger.d(TAG, "User name written to device: " + device);
                break;
            default:
                AirChatLogger.d(TAG, "Not known characteristic written: " + characteristicUuid + " to " +
                        "device: " + device);
                break;
        }
    }

    @Override
    public void onWriteFailed(List<String> message) {
        AirChatLogger.d(TAG, "Write failed for messageIds: " + message);
        if (mListener != null) {
            // Each id in the list is forwarded unchanged; with no listener the failure is only
            // logged.
            mListener.messagesNotSent(message);
        }
    }

    /**
     * Sets the id on this role's node. If the name is already there the node is now complete, and
     * foundUser fires unless the other role already holds a fully formed node for the device. A
     * null id or an unknown device changes nothing.
     */
    private void setNodeId(String nodeId, String device, boolean isPeripheralMode) {
        if (nodeId != null) {
            Node node = getNode(device, isPeripheralMode);
            if (node != null) {
                node.setNodeId(nodeId);
                if (node.getUsername() != null && mListener != null) {
                    //way if we have complete node send it up.
                    Node value2 = getNode(device, !isPeripheralMode);
                    if (value2 != null && value2.isFullyFormedNode()) {
                        BleLogger.d(TAG, "We already have one connection to node: " + node.getUsername());
                        //do nothing, we already have node.
                    } else {
                        BleLogger.d(TAG, "We made direct connection to node: " + node.getUsername());
                        mListener.foundUser(node);
                    }
                }
            }
        }
    }

    /**
     * Mirror of setNodeId for the name. Example: the id arrives first and the name is still null,
     * so nothing is sent; when the name arrives the id is already set, so foundUser fires.
     */
    private void setNodeName(String username, String device, boolean isPeripheralMode) {
        if (username != null) {
            Node node = getNode(device, isPeripheralMode);
            if (node != null) {
                node.setUsername(username);
                if (node.getNodeId() != null && mListener != null) {
                    //way if we have complete node send it up.
                    Node value2 = getNode(device, !isPeripheralMode);
                    if (value2 != null && value2.isFullyFormedNode()) {
                        BleLogger.d(TAG, "We already have one connection to node: " + node.getUsername());
                        //do nothing, we already have node.
                    } else {
                        BleLogger.d(TAG, "We made direct connection to node: " + node.getUsername());
                        mListener.foundUser(node);
                    }
                }
            }
        }
    }

    /**
     * Linear search by address in the list for the given role. It returns null when the device has
     * no node there, for example after a disconnect has removed it.
     */
    private Node getNode(String device, boolean isPeripheralMode) {

        List<Node> connectedNodes;
        if (isPeripheralMode) {
            connectedNodes = mConnectedNodesPeripheral;
        } else {
            connectedNodes = mConnectedNodes;
        }
        for (Node node : connectedNodes) {
            if (node.getDevice().equals(device)) {
                AirChatLogger.d(TAG, isPeripheralMode + " Node is found for device: " + device);
                return node;
            }
        }
        AirChatLogger.d(TAG, isPeripheralMode + " Node not found for device: " + device);
        return null;
    }

    /**
     * Maps the flag to the manager's LOW_POWER or LOW_LATENCY operation mode.
     */
    public void setLowPowerMode(boolean lowPowerMode) {
        if (lowPowerMode) {
            mMultipleDevicesManager.setOperationMode(OperationModeChangeEvent.BleOperationMode
                    .LOW_POWER);
        } else {
            mMultipleDevicesManager.setOperationMode(OperationModeChangeEvent.BleOperationMode
                    .LOW_LATENCY);
        }
    }

    public MultipleDevicesManager.AirChatMode getAirChatMode() {
        return mMultipleDevicesManager.getAirChatMode();
    }
}
