/*
 * Group event of type 24 that adds no fields.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class DeleteGroupMessage extends AbstractGroupMessage {

	@Override
	public int getType() {
		return 24;
	}

}
