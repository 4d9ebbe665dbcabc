/*
 * Type 31 timed message carrying a story type.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class StoryCommentMessage extends AbstractBasicTimedMessage {
	public String storyType;

	@Override
	public int getType() {
		return 31;
	}
}
