/*
 * Message of type -1 carrying a token, a user id, a sender id, a Payload under "m", media items
 * and a client action under "x". It extends AbstractMessage rather than AbstractIdMessage.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.model.MQTTMediaData;

import java.util.List;

public class ControlMessage extends AbstractMessage {

	@SerializedName("tk")
	public String token;

    @SerializedName("uid")
    public String userId;

	@SerializedName("f")
	public String senderUserId;

	@SerializedName("m")
	public Payload payload;

	@SerializedName("media")
	public List<MQTTMediaData> medias;

	@SerializedName("x")
	public String clientAction;

	@Override
	public int getType() {
		return -1;
	}
}
