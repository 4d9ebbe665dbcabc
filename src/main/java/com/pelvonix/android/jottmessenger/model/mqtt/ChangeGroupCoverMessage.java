/*
 * Group event of type 25 carrying a guid, a cover and a chat image under key "l".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

public class ChangeGroupCoverMessage extends AbstractGroupMessage {

	public String guid;
	public String cover;
	
	@SerializedName("l")
	public String chatImage;
	
	@Override
	public int getType() {
		return 25;
	}

}
