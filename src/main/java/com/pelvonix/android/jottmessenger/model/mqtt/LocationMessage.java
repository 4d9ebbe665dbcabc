/*
 * Type 30 timed message carrying a map point, with the expiry under "e" and the group id under
 * "g".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationMessage extends AbstractBasicTimedMessage {
	/**
	 * Boxed, so it stays null when "e" is missing, unlike the int expiry in
	 * ImagePlaceholderMessage.
	 */
	@SerializedName("e")
	public Integer expiry;

	@SerializedName("g")
	public String groupId;

	public Location location;

	public static class Location implements Serializable {
		public double latitue;

		public double longitude;
	}

	@Override
	public int getType() {
		return 30;
	}
}
