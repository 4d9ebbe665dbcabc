/*
 * Process-wide singleton wrapping an LruCache whose size is counted in bytes.
 */
package com.pelvonix.android.jottmessenger.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/** Bitmaps by file path, kept while they fit in an eighth of the heap. */
public class MemoryCache {
    private static MemoryCache instance;
    private LruCache<String, Bitmap> cache;

    private MemoryCache() {
        // The budget is in bytes because sizeOf returns byte counts. With a 256 MB heap limit the
        // cap is 32 MB, and the least recently used bitmaps are dropped past it.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Created lazily on the first call.
     */
    public static MemoryCache getMemoryCache() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        // Null bitmaps are skipped, since LruCache rejects null values.
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
