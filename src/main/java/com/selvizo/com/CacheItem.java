package com.selvizo.com;

import java.io.Serializable;

/**
 * One tracked entry of an {@link AudioCacheMap}: the name of its file in the cache directory,
 * whether that file is cached, its status and its download progress.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filename = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * Returns the item reported for a key nobody tracks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    } // empty()

} // CacheItem
