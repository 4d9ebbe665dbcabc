/*
 * Stores one piece of profile media as a droidparts row in the profile_media table. It is built
 * either by copying a ProfileMediaData or from a NetworkProfileMediaData plus an owner id. Its
 * Gson names also let it be parsed straight from server JSON. getMediaUrl returns a non-empty
 * localPath in preference to the server path that TextUtil builds from mediaId. isNotExpired
 * compares expiration with the current GMT time from TimeUtil.
 */
package com.pelvonix.android.jottmessenger.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;

import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "profile_media")
public class ProfileMedia extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The column is unique, so saving a second row with the same mediaId conflicts with the first.
     */
    @SerializedName("id")
    @Column(name = "media_id", unique = true)
    public String mediaId;

    @Column(name = "owner_id")
    public String ownerId;

    @SerializedName("views")
    @Column(name = "no_views", nullable = true)
    public int numOfViews;

    @SerializedName("screenshots")
    @Column(name = "no_screenshots", nullable = true)
    public int numOfScreenshots;

    @SerializedName("hearts")
    @Column(name = "no_hearts", nullable = true)
    public int numOfHearts;

    @SerializedName("contentType")
    @Column(name = "content_type")
    public String contentType;

    @SerializedName("expires")
    @Column(name = "expiry", nullable = true)
    public long expiration;

    /**
     * Server key "o"; the network constructor always sets it to 0.
     */
    @SerializedName("o")
    @Column(name = "order_by", nullable = true)
    public int orderIndex;

    @SerializedName("t")
    @Column(name = "media_type", nullable = true)
    public String mediaType;

    /**
     * Kept as one string; the network constructor starts it as an empty string, not null.
     */
    @Column(name = "hearted_users", nullable = true)
    public String heartedUsers;

    @Column(name = "screenshotted_users", nullable = true)
    public String screenshottedUsers;

    @Column(name = "created", nullable = true)
    public long created;

    /**
     * isNotExpired never reads this field, so permanent media is still judged by expiration alone.
     */
    @Column(name = "permanent")
    public int permanent;

    /*
     * Fields not from server
     */

    @Column(name = "status", nullable = true)
    public String mediaStatus;

    public boolean isUploaded = true;

    @Column(name = "local_path", nullable = true)
    public String localPath;

    @Column(name = "did_i_view")
    public boolean didIViewIt;

    @Column(name = "did_i_heart")
    public boolean didIHeartIt;

    public ProfileMedia() {
    }

    /**
     * Copies field for field, mapping type to mediaType. localPath, isUploaded, didIViewIt and
     * didIHeartIt are not copied and keep their defaults. pre is not copied either, so getMediaUrl
     * falls back to the server path.
     */
    public ProfileMedia(ProfileMediaData profileMediaData) {
        this.ownerId = profileMediaData.ownerId;
        this.numOfHearts = profileMediaData.numOfHearts;
        this.numOfScreenshots = profileMediaData.numOfScreenshots;
        this.numOfViews = profileMediaData.numOfViews;
        this.expiration = profileMediaData.expiration;
        this.contentType = profileMediaData.contentType;
        this.orderIndex = profileMediaData.orderIndex;
        this.mediaId = profileMediaData.mediaId;
        this.heartedUsers = profileMediaData.heartedUsers;
        this.screenshottedUsers = profileMediaData.screenshottedUsers;
        this.mediaStatus = profileMediaData.mediaStatus;
        this.mediaType = profileMediaData.type;
        this.created = profileMediaData.created;
        this.permanent = profileMediaData.permanent;
    }

    /**
     * Counters and orderIndex start at 0, and the user lists and status start empty. created and
     * permanent stay 0. localPath takes media.pre, so getMediaUrl returns that value rather than
     * the server path while it is non-empty.
     */
    public ProfileMedia(NetworkProfileMediaData media, String ownerId) {
        this.ownerId = ownerId;
        this.numOfViews = 0;
        this.numOfScreenshots = 0;
        this.numOfHearts = 0;
        // Long.parseLong throws NumberFormatException when expires is null or not a plain integer,
        // so the whole construction fails.
        this.expiration = Long.parseLong(media.expires);
        this.contentType = media.contentType;
        this.orderIndex = 0;
        this.mediaId = media.id;
        this.heartedUsers = "";
        this.screenshottedUsers = "";
        this.mediaStatus = "";
        this.mediaType = media.t;
        this.localPath = media.pre;
    }

    /**
     * Writes the fields one per line for logging; heartedUsers and screenshottedUsers are left
     * out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ownerId:").append(ownerId).append("\n");
        sb.append("mediaId:").append(mediaId).append("\n");
        sb.append("expires:").append(expiration).append("\n");
        sb.append("order:").append(orderIndex).append("\n");
        sb.append("contentType:").append(contentType).append("\n");
        sb.append("mediaType:").append(mediaType).append("\n");
        sb.append("mediaStatus:").append(mediaStatus).append("\n");
        sb.append("views:").append(numOfViews).append("\n");
        sb.append("hearts:").append(numOfHearts).append("\n");
        sb.append("screenShots:").append(numOfScreenshots).append("\n");
        sb.append("local path:").append(localPath).append("\n");
        sb.append("isUploaded:").append(isUploaded).append("\n");
        sb.append("didIViewIt:").append(didIViewIt).append("\n");
        sb.append("didIHeartIt:").append(didIHeartIt).append("\n");
        sb.append("permanent:").append(permanent).append("\n");
        sb.append("created:").append(created).append("\n");
        return sb.toString();
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty. For example, with localPath null and
     * mediaId "m1", the result is TextUtil.getProfileMedia("m1"). With localPath "/sdcard/x.jpg",
     * that path is returned unchanged.
     */
    public String getMediaUrl() {
        String path = "";
        if (TextUtils.isEmpty(localPath)) {
            Log.d("ProfileMedia", "getMediaUrl returns serverPath:" + TextUtil.getProfileMedia(mediaId));
            path = TextUtil.getProfileMedia(mediaId);
        } else {
            Log.d("ProfileMedia", "getMediaUrl returns localPath:" + localPath);
            path = localPath;
        }

        return path;
    }

    /**
     * Expiration check is done for both permanent and non-permanent
     * images
     * 
     * @return true if it is not expired
     */
    public boolean isNotExpired() {
        // The difference must be strictly positive, so an expiration equal to the current time
        // counts as expired. Expiration must use the same units as TimeUtil.getCurrentGMTTime for
        // the comparison to hold.
        long currentTime = TimeUtil.getCurrentGMTTime();
        return (expiration - currentTime) > 0;
    }
}
