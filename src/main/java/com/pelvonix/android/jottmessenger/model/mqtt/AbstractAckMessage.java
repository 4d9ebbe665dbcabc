/*
 * Base for acknowledgement messages; the constructor stores the client id as messageGuid (key "u")
 * alongside the message id, group and sender under the keys "i", "g" and "f".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public abstract class AbstractAckMessage extends AbstractIdMessage {

	@SerializedName("f")
	public String senderUserId;

	@SerializedName("g")
	public String groupId;

	@SerializedName("i")
	public String messageId;

	public AbstractAckMessage(String groupId, String clientId, String messageId, String senderUserId) {
		this.messageGuid = clientId;
		this.messageId = messageId;
		this.groupId = groupId;
		this.senderUserId = senderUserId;
	}

}
