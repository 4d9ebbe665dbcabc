/*
 * Type 12 group message with no fields of its own.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class LeftGroupMessage extends AbstractGroupMessage {
	@Override
	public int getType() {
		return 12;
	}
}
