/*
 * Type 8 timed message with the user id under "uid".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class VerificationRequestMessage extends AbstractBasicTimedMessage {
	@SerializedName("uid")
	public String userId;

	@Override
	public int getType() {
		return 8;
	}
}
