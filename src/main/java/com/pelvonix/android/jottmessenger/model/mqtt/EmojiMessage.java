/*
 * ChatMessage with all of its fields, reporting type 28 instead of 0.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class EmojiMessage extends ChatMessage {
	@Override
	public int getType() {
		return 28;
	}
}
