package com.pelvonix.airchat.routing.model.message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * This object is what is sent in chat messages.
 * The msgId and payload are used by the application. The other information is
 * used for message routing.
 */
public class AirChatMessage
{
    // The short field names are the keys of the serialized message
    private long i;
    private int a;
    private int r;
    private int t;
    private String o;
    private String d;
    private JsonObject m; // JSON body of the message

    // These fields are transient and should never be serialized
    private transient List<String> mPassedNodes;
    private transient String mJottMessageId;


    /**
     * Copy constructor. The dictionary is not copied.
     * @param msg The AirChatMessage object to copy data from
     */
    public AirChatMessage(AirChatMessage msg)
    {
        // The copy leaves the dictionary null, so getDictionary() on a copy throws
        // NullPointerException until a dictionary is set. The passed-node list also starts empty
        // rather than being shared.
        i = msg.getMessageId();
        a = msg.getAccruedCost();
        r = msg.getRemainingCost();
        // Stores the ordinal, which must match getTypeValue() because setType() writes that value
        // and getType() reads it back as an index into values().
        t = msg.getType().ordinal();
        o = msg.getOriginNode();
        d = msg.getDestinationNode();

        mPassedNodes = new ArrayList<>();
    }

    /**
    * Constructs a chat message with no accrued cost and a remaining cost of 5.
    */
    public AirChatMessage(long mMessageId, MessageType mType)
    {
        i = mMessageId;
        t = mType.ordinal();
        a = 0;
        // A new message may make 5 more hops before its remaining cost reaches 0.
        r = 5;

        mPassedNodes = new ArrayList<>();
    }

    public MessageType getType() {
        // A stored value outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
        return MessageType.values()[t];
    }

    public void setType(MessageType mType) {
        t = mType.getTypeValue();
    }

    public String getOriginNode() {
        return o;
    }

    public void setOriginNode(String mOrigin) {
        o = mOrigin;
    }

    public String getDestinationNode() {
        return d;
    }

    public void setDestinationNode(String mDestination) {
        d = mDestination;
    }

    public long getMessageId() {
        return i;
    }

    public void setMessageId(long mMessageId) {
        i = mMessageId;
    }

    public int getAccruedCost() {
        return a;
    }

    public void setAccruedCost(int mAccruedCost) {
        a = mAccruedCost;
    }

    public int getRemainingCost() {
        return r;
    }

    public void setRemainingCost(int mRemainingCost) {
        r = mRemainingCost;
    }

    public String getDictionary() {
        // Throws NullPointerException while no dictionary has been set.
        return m.toString();
    }

    public void setDictionary(String dictionary) {
        JsonParser parser = new JsonParser();
        // JSON that is an array or a primitive fails this cast with ClassCastException.
        m = (JsonObject) parser.parse(dictionary);
    }

    public void setDictionary(JsonObject json) {
        m = json;
    }

    /**
     * Increments the accrued cost.
     */
    public void increaseAccruedCost() {
        a++;
    }

    /**
     * Decrements the remaining cost.
     */
    public void decreaseRemainingCost() {
        // There is no lower bound, so repeated calls can make the cost negative.
        r--;
    }

    /**
     * Set the cost for the message
     * @param remainingCost    Total remaining cost for message
     */
    public void resetCost(int remainingCost)
    {
        // Set the accrued cost to 0 and set the given value as the remaining
        // cost
        a = 0;
        // For example, resetCost(5) gives accrued 0 and remaining 5, the same as a new message.
        r = remainingCost;
    }


    // ************************************
    // Message Sequence Number Map Management Methods
    // ************************************

    public String getMessageMapKey() {
        // Unique only per origin. Origin "nodeA" with id 42 gives "nodeA_42", and a null origin
        // gives "null_42".
        return constructMsgMapKey(o, i);
    }

    // ***************************************
    // Methods to support broadcasting messages
    // ***************************************

    public void addPassedNode(String nodeId) {
        // Gson skips transient fields, and deserialized instances may not run these constructors,
        // so the list can be null here.
        if (mPassedNodes == null) {
            mPassedNodes = new ArrayList<>();
        }

        mPassedNodes.add(nodeId);
    }

    public void removePassedNode(String nodeId) {
        if (mPassedNodes == null) {
            mPassedNodes = new ArrayList<>();
        }

        mPassedNodes.remove(nodeId);
    }

    public boolean isPassedNode(String nodeId) {

        // A null list means no node has been recorded yet.
        if (mPassedNodes == null) {
            mPassedNodes = new ArrayList<>();
            return false;
        }

        return mPassedNodes.contains(nodeId);
    }

    public List<String> getPassedNodes() {
        // This returns the live list, so callers' changes affect this message. It can still be
        // null if no list method has run since deserialization.
        return mPassedNodes;
    }

    public String getJottMessageId() {
        return mJottMessageId;
    }

    public void setJottMessageId(String msgId) {
        mJottMessageId = msgId;
    }

    @Override
    public String toString()
    {
        // Construct message header
        String result = "AirChatMessage Id: " + i + "\n";
        result += "AirChatMessage Type: " + getType().name() + "\n";
        result += "Origin node: " + o + "\n";
        result += "Destination node: " + d + "\n";
        result += "Accrued cost: " + a + "\n";
        result += "Remaining cost: " + r + "\n";

        // Add the body of the message
        result += "Body: " + m;

        return result;
    }

    /**
     * Construct a message map key given the origin node and message ID
     */
    public static String constructMsgMapKey(String origin, long msgId) {
        return origin + "_" + msgId;
    }

    /**
     * Construct a message map key given the origin node and message ID
     */
    public static String constructMsgMapKey(String origin, String msgId) {
        return origin + "_" + msgId;
    }
}
