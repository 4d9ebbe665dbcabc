/*
 * Timed message that reports its type as 15.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class AddedYouBackMessage extends AbstractBasicTimedMessage{
	@Override
	public int getType() {
		return 15;
	}
}
