/*
 * Adds a device-contact id and a record id to DataPreDirectory, and prints those two with the
 * inherited name and profile, one per line.
 */
package com.pelvonix.android.jottmessenger.model;

public class DeviceContactPreDirectory extends DataPreDirectory {
	public String dcId;
	public String recordId;
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("dcId:").append(dcId).append("\n");
		sb.append("name:").append(name).append("\n");
		sb.append("recordId:").append(recordId).append("\n");
		sb.append("profile:").append(profile).append("\n");
		return sb.toString();
	}
}
