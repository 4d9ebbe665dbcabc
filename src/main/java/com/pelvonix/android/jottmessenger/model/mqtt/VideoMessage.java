/*
 * Gson maps its url, expiry and group id to the JSON keys l, e and g, and getType reports 18.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class VideoMessage extends AbstractBasicTimedMessage {
	@SerializedName("l")
	public String url;

	@SerializedName("e")
	public Integer expiry;

	@SerializedName("g")
	public String groupId;

	@Override
	public int getType() {
		return 18;
	}
}
