/*
 * Records a completed download in a saved cache file by flagging the entry, marking it DOWNLOADED
 * and storing the downloaded file's name, then writes the map back.
 */
package com.miritix.amakyedede;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a finished download in a cache file other than AudioCacheService's current one, and saves
 * that file, on a worker thread. It uses the map registered under the file name, so a registered
 * copy is not later saved over the change, and else the file itself. It broadcasts SAVED, CANCELLED
 * or ERROR with the extras it was given (EXTRA_KEY, EXTRA_PATH, the autoplay extras...). It is
 * started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.miritix.amakyedede.AudioCacheUpdater.broadcast.";

    // Set when the service is destroyed; an update not yet saved then ends CANCELLED
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Takes the file name from EXTRA_AUDIO_CACHE_FILENAME, not from EXTRA_FILENAME as the
        // saver and loader do.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // With no registered map, the file is loaded; when it does not exist yet, the save
                // below creates it holding only this entry.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) map.load(file);
            }
            // Mark as downloaded; the file stays where the downloader wrote it
            map.setFlagged(key, true);
            // Each setter takes the lock on its own, so another thread may see the flag set before
            // the status; setStatus also tells the registered map's statusListener, if it has one.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Only the last path segment is kept, e.g. /x/cache/a.mp3 gives a.mp3, and getFilePath
            // later rejoins it with the cache directory, so the download must sit in that
            // directory.
            map.setFile(key, new File(path).getName());
            if (destroyed) {
                result = "CANCELLED";
            } else {
                map.save(file);
                result = "SAVED";
            }
        } catch (Exception e) {
            // A missing name or path, or an unreadable or unwritable file, is reported as an ERROR
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }
}
