/*
 * Type 5 message with the sender under "f" and the group under "g".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class TypingMessage extends AbstractIdMessage {
	@SerializedName("f")
	public String senderUserId;

	@SerializedName("g")
	public String groupId;

	@Override
	public int getType() {
		return 5;
	}
}
