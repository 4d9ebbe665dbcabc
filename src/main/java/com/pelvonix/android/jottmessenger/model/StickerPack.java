/*
 * Stores one sticker pack as a droidparts row and works out where its zip is downloaded from,
 * saved and unpacked. The download URL and archive path both end in getFileName, which is packId
 * plus ".zip". The unpacked folder is packId under UNZIPPED_LOCATION, the same root Sticker uses
 * for single sticker files. Packs sort by orderBy.
 */
package com.pelvonix.android.jottmessenger.model;

import com.pelvonix.android.jottmessenger.application.Application;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "sticker_pack")
public class StickerPack extends Entity implements Comparable<StickerPack>, Serializable {
    /**
     * Computed once at class load from the app context's external files directory, so that context
     * must exist before StickerPack or Sticker paths are first used.
     */
    public static final String UNZIPPED_LOCATION = Application.getAppContext().getExternalFilesDir(null) + "/" + "Stickers";

    @Column(name = "pack_id", unique = true)
    public String packId;

    @Column(name = "name")
    public String name;

    @Column(name = "base_url", nullable = true)
    public String baseURL;

    @Column(name = "expiry", nullable = true)
    public String expires;

    @Column(name = "price", nullable = true)
    public String price;

    @Column(name = "attribution")
    public String attribution;

    @Column(name = "details")
    public String details;

    @Column(name = "thumbnail_id")
    public String thumbnailId;

    @Column(name = "order_by")
    public int orderBy;

    @Column(name = "updated_time", nullable = true)
    public long updatedTime;

    public List<Sticker> stickers = new ArrayList<Sticker>();

    /**
     * Appends getFileName to a fixed base; for example, packId "p1" gives a URL ending in
     * /z/p1.zip.
     */
    public String getDownloadUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://media.example/z/");
        sb.append(getFileName());

        return sb.toString();
    }

    /**
     * A null packId gives null, which getArchiveFilePath checks for.
     */
    public String getFileName() {
        return packId == null ? null : (packId + ".zip");
    }

    /**
     * Returns null when the context, its external files dir or the file name is missing. Otherwise
     * it returns that dir's absolute path, a separator and, for example, "p1.zip".
     */
    public String getArchiveFilePath() {
        if (Application.getAppContext() == null || Application.getAppContext().getExternalFilesDir(null) == null || getFileName() == null) {
            return null;
        }
        StringBuilder archivePath = new StringBuilder();
        archivePath.append(Application.getAppContext().getExternalFilesDir(null).getAbsolutePath()).append(File.separator).append(getFileName());
        return archivePath.toString();
    }

    /**
     * Folder the zip is unpacked into; Sticker.getUnarchiveFilePath places each sticker PNG
     * directly under it.
     */
    public String getUnarchiveFilePath() {
        return UNZIPPED_LOCATION + File.separator + packId;
    }

    /**
     * Appends thumbnailId and ".png" to a fixed base URL, with no check on thumbnailId.
     */
    public String getThumbnailUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://media.example/s/");
        sb.append(thumbnailId);
        sb.append(".png");

        return sb.toString();
    }

    /**
     * Lower orderBy sorts first, using the same rule as Sticker.
     */
    @Override
    public int compareTo(StickerPack stickerPack) {
        return this.orderBy - stickerPack.orderBy;
    }

}
