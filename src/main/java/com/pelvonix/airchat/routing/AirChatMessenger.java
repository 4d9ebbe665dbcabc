/*
 * Routes text, jott, user-info and acknowledgement messages through a mesh of neighbors reached
 * over BLE or Wi-Fi Direct, keeping one neighbor map and one routing table per transport. Incoming
 * messages arrive through processMessageByType from the message processor. Each is either handed
 * to the registered app callback or forwarded toward its destination on the transport it came in
 * on, and failures travel back hop by hop so earlier nodes can try other routes. Outgoing sends
 * look in the Wi-Fi table first and the BLE table second, record the message in a sent map, and
 * for multi-hop routes start a timeout that a RECEIVED ack cancels. One Timer, created in
 * startAirChat and cancelled in stopAirChat, runs routing table broadcasts, message timeouts and
 * the expiry of received and sent records, so startAirChat must run before any message is sent or
 * received.
 */
package com.pelvonix.airchat.routing;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelvonix.airchat.AirChatMessengerEvent;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.RoutingEntryList;
import com.pelvonix.airchat.routing.model.RoutingResolution;
import com.pelvonix.airchat.routing.model.RoutingTable;
import com.pelvonix.airchat.routing.model.RoutingTableEntry;
import com.pelvonix.airchat.routing.model.UserData;
import com.pelvonix.airchat.routing.model.message.AirChatMessage;
import com.pelvonix.airchat.routing.model.message.JottMessage;
import com.pelvonix.airchat.util.AirChatLogger;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Plays three roles: it receives parsed messages and send reports from the processor, exposes the
 * send and lifecycle API to the app, and reacts to routing table events by notifying the app and
 * triggering routing broadcasts.
 */
public class AirChatMessenger implements MessageProcessorEvent, IAirChatMessenger, RoutingTableEvent {
    private static final String TAG = AirChatMessenger.class.getSimpleName();

    /**
     * Identity used as the origin of messages created here, and compared against each incoming
     * message's destination to decide between delivering it and forwarding it.
     */
    private Node mLocalNode;
    private Gson mGson;
    private AirChatMessageProcessor mMsgProcessor;
    /**
     * Each neighbor map links a node id to the Node handle the processor sends to. A routing
     * resolution's via node is usable only while its id is a key here, so every send checks
     * containsKey first.
     */
    private volatile Map<String, Node> mBleNeighbors;
    private volatile Map<String, Node> mWifiNeighbors;
    /**
     * An incoming message is always routed in the table that matches its sender node's type, so
     * one forward never mixes BLE and Wi-Fi Direct paths.
     */
    private volatile RoutingTable mBleRoutingTable;
    private volatile RoutingTable mWifiRoutingTable;
    /**
     * Both message maps are keyed by the AirChatMessage map key. A stored message's passed-nodes
     * list collects the neighbors it came from (received) or was sent to (sent), and each entry is
     * removed by a timer task after a fixed delay from its first insertion.
     */
    private volatile Map<String, AirChatMessage> mReceivedMessages;
    private volatile Map<String, AirChatMessage> mSentMessages;
    /**
     * Holds the pending timeout task of each multi-hop message sent from this node, under the same
     * key as mSentMessages, so that parseReceivedMessage can cancel it when the ack arrives.
     */
    private Map<String, TimerTask> mMessageTimeouts;
    /**
     * Null until startAirChat. Besides routing broadcasts, it also runs the message timeouts and
     * the expiry tasks of both message maps.
     */
    private Timer mTimer; // Timer to send the routing table updates

    /**
     * Gates scheduleRoutingTableUpdate. startAirChat sets it, and cleanup and disconnectNode clear
     * it, so a broadcast that is finishing does not schedule another one on a cancelled timer.
     */
    @VisibleForTesting
    private boolean mTimerActive;
    /**
     * The broadcast task that is pending or currently running. sendRoutingUpdateIfNecessary
     * cancels it before firing a new one and does nothing while this is null.
     */
    private SendRoutingTableTask mSendRoutingTableTask;
    /**
     * True only while SendRoutingTableTask.run executes; it keeps an event-driven update from
     * starting while a broadcast pass is still walking the neighbors.
     */
    private volatile boolean mIsSendingRoutingUpdates;
    // will hold the last timestamp in which a full routing update was sent
    private volatile long mRoutingUpdateTimestamp = 0;
    /**
     * Groups a neighbor-map change with the matching routing table change, and guards routing
     * lookups. Neighbor map reads outside this lock rely only on ConcurrentHashMap.
     */
    private final Object mLock = new Object();

    /**
     * May be null at any time, so each use is null-checked. sendUserDataToNode is the exception:
     * its only caller invokes it inside a branch where the callback is already known to be
     * non-null.
     */
    private AirChatMessengerEvent mCallback;

    /**
     * Registers this object as the listener of both routing tables and of the message processor.
     * No Timer exists yet, so startAirChat must be called before messages flow.
     */
    public AirChatMessenger(Context context, String localNodeId, String localNodeName, String serviceUUID) {
        mLocalNode = new Node(localNodeId, localNodeName);
        mBleRoutingTable = new RoutingTable(this, localNodeId);
        mWifiRoutingTable = new RoutingTable(this, localNodeId);
        mGson = new Gson();
        mMsgProcessor = new AirChatMessageProcessor(context, this, mLocalNode, mGson, serviceUUID);
        mBleNeighbors = new ConcurrentHashMap<>();
        mWifiNeighbors = new ConcurrentHashMap<>();
        mReceivedMessages = new ConcurrentHashMap<>();
        mSentMessages = new ConcurrentHashMap<>();
        mMessageTimeouts = new ConcurrentHashMap<>();
    }

    // ########## Neighbor and routing table update related methods

    @Override
    public void addNodeToRoutingTable(Node node) {
        // A null node, or a node of any other type, is ignored. The map entry and the routing
        // table neighbor are added under mLock together, so code holding the lock never sees one
        // without the other.
        AirChatLogger.d(TAG, "addNodeToRoutingTable");
        if (node != null) {
            if (node.getNodeType() == Node.NODE_TYPE.BLE) {
                synchronized (mLock) {
                    AirChatLogger.d(TAG, "addNodeToRoutingTable to BLE");
                    mBleNeighbors.put(node.getNodeId(), node);
                    mBleRoutingTable.addNeighbor(node.getNodeId());
                }
            } else if (node.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                synchronized (mLock) {
                    AirChatLogger.d(TAG, "addNodeToRoutingTable to WIFI");
                    mWifiNeighbors.put(node.getNodeId(), node);
                    mWifiRoutingTable.addNeighbor(node.getNodeId());
                }
            }
        }
    }

    @Override
    public void removeNodeFromRoutingTable(Node node) {
        // Mirror of addNodeToRoutingTable. The two steps run in a different order per transport,
        // but both finish before the lock is released.
        AirChatLogger.d(TAG, "removeNodeFromRoutingTable");
        if (node != null) {
            if (node.getNodeType() == Node.NODE_TYPE.BLE) {
                synchronized (mLock) {
                    AirChatLogger.d(TAG, "removeNodeFromRoutingTable to BLE");
                    mBleNeighbors.remove(node.getNodeId());
                    mBleRoutingTable.removeNeighbor(node.getNodeId());
                }
            } else if (node.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                synchronized (mLock) {
                    AirChatLogger.d(TAG, "removeNodeFromRoutingTable to WIFI");
                    mWifiRoutingTable.removeNeighbor(node.getNodeId());
                    mWifiNeighbors.remove(node.getNodeId());
                }
            }
        }
    }

    // ########## Message parsing and handling

    @Override
    public void processMessageByType(AirChatMessage msg, Node senderNode) {
        // Each handler gets the neighbor Node the message arrived from. Its type selects which
        // routing table and neighbor map the handler consults, so replies and forwards stay on the
        // arrival transport.
        AirChatLogger.d(TAG, mLocalNode.getNodeId() + "###" + "AirChatMessage received:\n" + msg);
        switch (msg.getType()) {
            case CONNECTIONS:
                parseConnectionsMessage(msg, senderNode);
                break;
            case MESSAGE:
                parseTextMessage(msg, senderNode);
                break;
            case RECEIVED:
                parseReceivedMessage(msg, senderNode);
                break;
            case FAILED:
                parseFailedMessage(msg, senderNode);
                break;
            case INFO_RESPONSE:
                parseUserInfoResponse(msg, senderNode);
                break;
            case INFO_REQUEST:
                parseUserInfoRequest(msg, senderNode);
                break;
            default:
                AirChatLogger.e(TAG, "Invalid message type: " + msg.getType());
                break;
        }
    }

    @Override
    public void handleMessagesNotSent(List<String> jottMessagesIds) {
        // Relays the processor's list of jott message ids that could not be sent; the list is
        // dropped when no app callback is registered.
        if (mCallback != null) {
            mCallback.messagesNotSent(jottMessagesIds);
        }
    }

    /**
     * The request's origin is the node asking, and its destination is the node whose data is
     * wanted. A reply is built when that node is this one or when the app says it can provide the
     * data; otherwise the request is forwarded unchanged. Without a callback the request is
     * neither answered nor forwarded.
     */
    private void parseUserInfoRequest(AirChatMessage msg, Node senderNode) {
        if (mCallback == null) {
            AirChatLogger.e(TAG, "Unable to handle user info request, mCallback is null");
        } else {
            String originNode = msg.getOriginNode(); // will indicate the recipient of the user data
            String requestedNodeId = msg.getDestinationNode();
            if (requestedNodeId.equals(mLocalNode.getNodeId())) {
                // user data is asked from local node:
                sendUserDataToNode(msg.getMessageId(), requestedNodeId, originNode, senderNode);
            } else if (mCallback.canProvideUserData(requestedNodeId)) {
                sendUserDataToNode(msg.getMessageId(), requestedNodeId, originNode, senderNode);
            } else { // forward the request towards the requested node:
                // With no route or a via node that is no longer a neighbor, the request is dropped
                // with only an error log; nothing is reported back to the asker.
                if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                    RoutingResolution resolution = mBleRoutingTable.findBestRouteToSend(requestedNodeId);
                    if (resolution != null && mBleNeighbors.containsKey(resolution.getViaNode())) {
                        mMsgProcessor.forwardMessage(mBleNeighbors.get(resolution.getViaNode()), msg);
                    } else {
                        AirChatLogger.e(TAG, "Invalid Neighbors table data: " + mBleNeighbors);
                    }
                } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                    RoutingResolution resolution = mWifiRoutingTable.findBestRouteToSend(requestedNodeId);
                    if (resolution != null && mWifiNeighbors.containsKey(resolution.getViaNode())) {
                        mMsgProcessor.forwardMessage(mWifiNeighbors.get(resolution.getViaNode()), msg);
                    } else {
                        AirChatLogger.e(TAG, "Invalid Neighbors table data: " + mWifiNeighbors);
                    }
                }

            }
        }
    }

    private void sendUserDataToNode(long msgId, String requestedNodeId, String destination, Node senderNode) {
        // The data is fetched from the app for the requested id, but the reply is routed toward
        // the asker (destination). It carries the route cost and the request's own message id.
        UserData data = mCallback.getUserData(requestedNodeId);
        if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
            RoutingResolution resolution = mBleRoutingTable.findBestRouteToSend(destination);
            if (resolution != null && mBleNeighbors.containsKey(resolution.getViaNode())) {
                AirChatLogger.d(TAG, "Sending user data to node: " + destination + " via node: " +
                        resolution.getViaNode() + " with data: " + data.toString());
                mMsgProcessor.sendUserInfoResponse(mLocalNode, destination, mBleNeighbors.get(resolution.getViaNode()), resolution.getCost(), data, msgId);
            } else {
                AirChatLogger.e(TAG, "Invalid mBleNeighbors table data: " + mBleNeighbors);
            }
        } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
            RoutingResolution resolution = mWifiRoutingTable.findBestRouteToSend(destination);
            if (resolution != null && mWifiNeighbors.containsKey(resolution.getViaNode())) {
                AirChatLogger.d(TAG, "Sending user data to node: " + destination + " via node: " +
                        resolution.getViaNode() + " with data: " + data.toString());
                mMsgProcessor.sendUserInfoResponse(mLocalNode, destination, mWifiNeighbors.get(resolution.getViaNode()), resolution.getCost(), data, msgId);
            } else {
                AirChatLogger.e(TAG, "Invalid mWifiNeighbors table data: " + mWifiNeighbors);
            }

        }
    }

    private void parseUserInfoResponse(AirChatMessage msg, Node senderNode) {
        // Only the addressed node decodes the reply. Its dictionary is JSON with an "rinfo" object
        // holding name, user, groupId, schoolId and schoolName.
        if (msg.getDestinationNode().equals(mLocalNode.getNodeId())) {
            // parse and call callback method with received data
            JsonObject obj = (JsonObject) new JsonParser().parse(msg.getDictionary());
            JsonObject userDictionary = obj.getAsJsonObject("rinfo");
            String name = mGson.fromJson(userDictionary.get("name"), String.class);
            String user = mGson.fromJson(userDictionary.get("user"), String.class);
            String groupId = mGson.fromJson(userDictionary.get("groupId"), String.class);
            int schoolId = mGson.fromJson(userDictionary.get("schoolId"), Integer.class);
            // A schoolId of -1 means no school, so schoolName stays "" and is never read. A
            // schoolId of 3, for example, makes the code read schoolName from the JSON.
            String schoolName = "";
            if (schoolId != -1) {
                schoolName = mGson.fromJson(userDictionary.get("schoolName"), String.class);
            }
            if (mCallback != null) {
                UserData data = new UserData(name, user, groupId, schoolId, schoolName);
                mCallback.setUserData(data);
            }
        } else {
            // route to destination:
            if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                // A reply meant for another node is forwarded unchanged along the best route
                // toward its destination on the arrival transport, or dropped with an error log.
                RoutingResolution resolution = mBleRoutingTable.findBestRouteToSend(msg.getDestinationNode());
                if (resolution != null && mBleNeighbors.containsKey(resolution.getViaNode())) {
                    mMsgProcessor.forwardMessage(mBleNeighbors.get(resolution.getViaNode()), msg);
                } else {
                    AirChatLogger.e(TAG, "Invalid mBleNeighbors table data: " + mBleNeighbors);
                }
            } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                RoutingResolution resolution = mWifiRoutingTable.findBestRouteToSend(msg.getDestinationNode());
                if (resolution != null && mWifiNeighbors.containsKey(resolution.getViaNode())) {
                    mMsgProcessor.forwardMessage(mWifiNeighbors.get(resolution.getViaNode()), msg);
                } else {
                    AirChatLogger.e(TAG, "Invalid mWifiNeighbors table data: " + mWifiNeighbors);
                }

            }
        }
    }

    /**
     * CONNECTIONS messages carry the origin's routing table under "c", decoded as a map from node
     * id to integer cost.
     */
    private void parseConnectionsMessage(AirChatMessage msg, Node senderNode) {
        String originId = msg.getOriginNode();
        Type stringIntMap = new TypeToken<ConcurrentHashMap<String, Integer>>() {
        }.getType();
        JsonObject obj = (JsonObject) new JsonParser().parse(msg.getDictionary());
        ConcurrentHashMap<String, Integer> routingTable = mGson.fromJson(obj.get("c"), stringIntMap);

        // An unknown sender is added to the neighbor map while an existing entry is kept, and then
        // the origin's table is merged. The routing table's own neighbor list is not touched here;
        // only addNodeToRoutingTable changes it.
        if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
            synchronized (mLock) {
                if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                    if (!mBleNeighbors.containsKey(senderNode.getNodeId())) {
                        mBleNeighbors.put(senderNode.getNodeId(), senderNode);
                    }
                    AirChatLogger.d(TAG, routingTable.toString());
                    mBleRoutingTable.updateRoutingTableForNode(originId, routingTable);
                }
            }
        } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
            synchronized (mLock) {
                if (!mWifiNeighbors.containsKey(senderNode.getNodeId())) {
                    mWifiNeighbors.put(senderNode.getNodeId(), senderNode);
                }
                AirChatLogger.d(TAG, routingTable.toString());
                mWifiRoutingTable.updateRoutingTableForNode(originId, routingTable);
            }
        }
    }

    private void parseTextMessage(AirChatMessage msg, Node senderNode) {
        // Both cost counters are updated before any decision, so the remaining-cost check, the
        // stored copy and the forwarded message all see the new values.
        msg.increaseAccruedCost();
        msg.decreaseRemainingCost();
        // Only an accrued cost above 1 is offered to the routing table as the sender's cost toward
        // the message origin. For example, accrued 3 from sender S may update S's sub entry for
        // the origin, while accrued 1 updates nothing.
        if (msg.getAccruedCost() > 1) {
            if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                synchronized (mLock) {
                    mBleRoutingTable.tryUpdateSubEntryCost(senderNode.getNodeId(), msg.getOriginNode(), msg.getAccruedCost());
                }
            } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                synchronized (mLock) {
                    mWifiRoutingTable.tryUpdateSubEntryCost(senderNode.getNodeId(), msg.getOriginNode(), msg.getAccruedCost());
                }
            }
        }

        // Remember the message together with the neighbor it was received from
        addMessageToReceivedMap(new AirChatMessage(msg), senderNode.getNodeId());

        // Take message and look for best neighbor to route it to if it's not to the current local node
        if (msg.getDestinationNode().equals(mLocalNode.getNodeId())) {
            // Parsing into a JottMessage happens only for logging, and is skipped when the log
            // level is errors only. The app always receives the raw dictionary string.
            if (AirChatLogger.sLogOutput != AirChatLogger.LogOutput.ERROR_ONLY) {
                JsonObject obj = (JsonObject) new JsonParser().parse(msg.getDictionary());
                JottMessage receivedMsg = mGson.fromJson(obj, JottMessage.class);
                receivedMsg.convertTimestampToMillis();
                AirChatLogger.i(TAG, "Parsed text message\nAirChatMessage received via: " +
                        senderNode + "\nAirChatMessage origin: " +
                        msg.getOriginNode());
                AirChatLogger.i(TAG, "Received message:\n" + receivedMsg.toString());
            }

            // An ack goes out only for arrivals with accrued cost above 1. This matches the
            // senders, which schedule a timeout only when the route cost is above 1, so direct
            // sends neither expect nor get an ack.
            if (msg.getAccruedCost() > 1) {
                // Send back received message to origin if the message traveled more than one hop
                RoutingResolution resolution = null;
                if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                    synchronized (mLock) {
                        resolution = mBleRoutingTable.findBestRouteToSend(msg.getOriginNode());
                    }
                } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                    synchronized (mLock) {
                        resolution = mWifiRoutingTable.findBestRouteToSend(msg.getOriginNode());
                    }
                }
                if (resolution != null) {
                    if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                        if (mBleNeighbors.containsKey(resolution.getViaNode())) {
                            mMsgProcessor.sendMessageReceived(mBleNeighbors.get(resolution.getViaNode()), msg.getMessageId(),
                                    resolution.getDestination(), mLocalNode.getNodeId());
                        } else {
                            AirChatLogger.e(TAG, "No route to send back from ble message received to msg origin: " + msg.getOriginNode());
                        }
                    } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                        if (mWifiNeighbors.containsKey(resolution.getViaNode())) {
                            mMsgProcessor.sendMessageReceived(mWifiNeighbors.get(resolution.getViaNode()), msg.getMessageId(),
                                    resolution.getDestination(), mLocalNode.getNodeId());
                        } else {
                            AirChatLogger.e(TAG, "No route to send back message from wifi received to msg origin: " + msg.getOriginNode());
                        }
                    }
                } else {
                    AirChatLogger.e(TAG, "No route to send back message received to msg origin: " + msg.getOriginNode());
                }
            }

            // if registered as a callback, send the message to app
            if (mCallback != null) {
                // The app is notified even when the ack could not be routed back to the origin.
                mCallback.jottMessageReceived(msg.getDictionary(), msg.getOriginNode());
            }
        } else {
            // Once the remaining cost has reached 0 or gone below it, the message is not
            // forwarded. A failure goes back to the neighbor it came from, which may then try
            // another route.
            if (msg.getRemainingCost() <= 0) {
                // expired message needs to be discarded and send the failed handler to the sender node
                sendFailedMessageToSender(msg, senderNode.getNodeId(), senderNode);
            } else {
                // If forwarding to route the message it might be useful to find out who already received this msg
                // this information is known by looking in the sentMessages field,
                // since this information is collected for up to 10 seconds
                AirChatMessage storeAirChatMessage = mSentMessages.get(msg.getMessageMapKey());
                // If this node already forwarded the same message, the neighbors it went to are
                // excluded from route selection, so a retry does not pick one that already had it.
                // When there is no record, an empty list excludes nothing.
                RoutingResolution routingResolution = null;
                if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                    synchronized (mLock) {
                        routingResolution = mBleRoutingTable.findBestRouteToForward(senderNode.getNodeId(), msg.getOriginNode(), msg.getDestinationNode(),
                                (storeAirChatMessage != null) ? storeAirChatMessage.getPassedNodes() : new ArrayList<>());
                        }
                } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                    synchronized (mLock) {
                            routingResolution = mWifiRoutingTable.findBestRouteToForward(senderNode.getNodeId(), msg.getOriginNode(), msg.getDestinationNode(),
                                (storeAirChatMessage != null) ? storeAirChatMessage.getPassedNodes() : new ArrayList<>());
                    }
                }
                // The via node is recorded in the sent map before forwarding, so a later FAILED
                // for this message can look up which neighbors were already tried.
                if (routingResolution != null) {
                    if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                        if (mBleNeighbors.containsKey(routingResolution.getViaNode())) {
                            addMessageToSentMap(msg, routingResolution.getViaNode());
                            mMsgProcessor.forwardMessage(mBleNeighbors.get(routingResolution.getViaNode()), msg);
                        } else {
                            AirChatLogger.e(TAG, "Invalid mBleNeighbors table data: " + mBleNeighbors);
                        }
                    } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                        if (mWifiNeighbors.containsKey(routingResolution.getViaNode())) {
                            addMessageToSentMap(msg, routingResolution.getViaNode());
                            mMsgProcessor.forwardMessage(mWifiNeighbors.get(routingResolution.getViaNode()), msg);
                        } else {
                            AirChatLogger.e(TAG, "Invalid mWifiNeighbors table data: " + mWifiNeighbors);
                        }
                    }
                } else {
                    // no route found: drop the stale sub entries and report the failure to the sender
                    if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                        // Without a route, both the sender's and the origin's sub entries toward
                        // the destination are dropped before the failure is reported, so later
                        // lookups stop offering those paths.
                        synchronized (mLock) {
                            mBleRoutingTable.removeSubEntry(senderNode.getNodeId(), msg.getDestinationNode());
                            mBleRoutingTable.removeSubEntry(msg.getOriginNode(), msg.getDestinationNode());
                        }
                    } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                        synchronized (mLock) {
                            mWifiRoutingTable.removeSubEntry(senderNode.getNodeId(), msg.getDestinationNode());
                            mWifiRoutingTable.removeSubEntry(msg.getOriginNode(), msg.getDestinationNode());
                        }
                    }
                    sendFailedMessageToSender(msg, senderNode.getNodeId(), senderNode);
                }
            }
        }
    }

    private void parseFailedMessage(AirChatMessage msg, Node senderNode) {
        // The FAILED dictionary holds "o", "d" and "i", which are the origin, destination and id
        // of the undelivered message. The outer message's own origin is only logged.
        JsonObject obj = (JsonObject) new JsonParser().parse(msg.getDictionary());
        String msgOrigin = mGson.fromJson(obj.get("o"), String.class);
        String msgDestination = mGson.fromJson(obj.get("d"), String.class);
        String msgId = mGson.fromJson(obj.get("i"), String.class);
        AirChatLogger.d(TAG, "Parsed failed message\nAirChatMessage received via: " +
                senderNode + "\nAirChatMessage origin: " +
                msg.getOriginNode() + "\nAirChatMessage destination: " + msgDestination + "\nAirChatMessage ID: "
                + msgId);
        // the destination is no longer reachable via the sender node
        if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
            // The sender has reported that it cannot reach the destination, so its sub entry is
            // removed before an alternative is searched. This keeps the same neighbor from being
            // chosen again.
            synchronized (mLock) {
                mBleRoutingTable.removeSubEntry(senderNode.getNodeId(), msgDestination);
            }
        } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
            synchronized (mLock) {
                mWifiRoutingTable.removeSubEntry(senderNode.getNodeId(), msgDestination);
            }
        }
        // look up the failed message and try another route that avoids the nodes it was already sent to
        AirChatMessage sentMsg = mSentMessages.get(AirChatMessage.constructMsgMapKey(msgOrigin, msgId));
        // Both records use the same key that was built when the message was first stored. The
        // received record tells where the message came from, and the sent record tells which
        // neighbors were already tried.
        AirChatMessage receivedMsg = mReceivedMessages.get(AirChatMessage.constructMsgMapKey(msgOrigin, msgId));
        List<String> receiverIds;
        if (sentMsg != null) {
            receiverIds = sentMsg.getPassedNodes();
        } else {
            receiverIds = new ArrayList<>();
        }
        RoutingResolution resolution = null;
        if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
            synchronized (mLock) {
                resolution = mBleRoutingTable.findBestRouteToForward(senderNode.getNodeId(), msgOrigin, msgDestination, receiverIds);
            }
        } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
            synchronized (mLock) {
                resolution = mWifiRoutingTable.findBestRouteToForward(senderNode.getNodeId(), msgOrigin, msgDestination, receiverIds);
            }
        }
        if (resolution == null) {
            // no other route: pass the failure back to the node the message came from
            if (receivedMsg != null) {
                // The first passed node is the neighbor the message was first received from, so
                // the failure is relayed there. A message that started on this node has no
                // received record, so its failure stops here.
                String receivedFromid = receivedMsg.getPassedNodes().get(0);
                if (receivedFromid != null && !receivedFromid.equals("")) {
                    sendFailedMessageToSender(receivedMsg, receivedFromid, senderNode);
                }
            }
        } else {
            // At the origin, the rerouted message's remaining cost is set to the new route's cost;
            // an alternative of cost 4, for example, gives a remaining cost of 4.
            if (mLocalNode.getNodeId().equals(msgOrigin)) {
                // reroute message at origin
                msg.setRemainingCost(resolution.getCost());
            }
            if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                if (mBleNeighbors.containsKey(resolution.getViaNode())) {
                    // Adding the new via node to the sent record means a further failure also
                    // excludes it, so repeated failures walk through different neighbors.
                    addMessageToSentMap(msg, resolution.getViaNode());
                    mMsgProcessor.forwardMessage(mBleNeighbors.get(resolution.getViaNode()), msg);
                } else {
                    AirChatLogger.e(TAG, "Invalid mBleNeighbors table data: " + mBleNeighbors);
                }
            } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                if (mWifiNeighbors.containsKey(resolution.getViaNode())) {
                    addMessageToSentMap(msg, resolution.getViaNode());
                    mMsgProcessor.forwardMessage(mWifiNeighbors.get(resolution.getViaNode()), msg);
                } else {
                    AirChatLogger.e(TAG, "Invalid mWifiNeighbors table data: " + mWifiNeighbors);
                }
            }
        }
    }

    private void parseReceivedMessage(AirChatMessage msg, Node senderNode) {
        // An ack addressed to this node confirms delivery of a message sent from here
        if (msg.getDestinationNode().equals(mLocalNode.getNodeId())) {
            // cancel message timeout timer
            JsonObject obj = (JsonObject) new JsonParser().parse(msg.getDictionary());
            // The ack carries the acknowledged id under "i". The key uses the local id as origin
            // because timeouts exist only for messages that started on this node.
            String msgId = mGson.fromJson(obj.get("i"), String.class);
            String msgMapKey = AirChatMessage.constructMsgMapKey(mLocalNode.getNodeId(), msgId);
            // Without a pending timeout entry the ack produces no app callback. With one, the task
            // is cancelled and its entry removed, so a repeated ack finds nothing.
            if (mMessageTimeouts.containsKey(msgMapKey)) {
                AirChatLogger.d(TAG, "Canceling message timeout task for message: " + msg.getMessageId());
                TimerTask timerTask = mMessageTimeouts.get(msgMapKey);
                timerTask.cancel();
                mMessageTimeouts.remove(msgMapKey);

                // The jott id comes from the sent record, which expires on its own timer; an ack
                // that arrives after that expiry cancels the timeout but tells the app nothing.
                if (mCallback != null && mSentMessages.containsKey(msgMapKey)) {
                    mCallback.messageReceived(mSentMessages.get(msgMapKey).getJottMessageId());
                }
            }
        } else {
            // route to destination:
            RoutingResolution resolution = null;
            // An ack for another node is forwarded toward its destination on the arrival
            // transport. With no route, or a via node that is no longer a neighbor, it is dropped
            // silently, with no log and no failure message.
            if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                synchronized (mLock) {
                    resolution = mBleRoutingTable.findBestRouteToSend(msg.getDestinationNode());
                }
            } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                synchronized (mLock) {
                    resolution = mWifiRoutingTable.findBestRouteToSend(msg.getDestinationNode());
                }
            }
            if (resolution != null) {
                if (senderNode.getNodeType() == Node.NODE_TYPE.BLE) {
                    if (mBleNeighbors.containsKey(resolution.getViaNode())) {
                        mMsgProcessor.forwardMessage(mBleNeighbors.get(resolution.getViaNode()), msg);
                    }
                } else if (senderNode.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
                    if (mWifiNeighbors.containsKey(resolution.getViaNode())) {
                        mMsgProcessor.forwardMessage(mWifiNeighbors.get(resolution.getViaNode()), msg);
                    }
                }
            }
        }
    }

    // ########## Neighbor messaging methods

    public void sendRoutingTableToAllNeighbors() {
        // Each neighbor on either transport gets the table built by
        // getRoutingTableWithNodeExclusion for that neighbor's id. This method runs without mLock,
        // unlike sendRoutingTableToNode.
        Map<String, Integer> routingTable;
        for (String nodeId : mBleRoutingTable.getAllNeighbors()) {
            routingTable = mBleRoutingTable.getRoutingTableWithNodeExclusion(nodeId);
            mMsgProcessor.sendRoutingTable(mLocalNode, mBleNeighbors.get(nodeId), routingTable);
        }
        for (String nodeId : mWifiRoutingTable.getAllNeighbors()) {
            routingTable = mWifiRoutingTable.getRoutingTableWithNodeExclusion(nodeId);
            mMsgProcessor.sendRoutingTable(mLocalNode, mWifiNeighbors.get(nodeId), routingTable);
        }
    }

    public void sendRoutingTableToNode(Node node) {
        // The table is built and sent while holding mLock, so routing updates cannot change it in
        // between. Nodes of other types get nothing.
        if (node.getNodeType() == Node.NODE_TYPE.BLE) {
            synchronized (mLock) {
                Map<String, Integer> routingTable = mBleRoutingTable.getRoutingTableWithNodeExclusion(node.getNodeId());
                mMsgProcessor.sendRoutingTable(mLocalNode, node, routingTable);
            }
        } else if (node.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
            synchronized (mLock) {
                Map<String, Integer> routingTable = mWifiRoutingTable.getRoutingTableWithNodeExclusion(node.getNodeId());
                mMsgProcessor.sendRoutingTable(mLocalNode, node, routingTable);
            }
        }
    }

    private void sendRoutingUpdateIfNecessary() {
        // A timestamp of 0 means no broadcast pass has finished since start or cleanup, so the
        // first trigger always passes the time check. Later triggers need the gap in milliseconds
        // to reach ROUTING_UPDATE_LIMIT times TIMESTAMP_CONVERSION_UNIT.
        long currentTimestamp = System.currentTimeMillis();
        // at most one immediate update every 5 seconds
        if ((mRoutingUpdateTimestamp == 0) || (currentTimestamp - mRoutingUpdateTimestamp >= Constants.ROUTING_UPDATE_LIMIT * Constants.TIMESTAMP_CONVERSION_UNIT)) {
            // also check if there isn't a process running:
            if (!mIsSendingRoutingUpdates && (mSendRoutingTableTask != null)) {
                // Cancelling the pending scheduled pass before firing a new one keeps a single
                // broadcast chain alive, because the new run reschedules itself when it ends.
                mSendRoutingTableTask.cancel();
                fireOffRoutingUpdate();
            }
        }
    }

    private void fireOffRoutingUpdate() {
        // A delay of 0 runs the task as soon as the timer thread is free. The task is stored so
        // that the next trigger can cancel it.
        mSendRoutingTableTask = new SendRoutingTableTask();
        mTimer.schedule(mSendRoutingTableTask, 0);
    }


    /**
     * Sends one routing table to each BLE neighbor and then to each Wi-Fi neighbor, then stamps
     * the time and schedules the next pass. This forms a periodic chain that lasts while
     * mTimerActive holds.
     */
    class SendRoutingTableTask extends TimerTask {
        @Override
        public void run() {
            mIsSendingRoutingUpdates = true;
            // Iterates over a list taken from the map at the start, so neighbors can change during
            // the long pass. The containsKey check skips those removed in the meantime.
            List<Node> values = Lists.newArrayList(mBleNeighbors.values());
            int i;
            for (i = 0; i < values.size(); i++) {
                Node n = values.get(i);
                if (mBleNeighbors.containsKey(n.getNodeId())) { // the neighbor may have been removed meanwhile
                    sendRoutingTableToNode(n);
                }
                if (i < values.size() - 1) { // no need to sleep after last element
                    try {
                        // A one-second pause separates consecutive sends; with 3 BLE and 2 Wi-Fi
                        // neighbors, for example, the pass sleeps 2 + 1 = 3 seconds. A Timer runs
                        // its tasks one at a time on a single thread, so timeouts and expiries due
                        // during the pass wait for it to end.
                        TimeUnit.SECONDS.sleep(1L);
                    } catch (InterruptedException e) {
                        // An interrupt ends only the current loop. The Wi-Fi loop, the timestamp
                        // and the rescheduling still run.
                        break;
                    }
                }
            }
            values = Lists.newArrayList(mWifiNeighbors.values());
            AirChatLogger.d("AirchatTest", "###### Wifi Routing table before update ######\n" + mWifiRoutingTable.toString());
            for (i = 0; i < values.size(); i++) {
                Node n = values.get(i);
                if (mWifiNeighbors.containsKey(n.getNodeId())) {
                    sendRoutingTableToNode(n);
                }
                if (i < values.size() - 1) { // no need to sleep after last element
                    try {
                        TimeUnit.SECONDS.sleep(1L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // The timestamp is taken at the end of the pass, so the update limit counts from
            // completion. The flag is cleared only after the next pass is scheduled.
            mRoutingUpdateTimestamp = System.currentTimeMillis();
            scheduleRoutingTableUpdate();
            mIsSendingRoutingUpdates = false;
        }
    }

    @VisibleForTesting
    public RoutingTable getBleRoutingTable() {
        // Returns the live field itself, so tests see and change the same table the messenger
        // routes with.
        return mBleRoutingTable;
    }

    @VisibleForTesting
    public Node getLocalNode() {
        return mLocalNode;
    }

    @Override
    public void sendTextMessage(String text, String destinationNodeId) {
        // Wi-Fi is tried first, and BLE is consulted only when Wi-Fi has no route at all. If the
        // Wi-Fi route's via node is missing from the Wi-Fi neighbors, the send is abandoned with a
        // log rather than retried on BLE.
        RoutingResolution resolution;
        synchronized (mLock) {
            resolution = mWifiRoutingTable.findBestRouteToSend(destinationNodeId);
        }
        if (resolution != null) {
            if (mWifiNeighbors.containsKey(resolution.getViaNode())) { // it should contain, there could be a timing issue
                // The processor builds and sends the message and returns it; its map key is then
                // used for both the sent record and the timeout.
                AirChatMessage sentAirChatMessage = mMsgProcessor.sendTextMessage(mLocalNode, destinationNodeId, text,
                        mWifiNeighbors.get(resolution.getViaNode()), resolution.getCost());
                // add the sent message to the list of sent messages along with the node's id to which it was sent
                addMessageToSentMap(sentAirChatMessage, resolution.getViaNode());
                AirChatLogger.d(TAG, "Routing resolution cost: " + resolution.getCost());
                // A cost of 1 means the destination is a direct neighbor. Such a receiver only
                // acks when its accrued cost is above 1, so no timeout is scheduled here.
                if (resolution.getCost() > 1) {
                    // multi-hop message: wait for a RECEIVED ack
                    scheduleMessageTimeout(sentAirChatMessage.getMessageMapKey());
                }
            } else {
                AirChatLogger.e(TAG, "No route to: " + destinationNodeId + " found. Try a different communication procedure");
            }
        } else {
            synchronized (mLock) {
                resolution = mBleRoutingTable.findBestRouteToSend(destinationNodeId);
            }
            if (resolution != null && mBleNeighbors.containsKey(resolution.getViaNode())) {
                AirChatMessage sentAirChatMessage = mMsgProcessor.sendTextMessage(mLocalNode, destinationNodeId, text,
                        mBleNeighbors.get(resolution.getViaNode()), resolution.getCost());
                // add the sent message to the list of sent messages along with the node's id to which it was sent
                addMessageToSentMap(sentAirChatMessage, resolution.getViaNode());
                AirChatLogger.d(TAG, "Routing resolution cost: " + resolution.getCost());
                if (resolution.getCost() > 1) {
                    // multi-hop message: wait for a RECEIVED ack
                    scheduleMessageTimeout(sentAirChatMessage.getMessageMapKey());
                }
            } else {
                AirChatLogger.e(TAG, "No route to: " + destinationNodeId + " found. Try a different communication procedure");
            }
        }
    }

    @Override
    public void sendJottMessage(String msgJson, String jottMsgId, String destinationNodeId) {
        // Unlike sendTextMessage, the message is created first and forwarded last, and the routing
        // lookups run without mLock. The jott id stored in the message is what ack and timeout
        // callbacks later report to the app.
        RoutingResolution resolution = mWifiRoutingTable.findBestRouteToSend(destinationNodeId);
        if (resolution != null) {
            if (mWifiNeighbors.containsKey(resolution.getViaNode())) { // it should contain, there could be a timing issue
                AirChatMessage sentAirChatMessage = mMsgProcessor.createJottMessage(mLocalNode, destinationNodeId,
                        msgJson, jottMsgId, resolution.getCost());
                // add the message to the list of sent messages along with the node's id to which it is sent,
                // before it is sent: its ack may come back before the send returns
                addMessageToSentMap(sentAirChatMessage, resolution.getViaNode());
                AirChatLogger.d(TAG, "Routing resolution cost: " + resolution.getCost());
                // The timeout is registered before forwarding as well, so an ack that arrives
                // quickly finds its entry in mMessageTimeouts and can cancel it.
                if (resolution.getCost() > 1) {
                    // multi-hop message: wait for a RECEIVED ack
                    scheduleMessageTimeout(sentAirChatMessage.getMessageMapKey());
                }
                mMsgProcessor.forwardMessage(mWifiNeighbors.get(resolution.getViaNode()), sentAirChatMessage);
            } else {
                AirChatLogger.e(TAG, "No route to: " + destinationNodeId + " found. Try a different communication procedure");
            }
        } else {
            resolution = mBleRoutingTable.findBestRouteToSend(destinationNodeId);
            if (resolution != null && mBleNeighbors.containsKey(resolution.getViaNode())) {
                AirChatMessage sentAirChatMessage = mMsgProcessor.createJottMessage(mLocalNode, destinationNodeId,
                        msgJson, jottMsgId, resolution.getCost());
                // add the message to the list of sent messages along with the node's id to which it is sent,
                // before it is sent: its ack may come back before the send returns
                addMessageToSentMap(sentAirChatMessage, resolution.getViaNode());
                AirChatLogger.d(TAG, "Routing resolution cost: " + resolution.getCost());
                if (resolution.getCost() > 1) {
                    // multi-hop message: wait for a RECEIVED ack
                    scheduleMessageTimeout(sentAirChatMessage.getMessageMapKey());
                }
                mMsgProcessor.forwardMessage(mBleNeighbors.get(resolution.getViaNode()), sentAirChatMessage);
            } else {
                AirChatLogger.e(TAG, "No route to: " + destinationNodeId + " found. Try a different communication procedure");
            }
        }
    }

    @Override
    public void requestUserInfo(String nodeId) {
        AirChatLogger.d(TAG, "request user info for node: " + nodeId);
        // check in wifi and then in ble
        RoutingResolution resolution = mWifiRoutingTable.findBestRouteToSend(nodeId);
        // Unlike the two send methods, this falls back to BLE also when the Wi-Fi via node is
        // missing from the neighbor map. No sent record or timeout is kept for requests; the
        // answer arrives as INFO_RESPONSE and reaches the app through setUserData.
        if (resolution != null && mWifiNeighbors.containsKey(resolution.getViaNode())) {
            AirChatLogger.d(TAG, "Routing resolution, via node: " + resolution.getViaNode() + " with cost: " + resolution.getCost());
            mMsgProcessor.sendUserInfoRequest(mLocalNode, nodeId, mWifiNeighbors.get(resolution.getViaNode()), resolution.getCost());
            AirChatLogger.d(TAG, "User info request sent to node: " + nodeId);
        } else {
            resolution = mBleRoutingTable.findBestRouteToSend(nodeId);
            if (resolution != null && mBleNeighbors.containsKey(resolution.getViaNode())) {
                AirChatLogger.d(TAG, "Routing resolution, via node: " + resolution.getViaNode() + " with cost: " + resolution.getCost());
                mMsgProcessor.sendUserInfoRequest(mLocalNode, nodeId, mBleNeighbors.get(resolution.getViaNode()), resolution.getCost());
                AirChatLogger.d(TAG, "User info request sent to node: " + nodeId);
            } else {
                AirChatLogger.e(TAG, "Trying to request user info. No route to: " + nodeId + " found. Try a different communication procedure");
            }
        }
    }

    // send message failed back to the sender to inform it that it can't receive the message
    private void sendFailedMessageToSender(AirChatMessage msg, String senderId, Node node) {
        // The node argument only selects the transport, while senderId chooses the neighbor; in
        // parseFailedMessage the two differ, since the failure is relayed to an earlier neighbor
        // over the transport the FAILED message arrived on. The message's origin, destination and
        // id are passed along.
        if (node.getNodeType() == Node.NODE_TYPE.BLE) {
            if (mBleNeighbors.containsKey(senderId)) {
                mMsgProcessor.sendMessageFailed(mBleNeighbors.get(senderId), msg.getOriginNode(), msg.getDestinationNode(), msg.getMessageId());
            } else {
                AirChatLogger.e(TAG, "Invalid mBleNeighbors list data: " + mBleNeighbors);
            }
        } else if (node.getNodeType() == Node.NODE_TYPE.WIFI_DIRECT) {
            if (mWifiNeighbors.containsKey(senderId)) {
                mMsgProcessor.sendMessageFailed(mWifiNeighbors.get(senderId), msg.getOriginNode(), msg.getDestinationNode(), msg.getMessageId());
            } else {
                AirChatLogger.e(TAG, "Invalid mWifiNeighbors list data: " + mWifiNeighbors);
            }
        }
    }

    private void addMessageToReceivedMap(AirChatMessage msg, String senderId) {
        // The first arrival stores the message and schedules its expiry; repeat arrivals with the
        // same key only append the sender. The 10000 ms expiry therefore counts from the first
        // arrival, not the latest.
        String msgMapKey = msg.getMessageMapKey();
        if (mReceivedMessages.containsKey(msgMapKey)) {
            mReceivedMessages.get(msgMapKey).addPassedNode(senderId);
        } else {
            msg.addPassedNode(senderId);
            mReceivedMessages.put(msgMapKey, msg);

            // Schedule a remove message task that will delete this message from the map in 10 seconds
            mTimer.schedule(new RemoveReceivedMessageTask(msgMapKey), 10000);
        }
    }

    // sent messages are forgotten after 20 seconds, once their 15 seconds timeout has been checked
    private void addMessageToSentMap(AirChatMessage msg, String receiverId) {
        // The same pattern applies to sends. This passed-nodes list is what findBestRouteToForward
        // receives as neighbors to avoid, and the 20000 ms expiry counts from the first send.
        String msgMapKey = msg.getMessageMapKey();
        if (mSentMessages.containsKey(msgMapKey)) {
            mSentMessages.get(msgMapKey).addPassedNode(receiverId);
        } else {
            msg.addPassedNode(receiverId);
            mSentMessages.put(msgMapKey, msg);

            // Schedule a remove message task that will delete this message from the map in 20 seconds
            mTimer.schedule(new RemoveSentMessageTask(msgMapKey), 20000);
        }
    }

    /**
     * The containsKey guard makes run do nothing once cleanup has cleared the map. The log can
     * read the first passed node because one is always added before insertion.
     */
    class RemoveReceivedMessageTask extends TimerTask {
        private final String TAG = RemoveReceivedMessageTask.class.getSimpleName();
        private String mMsgId;

        public RemoveReceivedMessageTask(String messageId) {
            mMsgId = messageId;
        }

        @Override
        public void run() {
            if (mReceivedMessages.containsKey(mMsgId)) {
                AirChatMessage msg = mReceivedMessages.remove(mMsgId);
                AirChatLogger.d(TAG, mLocalNode.getNodeId() + ":Forgot about received message with id:" + msg.getMessageId() +
                        ", originating from:" + msg.getOriginNode() + ", received from node: " + msg.getPassedNodes().get(0));
            }
        }
    }

    /**
     * Sent records are removed whether or not an ack arrived. MessageTimeoutTask reports only
     * while the record exists, so its callback fires only if MESSAGE_TIMEOUT times
     * TIMESTAMP_CONVERSION_UNIT is below this 20000 ms delay.
     */
    class RemoveSentMessageTask extends TimerTask {
        private final String TAG = RemoveSentMessageTask.class.getSimpleName();
        private String mMsgId;

        public RemoveSentMessageTask(String messageId) {
            mMsgId = messageId;
        }

        @Override
        public void run() {
            if (mSentMessages.containsKey(mMsgId)) {
                AirChatMessage msg = mSentMessages.remove(mMsgId);
                AirChatLogger.d(TAG, mLocalNode.getNodeId() + ":Forgot about sent message with id:" + msg.getMessageId() +
                        ", destination:" + msg.getDestinationNode() + ", sent to node: " + msg.getPassedNodes().get(0));
            }
        }
    }

    // ########## Connectivity methods

    @VisibleForTesting
    public void disconnectNode() {
        // Test teardown stops all three timers and unregisters the processor's mock interface, but
        // leaves the neighbor and message maps as they are.
        mTimerActive = false;
        mTimer.cancel();
        mTimer.purge();
        mMsgProcessor.unregisterMockCommInterfaceFromBus();
        mBleRoutingTable.cleanupAndCancelTimer();
        mWifiRoutingTable.cleanupAndCancelTimer();
    }

    private void scheduleRoutingTableUpdate() {
        // The next pass is scheduled only while active, and the stored task is replaced so that
        // sendRoutingUpdateIfNecessary cancels the one actually pending.
        if (mTimerActive) {
            mSendRoutingTableTask = new SendRoutingTableTask();
            // schedule next timer for 20 seconds
            mTimer.schedule(mSendRoutingTableTask, Constants.ROUTING_UPDATE_INTERVAL * Constants.TIMESTAMP_CONVERSION_UNIT);
        }
    }

    private void scheduleMessageTimeout(String msgMapId) {
        // The task is stored under the same key as the sent record so that an ack can find and
        // cancel it. Scheduling the same key twice leaves only the later task in the map.
        MessageTimeoutTask timeoutTask = new MessageTimeoutTask(msgMapId);
        mTimer.schedule(timeoutTask, Constants.MESSAGE_TIMEOUT * Constants.TIMESTAMP_CONVERSION_UNIT);
        mMessageTimeouts.put(msgMapId, timeoutTask);
    }

    class MessageTimeoutTask extends TimerTask {
        private final String TAG = MessageTimeoutTask.class.getSimpleName();

        public MessageTimeoutTask(String msgId) {
            msgMapId = msgId;
        }

        private String msgMapId;

        @Override
        public void run() {
            // The task is not removed from mMessageTimeouts when it fires. An ack arriving after
            // the timeout, while the sent record still exists, therefore still triggers
            // messageReceived.
            if (mSentMessages.containsKey(msgMapId)) {
                AirChatMessage msg = mSentMessages.get(msgMapId);
                AirChatLogger.d(TAG, "AirChatMessage timeout\n" + msg);

                if (mCallback != null) {
                    mCallback.messageTimeout(msg.getJottMessageId());
                }
            }
        }
    }


    @Override
    public void startAirChat() {
        AirChatLogger.d(TAG, "start AirChat");
        // A fresh Timer is needed on each start because a cancelled Timer accepts no new tasks.
        // The task created below is never scheduled here; it only makes
        // sendRoutingUpdateIfNecessary non-inert, so broadcasts start on the first connection or
        // cost event and only for the BLE or MOCK communicator types.
        mTimer = new Timer();
        if (Constants.COMMUNICATOR_TYPE == AirChatMessageProcessor.CommunicatorType.BLE
                || Constants.COMMUNICATOR_TYPE == AirChatMessageProcessor.CommunicatorType.MOCK) {
            mSendRoutingTableTask = new SendRoutingTableTask();
        }
        mTimerActive = true;
        mBleRoutingTable.initTimer();
        mWifiRoutingTable.initTimer();

        // The processor starts last, after the timers exist, because incoming messages schedule
        // expiry tasks on mTimer.
        mMsgProcessor.startAirChat();
    }

    @Override
    public void stopAirChat() {
        // Messenger state is torn down before the processor stops, so no more tasks get scheduled
        // on the cancelled timer by this class's own broadcast chain.
        cleanupAirChatMessenger();
        mMsgProcessor.stopAirChat();
    }

    private void cleanupAirChatMessenger() {
        mTimerActive = false;
        if (Constants.COMMUNICATOR_TYPE == AirChatMessageProcessor.CommunicatorType.BLE
                || Constants.COMMUNICATOR_TYPE == AirChatMessageProcessor.CommunicatorType.MOCK) {
            // The task exists only for these communicator types, matching startAirChat.
            mSendRoutingTableTask.cancel();
        }
        // After cancel, the timer rejects new tasks until startAirChat creates another one.
        mTimer.cancel();
        mTimer.purge();
        mBleRoutingTable.cleanupAndCancelTimer();
        mWifiRoutingTable.cleanupAndCancelTimer();
        // reset the rest of the fields:
        mRoutingUpdateTimestamp = 0;
        // Clearing neighbors and resetting the timestamp to 0 means the next start begins empty,
        // and its first event triggers a broadcast without waiting for the rate limit.
        mBleNeighbors.clear();
        mWifiNeighbors.clear();
        mMessageTimeouts.clear();
        mReceivedMessages.clear();
    }

    @Override
    public void registerAirChatMessengerEventCallback(AirChatMessengerEvent callback) {
        mCallback = callback;
    }

    @Override
    public void unregisterAirChatMessengerEventCallback() {
        mCallback = null;
    }

    @Override
    public Set<String> getAllConnectedNodes() {
        // The result is the Wi-Fi nodes plus the BLE nodes whose id is not a key in the Wi-Fi
        // table. For example, Wi-Fi {A, B} and BLE {B, C} give {A, B, C}.
        synchronized (mLock) {
            Map<String, RoutingEntryList<RoutingTableEntry>> wifitable = mWifiRoutingTable.getmRoutingTable();
            Set<String> nodes = new HashSet<>();
            Set<String> bleNodes = new HashSet<>();
            nodes.addAll(mWifiRoutingTable.getAllConnectedNodes());
            bleNodes.addAll(mBleRoutingTable.getAllConnectedNodes());
            for (String node : bleNodes) {
                if (!wifitable.containsKey(node))
                    nodes.add(node);
            }
            return nodes;
        }
    }

    @Override
    public int getBestCostForNode(String nodeId) {
        synchronized (mLock) {
            // Only the BLE table is consulted; Wi-Fi costs are not reflected in the result.
            return mBleRoutingTable.getBestCostForNode(nodeId);
        }
    }

    @Override
    public void setLowPowerMode(boolean enabled) {
        mMsgProcessor.setLowPowerMode(enabled);
    }

    @Override
    public void neighborConnected(String nodeId) {
        // Each of the five routing table events follows the same pattern: notify the app if
        // registered, then request a rate-limited routing broadcast.
        if (mCallback != null) {
            mCallback.neighborConnected(nodeId);
        }
        sendRoutingUpdateIfNecessary();
    }

    @Override
    public void neighborDisconnected(String nodeId) {
        if (mCallback != null) {
            mCallback.neighborDisconnected(nodeId);
        }
        sendRoutingUpdateIfNecessary();
    }

    @Override
    public void nodeConnected(String nodeId) {
        if (mCallback != null) {
            mCallback.nodeConnected(nodeId);
        }
        sendRoutingUpdateIfNecessary();
    }

    @Override
    public void nodeDisconnected(String nodeId) {
        if (mCallback != null) {
            mCallback.nodeDisconnected(nodeId);
        }
        sendRoutingUpdateIfNecessary();
    }

    @Override
    public void nodeBestCostChanged(String nodeId, int bestCost) {
        if (mCallback != null) {
            mCallback.nodeBestCostChanged(nodeId, bestCost);
        }
        sendRoutingUpdateIfNecessary();
    }

    @Override
    public MultipleDevicesManager.AirChatMode getAirChatMode() {
        return mMsgProcessor.getAirChatMode();
    }

}
