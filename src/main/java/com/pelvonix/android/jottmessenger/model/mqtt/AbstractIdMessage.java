package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Server message data that use a unique message id (UUID)
 * 
 */
public class AbstractIdMessage extends AbstractMessage {
	@SerializedName("u")
	public String messageGuid;

	/**
	 * Returns the inherited type value; subclasses override this with a fixed code.
	 */
	@Override
	public int getType() {
		return type;
	}

}
