/*
 * Loads a saved cache file off the main thread, one request at a time as an IntentService does,
 * and hands the result to AudioCacheService by registering the map and sending a local broadcast
 * whose action ends in the result word.
 */
package com.miritix.amakyedede;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file from app storage on a worker thread and registers the map with
 * AudioCacheService.putCache before it broadcasts LOADED. Every result (LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR) carries the requested file name and echoes the merge flag, so the service can
 * release its load lock.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.miritix.amakyedede.AudioCacheLoader.broadcast.";

    // Set when the service is destroyed; a load still running then ends CANCELLED
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR unless a branch below sets another word, so an exception at any step yields
        // the ERROR broadcast.
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                // The map is filled through put, so a file with more entries than the default size
                // loses its oldest ones, and their files are deleted with no listener told.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.load(file);
                // Checked after the read, so a load that finishes after onDestroy is never
                // registered.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            }
        } catch (Exception e) {
            // A missing name or an unreadable file is reported as an ERROR
            e.printStackTrace();
        }
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category of an intent
        // must appear in a filter for it to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
