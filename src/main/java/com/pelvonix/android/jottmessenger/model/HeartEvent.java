/*
 * Wraps a single ProfileMedia given at construction and exposes it as a public field.
 */
package com.pelvonix.android.jottmessenger.model;

public class HeartEvent {
	public ProfileMedia profileMedia;
	
	public HeartEvent(ProfileMedia pm){
		this.profileMedia = pm;
	}
}
