/*
 * Group event of type 26 carrying the new group name under the key "gname".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class ChangeGroupNameMessage extends AbstractGroupMessage {

	@SerializedName("gname")
	public String newName;
	
	@Override
	public int getType() {
		return 26;
	}

}
