/*
 * Timed message that reports its type as 14.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class AddedYouMessage extends AbstractBasicTimedMessage{
	@Override
	public int getType() {
		return 14;
	}
}
