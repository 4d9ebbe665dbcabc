/*
 * Pairs a message guid with its heart state, both set by the constructor.
 */
package com.pelvonix.android.jottmessenger.model;

public class HeartMessageUpdated {
	
	public String messageGuid;
	public boolean isHearted;
	
    public HeartMessageUpdated(String guid, boolean heart) {
	    	this.messageGuid = guid;
	    	this.isHearted = heart;
    }
}
