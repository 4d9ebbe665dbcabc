/*
 * Names the local broadcast action for network errors, the extra key that holds the kind of error,
 * and the values JLErrorListener stores under that key.
 */
package com.ixsatro.android.commonlibrary.networks.listeners;

public class JLConstants {
    
    //intent filter action for broadcast
    public static final String NETWORK_ERROR = "network_error";
    //intent filter extra action for network error
    public static final String NETWORK_ERROR_ACTION = "action";
    public static final String NETWORK_ERROR_FORCE_LOGOUT = "force_logout";
    public static final String NETWORK_ERROR_FORCE_UPDATE = "force_update";
    public static final String NETWORK_ERROR_MAINTENCE = "maintence";
    public static final String NETWORK_ERROR_SCHOOL_LOCKED = "locked";
    /**
     * Used both as an action value and as the extra key that carries the server's message text.
     */
    public static final String NETWORK_ERROR_MESSAGE = "error_message";
    public static final String NETWORK_ERROR_MESSAGE_GENERIC = "error_message_generic";
}
