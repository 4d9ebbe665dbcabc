/*
 * Holds the routing module's shared tuning values and the short key strings used in message
 * dictionaries, all as static fields. The communicator type at the end is the only non-final
 * field; the AirChatMessageProcessor constructor reads it once to pick its transport, BLE by
 * default giving a BleCommunicationManager, so a change affects only processors built afterward.
 */
package com.pelvonix.airchat.routing;

public class Constants {

    public static final int KEEP_MESSAGE_SENDER_DURATION = 10;
    public static final int KEEP_MESSAGE_DESTINATION_DURATION = 10;
    public static final int ROUTING_UPDATE_INTERVAL = 20;
    public static final int ROUTING_UPDATE_LIMIT = 5;
    public static final int IGNORE_ADD_SUB_ENTRY_DURATION = 10;
    /**
     * Derived from the update limit: 5 × 3 = 15, so it follows any change to ROUTING_UPDATE_LIMIT.
     */
    public static final int MESSAGE_TIMEOUT = ROUTING_UPDATE_LIMIT * 3;
    public static final int TIMESTAMP_CONVERSION_UNIT = 1000; // Unit of conversion for all timestamp thresholds in the routing module from currentTimeMillis

    /**
     * Several keys below share the value "i" (failed, received and user-info), so they cannot be
     * told apart by value alone.
     */
    public static final String CONNECTIONS_DICTIONARY_KEY = "c";
    public static final String MESSAGE_DICTIONARY_TIMESTAMP = "w";
    public static final String MESSAGE_DICTIONARY_SENDER_FIRST_NAME = "n";
    public static final String MESSAGE_DICTIONARY_SENDER_ID = "f";
    public static final String MESSAGE_DICTIONARY_BODY = "m";
    public static final String FAILED_DICTIONARY_DESTINATION_KEY = "d";
    public static final String FAILED_DICTIONARY_ORIGIN_KEY = "o";
    public static final String FAILED_DICTIONARY_MESSAGE_ID_KEY = "i";
    public static final String RECEIVED_DICTIONARY_MESSAGE_ID_KEY = "i";
    public static final String REMOTE_USER_INFO_DICTIONARY_KEY = "rinfo";

    public static final String MESSAGE_DICTIONARY_TYPE = "t";
    public static final String MESSAGE_DICTIONARY_MSG_ID = "u";

    // Blocking Status dictionary key
    public static final String MESSAGE_DICTIONARY_BLOCKING_INFO = "b";

    // User Info dictionary keys
    public static final String USER_INFO_DICTIONARY_KEY = "i";
    public static final String USER_INFO_DICTIONARY_USER_ID = "user";
    public static final String USER_INFO_DICTIONARY_GROUP_ID = "groupId";
    public static final String USER_INFO_DICTIONARY_SCHOOL_ID = "schoolId";
    public static final String USER_INFO_DICTIONARY_SCHOOL_NAME = "schoolName";
    public static final String USER_INFO_DICTIONARY_NAME = "name";

    /**
     * Also derived: 5 × 4 = 20; changing ROUTING_UPDATE_LIMIT rescales both this and
     * MESSAGE_TIMEOUT.
     */
    public static final int NODE_DISTANCE_LIMIT = ROUTING_UPDATE_LIMIT * 4;

    // Define the Communicator to run as
    public static AirChatMessageProcessor.CommunicatorType COMMUNICATOR_TYPE =
            AirChatMessageProcessor.CommunicatorType.BLE;
}
