/*
 * Records one tracking event for a message as a droidparts row in the tracking table, with type
 * names taken from the TYPE_ constants. The two-argument constructor makes a pending stat with
 * category "ac" and time 0. The four-argument constructor makes a finished stat stamped with the
 * current GMT time, adding "_failed" to the type on failure.
 */
package com.pelvonix.android.jottmessenger.model;

import com.pelvonix.android.jottmessenger.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "tracking")
public class TrackingStat extends Entity {

    public static String TYPE_TEXT = "text";
    public static String TYPE_HEART = "heart";
    public static String TYPE_UNHEART = "unheart";
    public static String TYPE_IMAGE = "image";
    public static String TYPE_VERIFY = "verify";
    public static String TYPE_CONFIRM = "confirm";
    public static String TYPE_ADDED = "added";
    public static String TYPE_STICKER = "sticker";
    public static String TYPE_SCREENSHOT = "screenshot";
    public static String TYPE_EPH_IMAGE = "ephemeral_image";
    public static String TYPE_VIDEO = "video";
    public static String TYPE_EPH_VIDEO = "ephemeral_video";

    @Column(name = "type")
    public String type;

    @Column(name = "category")
    public String category;

    /**
     * Stays 0 for stats built through the two-argument constructor.
     */
    @Column(name = "timestamp")
    public long time = 0;

    /**
     * Stored in the column named status; true marks the stat as still pending.
     */
    @Column(name = "status")
    public boolean pending = true;

    @Column(name = "message_guid")
    public String messageGuid;

    public List<Long> times = new ArrayList<Long>();

    public TrackingStat() {
    }

    /**
     * Private and called only by the two-argument constructor, which always passes true, so
     * category is always "ac" here.
     */
    private TrackingStat(String messageGuid, String type, boolean isAirChat) {
        this.messageGuid = messageGuid;
        this.type = type;
        this.category = isAirChat ? "ac" : "";
        this.pending = true;
    }

    /**
     * For example, type "image" with isSuccess false becomes "image_failed", and isAirChat false
     * leaves the category as "".
     */
    public TrackingStat(String messageGuid, String type, boolean isAirChat, boolean isSuccess) {
        this.messageGuid = messageGuid;
        this.type = type + (isSuccess ? "" : "_failed");
        this.category = isAirChat ? "ac" : "";
        this.time = TimeUtil.getCurrentGMTTime();
        this.pending = false;
    }

    public TrackingStat(String messageGuid, String type) {
        this(messageGuid, type, true);
    }
}
