/*
 * Type 23 group message that names the removed member.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class RemoveGroupMemberMessage extends AbstractGroupMessage {
	public String removeeId;

	@Override
	public int getType() {
		return 23;
	}
}
