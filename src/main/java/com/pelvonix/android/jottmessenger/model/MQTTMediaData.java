/*
 * Media entry extending BaseMessage. Gson reads it from short JSON keys (id, t, o, pre, permanent,
 * ex, ct, cr) into the named fields, and an empty constructor is provided.
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.SerializedName;

public class MQTTMediaData extends BaseMessage {

	@SerializedName("id")
	public String mediaId;

	@SerializedName("t")
	public String mediaType;

	@SerializedName("o")
	public int order;

	@SerializedName("pre")
	public String stillImage;

	@SerializedName("permanent")
	public int permanent;
	
	@SerializedName("ex")
	public long expiration;
	
	@SerializedName("ct")
	public String contentType;
	
	@SerializedName("cr")
	public long created;

	public MQTTMediaData(){

	}
}
