/*
 * Type 11 group message whose contactUserId is read from key "p_id".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class JoinedGroupMessage extends AbstractGroupMessage {
	@SerializedName("p_id")
	public String contactUserId;

	public String uid;

	@Override
	public int getType() {
		return 11;
	}
}
