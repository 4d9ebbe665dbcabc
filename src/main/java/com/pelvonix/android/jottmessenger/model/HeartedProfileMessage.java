/*
 * Plain data holder with a viewed user id, message text, media and a name.
 */
package com.pelvonix.android.jottmessenger.model;

public class HeartedProfileMessage {

	public String viewUserId;

    public String message;

    public ProfileMedia media;

    public String name;

}
