/*
 * Message of type 3 that adds a contact id ("p_id") and a group id; PHOTO and MESSAGE hold two
 * fixed phrases for callers to use.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class HeartedMessage extends AbstractBasicMessage {
	
	public static final String PHOTO = "your photo";
	public static final String MESSAGE = "your message";
	
	@SerializedName("p_id")
	public String contactUserId;

	@SerializedName("g")
	public String groupId;
	
	@Override
	public int getType() {
		return 3;
	}
}
