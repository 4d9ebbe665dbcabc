/*
 * Id message for a media item; getType is not overridden here, so its type code comes from a
 * superclass.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class ProfileMessage extends AbstractIdMessage {
	@SerializedName("id")
	public String mediaId;

	@SerializedName("n")
	public String senderName;

	@SerializedName("f")
	public String senderUserId;
}
