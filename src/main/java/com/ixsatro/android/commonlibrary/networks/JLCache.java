package com.ixsatro.android.commonlibrary.networks;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Disk based cache that never stores or returns entries, so caching is effectively disabled.
 */

public class JLCache extends DiskBasedCache  {

public JLCache(File cache, int maxCacheSizeInBytes) {
	super(cache, maxCacheSizeInBytes);
}
public JLCache(File rootDirectory) {
	super(rootDirectory);
}
/**
 * Always a miss, and put discards the entry, so nothing is read from or written to the cache
 * directory.
 */
@Override
public synchronized Cache.Entry get(String key) {
	return null;
}
@Override
public synchronized void put(String key, Cache.Entry entry) {
}
}
