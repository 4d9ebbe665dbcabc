/*
 * Gson model in which the JSON key profile fills profileImageUrl and username fills userName,
 * while name maps directly.
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.SerializedName;

public class IGUser {
	
	@SerializedName("profile")
	public String profileImageUrl;
	
	public String name;
	
	@SerializedName("username")
	public String userName;
}
