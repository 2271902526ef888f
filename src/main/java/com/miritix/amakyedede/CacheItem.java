/*
 * Holds one serializable cache entry (a flag, a status, a progress value and a file name), with a
 * copy constructor for passing entries between threads.
 */
package com.miritix.amakyedede;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the track is marked downloaded, its status, its saved
 * progress and the bare name of its file in the cache directory (null when it has none).
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so saved caches can still be read after the class changes in compatible ways.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean flagged;
    /**
     * A new entry starts as NONE with no file.
     */
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String fileName;

    CacheItem() {
    }

    /**
     * A copy, so a caller reading an entry on another thread sees no later change.
     */
    CacheItem(CacheItem other) {
        flagged = other.flagged;
        status = other.status;
        progress = other.progress;
        fileName = other.fileName;
    }

    /**
     * The entry of a track that is not in the cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
