/*
 * Serializable group member entry with id, name, profile, an added-by-you flag, and integer mute,
 * platform and unmute-time values.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

public class GroupUser implements Serializable{
	
    public String userId;
	public String name;
	public String profile;
	public boolean addedByYou;
	public int mute;
	public int platform;
	public int pushUnmuteTime;
}
