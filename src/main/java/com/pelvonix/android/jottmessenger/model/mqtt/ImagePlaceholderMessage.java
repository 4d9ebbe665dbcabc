/*
 * Type 6 timed message with an expiry under key "e" and a group id under "g".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class ImagePlaceholderMessage extends AbstractBasicTimedMessage {
	@SerializedName("e")
	public int expiry;

	@SerializedName("g")
	public String groupId;

	@Override
	public int getType() {
		return 6;
	}
}
