/*
 * Acknowledgement of type 1; its constructor passes the group, client id, message id and sender
 * straight to AbstractAckMessage.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class DeliveredMessage extends AbstractAckMessage {

	public DeliveredMessage(String groupId, String clientId, String messageId, String senderUserId) {
		super(groupId, clientId, messageId, senderUserId);
	}

	@Override
	public int getType() {
		return 1;
	}

}
