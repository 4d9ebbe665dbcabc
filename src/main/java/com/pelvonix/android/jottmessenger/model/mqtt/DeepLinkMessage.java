/*
 * Timed message of type 21 carrying a link under the key "l".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class DeepLinkMessage extends AbstractBasicTimedMessage {

	@SerializedName("l")
	public String link;

	@Override
	public int getType() {
		return 21;
	}
}
