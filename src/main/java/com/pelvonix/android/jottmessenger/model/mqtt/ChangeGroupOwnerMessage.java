/*
 * Group event of type 27 carrying a uid under the key "uid".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class ChangeGroupOwnerMessage extends AbstractGroupMessage {

	@SerializedName("uid")
	public String uid;
	
	@Override
	public int getType() {
		return 27;
	}
}
