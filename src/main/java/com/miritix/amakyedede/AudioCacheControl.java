/*
 * Declares the operations a bound client uses on the audio cache. These cover changing an entry's
 * progress, status, flag or file, and starting, queueing or cancelling downloads. They also cover
 * deleting cached files, choosing the current cache file, and looking up entries, paths and file
 * names.
 */
package com.miritix.amakyedede;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Keys are the tracks' URIs.
 */
public interface AudioCacheControl {
    /**
     * Told of every status change of a cache entry
     */
    interface StatusListener {
        void statusChanged(String key, CacheItem.CacheStatus status);
    }

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setFlagged(String key, boolean flagged);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    String getCacheDirectory();

    void setCurrentFile(String filename);

    boolean queueDownload(String url);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isInCache(String key);

    boolean hasFile(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
