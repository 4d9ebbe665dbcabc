/*
 * Stores one sticker as a droidparts row and finds its PNG inside its pack's unzipped folder.
 * Stickers sort by orderBy.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.File;
import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "sticker")
public class Sticker extends Entity implements Comparable<Sticker>, Serializable {

    @Column(name = "sticker_id", unique = true)
    public String stickerId;

    @Column(name = "pack_id")
    public String packId;

    @Column(name = "tags", nullable = true)
    public String[] tags;

    @Column(name = "to_date", nullable = true)
    public String toDate;

    @Column(name = "from_date", nullable = true)
    public String fromDate;

    @Column(name = "order_by")
    public int orderBy;

    @Column(name = "recent_time")
    public long recentTime = 0;

    @Column(name = "meta_updated_time", nullable = true)
    public long metaUpdatedTime;

    @Column(name = "image_updated_time", nullable = true)
    public long imageUpdatedTime;

    /**
     * Builds the root, packId and stickerId ".png" joined by the separator; for example, pack "p1"
     * and sticker "s9" give .../Stickers/p1/s9.png. Reading StickerPack.UNZIPPED_LOCATION
     * initialises StickerPack, which needs the app context.
     */
    public String getUnarchiveFilePath() {
        StringBuilder path = new StringBuilder();
        path.append(StickerPack.UNZIPPED_LOCATION);
        path.append(File.separator);
        path.append(packId);
        path.append(File.separator);
        path.append(stickerId);
        path.append(".png");
        return path.toString();
    }

    /**
     * Negative when this orderBy is lower, so sorting puts lower orderBy values first.
     */
    @Override
    public int compareTo(Sticker stickerPack) {
        return this.orderBy - stickerPack.orderBy;
    }

}
