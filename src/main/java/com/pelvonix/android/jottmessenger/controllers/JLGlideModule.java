/*
 * Sets Glide's disk cache to the app's internal cache directory, capped at 150*1024*1024 = 157 286
 * 400 bytes. No components are registered.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class JLGlideModule implements GlideModule {
    private static final int DISK_CACHE_SIZE_FOR_SMALL_INTERNAL_STORAGE_MIB = 150*1024*1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        int diskCacheSizeBytes = DISK_CACHE_SIZE_FOR_SMALL_INTERNAL_STORAGE_MIB;
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSizeBytes));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // nothing to do here.
    }
}
