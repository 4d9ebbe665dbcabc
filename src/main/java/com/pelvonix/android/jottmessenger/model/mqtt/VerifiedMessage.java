/*
 * Type 9 timed message with no fields of its own.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class VerifiedMessage extends AbstractBasicTimedMessage {
	@Override
	public int getType() {
		return 9;
	}
}
