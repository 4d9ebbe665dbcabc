/*
 * Serializable set of group fields. The cover image URL maps to the JSON key cover through Gson,
 * and the other fields keep their own names.
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupUpdate implements Serializable{
    private static final long serialVersionUID = 1L;
    public String groupId;
    public String name;
    @SerializedName("cover")
	public String coverImageUrl;
    public String ownerUserId;
    public String relayId;

}
