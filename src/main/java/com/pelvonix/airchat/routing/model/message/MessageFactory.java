package com.pelvonix.airchat.routing.model.message;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvonix.airchat.routing.model.Node;
import com.pelvonix.airchat.routing.model.UserData;

import java.util.Map;

public class MessageFactory
{
    /**
     * Shared by every generator and pre-incremented, so ids start at 1 and are never reused for
     * any message type while the process runs.
     */
    private static long sCurrentId = 0;


    /**
     * Generate an AirChat message wrapping a JSON representation of a basic
     * Jott text message sent from the local node.
     */
    public static AirChatMessage generateTextMessage(String msgText,
            Node localNode,
            String jottMsgId)
    {
        // Construct the AirChat message
        AirChatMessage message = new AirChatMessage(++sCurrentId,
                MessageType.MESSAGE);

        // Construct the Jott message
        JsonObject jsonMessage = new JsonObject();
        // Keys mirror the JottMessage field names so this object can be read back as a
        // JottMessage.
        jsonMessage.addProperty("b", false);
        jsonMessage.addProperty("f", localNode.getNodeId());
        jsonMessage.addProperty("m", msgText);
        // Uses the first space-separated token; a username starting with a space yields "" here.
        jsonMessage.addProperty("n", localNode.getUsername().split(" ")[0]);
        jsonMessage.addProperty("t", JottMessage.TextMessageType.TEXT.ordinal());
        jsonMessage.addProperty("u", jottMsgId);
        // Stored in seconds, not millis; readers call JottMessage.convertTimestampToMillis() after
        // parsing.
        jsonMessage.addProperty("w", System.currentTimeMillis() / 1000l);

        // Set the Jott message as the dictionary of the AirChat message
        message.setDictionary(jsonMessage);

        return message;
    }

    /**
     * Generate an AirChat message wrapping the given JSON representation of a
     * Jott Message.
     */
    public static AirChatMessage generateJottMessage(String msgJson)
    {
        // Construct the AirChat message
        AirChatMessage message = new AirChatMessage(++sCurrentId, MessageType.MESSAGE);

        // Set the Jott message as the dictionary of the AirChat message
        JsonParser parser = new JsonParser();
        // Throws ClassCastException when the JSON is not an object.
        JsonObject dictionary = (JsonObject) parser.parse(msgJson);
        message.setDictionary(dictionary);

        return message;
    }

    public static AirChatMessage generateReceivedMessage(long messageId)
    {
        // Create the full message to return
        AirChatMessage message = new AirChatMessage(++sCurrentId, MessageType.RECEIVED);

        // Add in the sequence number for the message that was received
        JsonObject dictionary = new JsonObject();
        // Refers to the received message's id, not to this message's id.
        dictionary.addProperty("i", messageId);
        message.setDictionary(dictionary);

        return message;
    }

    public static AirChatMessage generateFailedMessage(String originId,
            String destinationId,
            long messageId)
    {
        // Create the full failed message
        AirChatMessage message = new AirChatMessage(++sCurrentId, MessageType.FAILED);

        // Add the origin node ID, destination node ID, and the sequence number
        // of the failed message to the dictionary of the AirChatMessage
        JsonObject dictionary = new JsonObject();
        dictionary.addProperty("o", originId);
        dictionary.addProperty("d", destinationId);
        // These keys repeat the header names of the failed message so the receiver can rebuild its
        // map key.
        dictionary.addProperty("i", messageId);
        message.setDictionary(dictionary);

        return message;
    }

    /**
     * Constructs a connection message to send connected nodes information
     * about the node's connections.
     */
    public static AirChatMessage generateConnectionsMessage(Map routingTable, Gson gson)
    {
        // Create the full message to return
        AirChatMessage message = new AirChatMessage(++sCurrentId,
                MessageType.CONNECTIONS);

        // Convert the map to a JSON object
        String mapJson = gson.toJson(routingTable);
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(mapJson);

        // Insert the json representation of the table into the JSON representation
        // of the message
        JsonObject dictionary = new JsonObject();
        dictionary.add("c", element);
        message.setDictionary(dictionary);

        return message;
    }

    /**
     * Constructs a message to request the user info of a connected node
     */
    public static AirChatMessage generateUserInfoRequestMessage()
    {
        // Create the full message to return
        AirChatMessage message = new AirChatMessage(++sCurrentId,
                MessageType.INFO_REQUEST);

        // Set the request type
        JsonObject dictionary = new JsonObject();
        // Request type 0 is the only value this factory sends.
        dictionary.addProperty("t", 0);
        message.setDictionary(dictionary);

        return message;
    }

    /**
     * Constructs a message to respond to a request for user info
     */
    public static AirChatMessage generateUserInfoResponseMessage(UserData userData,
            long msgId)
    {
        // Create the full message to return
        AirChatMessage message = new AirChatMessage(++sCurrentId,
                MessageType.INFO_RESPONSE);

        // Create the dictionary
        JsonObject dictionary = new JsonObject();

        JsonObject userPayload = new JsonObject();
        userPayload.addProperty("name", userData.getName());
        userPayload.addProperty("user", userData.getNodeId());
        userPayload.addProperty("groupId", userData.getGroupId());
        // A school id of -1 leaves out the name, but schoolId itself is always sent.
        if (userData.getSchoolId() != -1) {
            userPayload.addProperty("schoolName", userData.getSchoolName());
        }
        userPayload.addProperty("schoolId", userData.getSchoolId());

        dictionary.add("rinfo", userPayload);
        // The id of the request being answered, for matching on the requester.
        dictionary.addProperty("i", msgId);
        dictionary.addProperty("t", 0);

        // Add the payload to the message
        message.setDictionary(dictionary);

        return message;
    }
}
