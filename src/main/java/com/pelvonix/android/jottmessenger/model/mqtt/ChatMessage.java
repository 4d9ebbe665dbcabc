/*
 * Timed chat message of type 0 that adds a group id, a school id and an expiry (key "e", default
 * 0). Its toString prints a one-line summary, multiplying the timestamp by 1000 to get the
 * milliseconds that %tc expects.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class ChatMessage extends AbstractBasicTimedMessage {

	@SerializedName("g")
	public String groupId;

	@SerializedName("e")
	public Integer expiry = 0;

	public static final int EXPIRY_SCREENSHOT = -2;

	@SerializedName("sid")
	public String schoolId;

	@Override
	public String toString() {
		return String.format("[ChatMessage][Topic: %s][Timestamp: %tc][Type: %d][From: %s - %s][Message: %s - %s]",
				topic, (long)(timestamp *1000), type, senderUserId, senderName, messageId, message);
	}

	@Override
	public int getType() {
		return 0;
	}
}
