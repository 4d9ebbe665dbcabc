/*
 * Marker type with no fields, so its instances carry no data.
 */
package com.pelvonix.android.jottmessenger.model;

public class DeviceContactsUpdateCompleted {
	
	public DeviceContactsUpdateCompleted() {
	}
}
