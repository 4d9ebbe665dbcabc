package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class ImageMessage extends AbstractBasicTimedMessage {

	@SerializedName("l")
	public String url;

	/**
	 * Unlike in ChatMessage, expiry has no default, so it is null when "e" is absent.
	 */
	@SerializedName("e")
	public Integer expiry;

	@SerializedName("g")
	public String groupId;

	/**
	 * The height of the image
	 */
	@SerializedName("ih")
	public int imageHeight;

	/**
	 * The width of the image
	 */
	@SerializedName("iw")
	public int imageWidth;

	@Override
	public int getType() {
		return 7;
	}
	
}
