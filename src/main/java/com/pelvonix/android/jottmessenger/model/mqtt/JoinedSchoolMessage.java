/*
 * Type 13 timed message with the school id under "sid" and the user id under "uid".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class JoinedSchoolMessage extends AbstractBasicTimedMessage {
	@SerializedName("sid")
	public String schoolId;

	@SerializedName("uid")
	public String userId;

	@Override
	public int getType() {
		return 13;
	}
}
