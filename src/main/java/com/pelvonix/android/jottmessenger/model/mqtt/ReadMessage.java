/*
 * Type 2 acknowledgement built from the group, client, message and sender ids.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class ReadMessage extends AbstractAckMessage {

	public ReadMessage(String groupId, String clientId, String messageId, String senderUserId) {
		super(groupId, clientId, messageId, senderUserId);
	}

	@Override
	public int getType() {
		return 2;
	}
}
