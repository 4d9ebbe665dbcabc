/*
 * Group event of type 10 that adds no fields.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class GroupCreationMessage extends AbstractGroupMessage {

	@Override
	public int getType() {
		return 10;
	}

}
