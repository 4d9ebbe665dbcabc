/*
 * Reports upload progress for a media file path. Depending on the constructor used, it adds an
 * expiration and either a permanent flag or a bitmap.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

import android.graphics.Bitmap;

public class MediaUploadEvent{

    public MediaUploadEvent(int progress, String path) {
        this.progress = progress;
        this.path = path;
    }

    public MediaUploadEvent(int progress, String path, long exp, int permanent) {
        this.progress = progress;
        this.path = path;
        expiration = exp;
        this.permanent = permanent;
    }
    public MediaUploadEvent(int progress, String path, long exp, Bitmap bitmap) {
        this.progress = progress;
        this.path = path;
        expiration = exp;
        this.bitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int progress;
    public String path;
    /**
     * No constructor sets image, so it stays false unless assigned directly.
     */
    public boolean image;
    /**
     * The two-argument constructor leaves both defaults at 0, and the bitmap constructor leaves
     * permanent at 0.
     */
    public long expiration = 0L;
    public int permanent = 0;
    public Bitmap bitmap;
}
