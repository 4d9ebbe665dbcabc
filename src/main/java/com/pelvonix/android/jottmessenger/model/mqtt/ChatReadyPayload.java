/*
 * Gson target for one "aInfo" entry: a user id, an action string and a list of user ids.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatReadyPayload {
	@SerializedName("uId")
	public String userId;

	@SerializedName("a")
	public String action;

	@SerializedName("uIds")
	public List<String> userIds;
}
