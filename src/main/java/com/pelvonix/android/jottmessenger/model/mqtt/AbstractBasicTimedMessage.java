/*
 * Adds a timestamp (key "w"), a "to" value defaulting to empty and an "amfs" value defaulting to
 * 0.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public abstract class AbstractBasicTimedMessage extends AbstractBasicMessage {
	@SerializedName("w")
	public double timestamp;

	@SerializedName("to")
	public String to = "";

	@SerializedName("amfs")
	public Integer amfs = 0;
}
