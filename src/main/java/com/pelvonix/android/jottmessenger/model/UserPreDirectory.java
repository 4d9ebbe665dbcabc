/*
 * A directory entry for one user; toString prints userId, name and profile for logging.
 */
package com.pelvonix.android.jottmessenger.model;

public class UserPreDirectory extends DataPreDirectory {
	public String userId;

	@Override
	public String toString(){
		// The output looks like "userId:x\nname:y\nprofile:z\n", with "null" for unset fields.
		StringBuilder sb = new StringBuilder();
		sb.append("userId:").append(userId).append("\n");
		sb.append("name:").append(name).append("\n");
		sb.append("profile:").append(profile).append("\n");
		return sb.toString();
	}
}
