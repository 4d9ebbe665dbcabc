/*
 * Holds profile media as Gson maps it from server JSON, including the short keys "o", "t" and
 * "pre". ProfileMedia's copy constructor turns it into a stored row. ownerId, heartedUsers and
 * screenshottedUsers have no @SerializedName, so Gson matches them by field name.
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * JSON version of profile media data.
 */
public class ProfileMediaData implements Serializable {

    @SerializedName("id")
    public String mediaId;

    public String ownerId;

    @SerializedName("views")
    public int numOfViews;

    @SerializedName("screenshots")
    public int numOfScreenshots;

    @SerializedName("hearts")
    public int numOfHearts;

    @SerializedName("contentType")
    public String contentType;

    /**
     * Parsed by Gson directly as a long. The network path instead receives expires as a string
     * that ProfileMedia parses.
     */
    @SerializedName("expires")
    public long expiration;

    @SerializedName("o")
    public int orderIndex;

    @SerializedName("t")
    public String type;

    public String heartedUsers;

    public String screenshottedUsers;

    @SerializedName("created")
    public long created;

    @SerializedName("permanent")
    public int permanent;

    /*
     * Fields not from server
     */
    public String mediaStatus;

    /**
     * Not copied by the ProfileMedia(ProfileMediaData) constructor, so it is lost when a stored
     * row is built from this object.
     */
    @SerializedName("pre")
    public String pre;

    /**
     * Leaves out pre, mediaStatus and both user lists.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ownerId:").append(ownerId).append("\n");
        sb.append("mediaId:").append(mediaId).append("\n");
        sb.append("expires:").append(expiration).append("\n");
        sb.append("order:").append(orderIndex).append("\n");
        sb.append("contentType:").append(contentType).append("\n");
        sb.append("views:").append(numOfViews).append("\n");
        sb.append("media Type:").append(type).append("\n");
        sb.append("hearts:").append(numOfHearts).append("\n");
        sb.append("screenShots:").append(numOfScreenshots).append("\n");
        sb.append("permanent:").append(permanent).append("\n");
        sb.append("created:").append(created).append("\n");
        return sb.toString();
    }
}
