/*
 * Persists one registered cache map to app storage on a worker thread, as asked by file name, and
 * reports the outcome by local broadcast; AudioCacheUpdater shares the foreground notification
 * built here.
 */
package com.miritix.amakyedede;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under a file name (AudioCacheService.putCache) to that file in app
 * storage, on a worker thread, and broadcasts SAVED, CANCELLED or ERROR with the file name. It is
 * started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.miritix.amakyedede.AudioCacheSaver.broadcast.";

    // Set when the service is destroyed; a save not yet written then ends CANCELLED
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The foreground notification of the cache file services, on AudioCacheService's channel
     */
    static Notification buildNotification(Context context) {
        // Both file services post it under R.id.audio_cache_notification, so they show a single
        // notification.
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, since a service started with startForegroundService
        // must call startForeground promptly or the system stops the app.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A file name with no registered map leaves ERROR.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map != null) {
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    // save holds the map's lock while writing, so main-thread changes wait until
                    // the file is closed.
                    map.save(getFileStreamPath(filename));
                    result = "SAVED";
                }
            }
        } catch (Exception e) {
            // An unwritable file is reported as an ERROR
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Removes the notification once the queue is done and IntentService stops itself.
        stopForeground(true);
        super.onDestroy();
    }
}
