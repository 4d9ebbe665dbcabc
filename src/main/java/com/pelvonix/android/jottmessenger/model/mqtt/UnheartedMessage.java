/*
 * Type 4 acknowledgement built from the group, client, message and sender ids.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class UnheartedMessage extends AbstractAckMessage {

	public UnheartedMessage(String groupId, String clientId, String messageId, String senderUserId) {
		super(groupId, clientId, messageId, senderUserId);
	}

	@Override
	public int getType() {
		return 4;
	}
}
