/*
 * Acknowledgement built from the same four ids; its getType comes from a superclass.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class SentMessage extends AbstractAckMessage {

	public SentMessage(String groupId, String clientId, String messageId, String senderUserId) {
		super(groupId, clientId, messageId, senderUserId);
	}
}
