package com.selvizo.com;

import android.app.PendingIntent;

/**
 * The cache operations that {@link AudioCacheService} offers to bound clients.
 */
public interface AudioCacheApi {

    /**
     * Told of each status change of a cache entry.
     */
    interface AudioCacheListener {
        void setStatus(String key, CacheItem.Status status);
    }

    boolean download(String url, boolean overwriteExisting, boolean autoplayIfSuccessful,
                     PendingIntent autoplayIntent);

    boolean startDownload(String urlOrFile);

    /**
     * False for a key that isn't cached, with nothing changed. True only means the delete was
     * started: a failed delete later arrives as an ERROR broadcast, and the item stays cached.
     */
    boolean deleteCache(String key);

    CacheItem getCacheItem(String filename);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    void setCached(String key, boolean isCached);

    /**
     * Broadcasts STATUS_CHANGE. setCached and setProgress change the item without a broadcast.
     */
    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int percent);

} // AudioCacheApi
