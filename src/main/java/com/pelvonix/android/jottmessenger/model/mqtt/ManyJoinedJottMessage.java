/*
 * Type 16 timed message with no fields of its own.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class ManyJoinedJottMessage extends AbstractBasicTimedMessage {
	@Override
	public int getType() {
		return 16;
	}
}
