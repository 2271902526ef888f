package com.miritix.amakyedede;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one AudioCacheMap as the current cache for currentFileName. It coordinates the loader,
 * saver, updater and downloader services through local broadcasts. Loads and saves are serialized
 * by filename: loadingFileName and savingFileName hold the file in progress and are set back to ""
 * to unlock. Downloads keep the service in the foreground until foregroundCount drops back to
 * zero.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Handles AudioCacheLoader results. Normal loads are matched against loadingFileName; loads
     * with EXTRA_MERGE_AND_DELETE merge another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.amakyedede.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // The audio cache loader was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load holding the lock is reported; events for an earlier, replaced load
                // are ignored.
                if (filename != null &&
                        filename.equals(loadingFileName)) {

                    // Broadcast cancelled event
                    broadcastCancelled(filename);

                    // Unlock
                    loadingFileName = "";
                }
            } else if ("com.miritix.amakyedede.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge loads come from loadAndMerge, which never sets loadingFileName, so
                    // this branch neither checks nor clears the load lock.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache with the current cache
                        // and delete its file
                        boolean fileMerged = false;
                        // The current file is never merged into itself.
                        if (filename != null &&
                                filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                File target = getFileStreamPath(filename);
                                String targetPath = target.getAbsolutePath();
                                if (map != null) {
                                    // The loaded map is about to become the current cache, so it
                                    // takes over this service's listeners.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheStatusListener;
                                    // Entries of the current cache are merged into the loaded map,
                                    // which then replaces it.
                                    if (map != currentCache && currentCache != null) {
                                        map.mergeWith(currentCache);
                                    }
                                    currentCache = map;
                                    // The merged map is registered under the current file name,
                                    // not under the merged file's name, whose registry entry is
                                    // removed below.
                                    putCache(currentFileName, currentCache);
                                }
                                if (target.exists()) {
                                    // Delete the file
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void deleteCallback(boolean result) {
                                            // Do nothing here
                                        }
                                    });
                                    task.execute(targetPath);
                                }

                                // Once merged and its file queued for deletion, the name is marked
                                // so loadAndMerge skips it from now on.
                                markNotFound(AudioCacheService.this, filename);

                                // Unregister the merged cache
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                fileMerged = true;
                            }
                        }
                        // Setting lastChangeTime marks the cache dirty, so the next saveIfChanged
                        // writes the merged result under the current file name.
                        if (fileMerged) {
                            //
                            // Cache has changed
                            //
                            lastChangeTime = System.currentTimeMillis();

                            //
                            // Broadcast loaded event
                            //
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A completed load for any file other than the current one is not applied.
                        if (filename.equals(currentFileName)) {
                            //
                            // Switch the cache
                            //
                            switchCache(filename, true);

                            // Remove the file from the queue
                            if (filename.equals(queuedFileName)) queuedFileName = "";

                            //
                            // Cache has changed
                            //
                            lastChangeTime = System.currentTimeMillis();

                            //
                            // Broadcast loaded event
                            //
                            broadcastLoaded(filename);

                            // Unlock
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            // Unlock, so that this file can be loaded again
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.miritix.amakyedede.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source missing on disk is marked, so later loadAndMerge calls skip it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null &&
                            filename.equals(loadingFileName)) {
                        //
                        // Broadcast error
                        //
                        broadcastError();

                        // Unlock
                        loadingFileName = "";
                    }
                }
            } else if ("com.miritix.amakyedede.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge errors are not marked not found, so a later loadAndMerge for the same file
                // tries again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Errors while merging are ignored
                } else {
                    if (filename != null &&
                            filename.equals(loadingFileName)) {
                        //
                        // Broadcast error
                        //
                        broadcastError();

                        // Unlock
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each one releases the save lock and then starts the queued
     * load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.amakyedede.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The audio cache saver was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Events for any file other than savingFileName are ignored; only the most
                // recently started save is tracked.
                if (filename != null &&
                        filename.equals(savingFileName)) {

                    // Broadcast cancelled event
                    broadcastCancelled(filename);

                    // Unlock
                    savingFileName = "";

                    // Load the next queued file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // The queued load waits until the save has ended, whether it succeeded,
                        // was cancelled or failed.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.miritix.amakyedede.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The next file can be saved
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null &&
                        filename.equals(savingFileName)) {
                    // Only a SAVED for the tracked file moves lastSaveTime, so a cancelled or
                    // failed save leaves the cache dirty. It moves to the save's start, so changes
                    // made while it ran stay dirty.
                    lastSaveTime = saveStartTime;

                    //
                    // Broadcast saved event
                    //
                    Intent saved = new Intent();
                    saved.setAction(ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);

                    // Unlock
                    savingFileName = "";

                    // Load the next queued file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.miritix.amakyedede.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // The audio cache saver encountered an error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null &&
                        filename.equals(savingFileName)) {
                    //
                    // Broadcast error
                    //
                    broadcastError();

                    // Unlock
                    savingFileName = "";

                    // Load the next queued file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads delegated from other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.amakyedede.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // We know what file triggered this action
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Get the target path
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Check if we should send an autoplay
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // PendingIntent.send throws CanceledException when the sender has
                        // cancelled the intent; autoplay is then skipped.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelled) {
                                // Do nothing
                            }
                        }
                    }

                    // Only downloads this service counted lower foregroundCount; the rest are just
                    // reported.
                    if (isPending(key)) {
                        // Remove pending download
                        if (pendingDownloads != null) {
                            // isPending was checked before this removal, which is why this branch
                            // lowers foregroundCount and the else branch does not.
                            pendingDownloads.remove(key);
                            // An empty set is dropped to null. isPending treats null as nothing
                            // pending, and addPendingDownload recreates the set.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Alert main app that downloading finished
                        broadcastDownloaded(key, path);

                        // Update the foreground count
                        lowerForegroundCount();
                    } else {
                        // Alert main app that the file was downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.miritix.amakyedede.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get the key to find the file that was cancelled
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Update the foreground count
                    lowerForegroundCount();
                }
            } else if ("com.miritix.amakyedede.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get the key to find the file that caused the error
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Update the foreground count
                    lowerForegroundCount();
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results, and decides which of them apply to the current
     * cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Get the filename
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A broadcast belongs to this cache only when it carries the current file name.
            // Broadcasts for other cache files still apply to the current cache when their url is
            // already in it; otherwise DOWNLOADING, PROGRESS, CANCELLED and ERROR ignore them.
            boolean validChange = filename != null && filename.equals(currentFileName);

            // Switch on the action
            if ("com.miritix.amakyedede.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the url
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Ensure this is a valid change
                    if (!validChange) {
                        if (!currentCache.isInCache(url)) {
                            return;
                        }
                    }

                    // Get the target path
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Set downloading state
                    currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);

                    // Add to pending
                    addPendingDownload(url);

                    // Alert main app that downloading just started
                    Intent downloading = new Intent();
                    downloading.setAction(ACTION_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, url);
                    downloading.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloading);
                }
            } else if ("com.miritix.amakyedede.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Extract url
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Update the current cache if the change applies to it
                    if (validChange || currentCache.isInCache(url)) {
                        // Get the target path
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark as downloaded
                        currentCache.setFlagged(url, true);

                        // Set downloaded state
                        currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // Check if we should send an autoplay
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceled) {
                                    // Do nothing since it was canceled
                                }
                            }
                        }

                        // Determine whether to decrement foreground count
                        boolean updateForegroundCount = validChange || isPending(url);

                        // Remove from pending
                        if (pendingDownloads != null) {
                            // This removal must come after updateForegroundCount is computed
                            // above. Once the url is removed, isPending returns false, and the
                            // foreground count would never drop for downloads started through
                            // download().
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Alert main app that downloading finished
                        broadcastDownloaded(url, path);

                        // Update the foreground count
                        if (updateForegroundCount) {
                            lowerForegroundCount();
                        }
                    }

                    // Let the audio cache updater do the background caching job
                    // for files that finished downloading but not in the current
                    // cache
                    if (!validChange) {
                        // Downloads for another cache file are handed to AudioCacheUpdater, even
                        // when the url was also updated in the current cache above. Its results
                        // are handled by AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Nothing is delegated without both a cache file name and a target path.
                        if (filename != null && !filename.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // Delegate cache updating to the update service
                            Intent updateIntent = new Intent(
                                    /*action=*/"com.miritix.amakyedede.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    /*uri=*/null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Add all parameters from prepare intent
                            if (intent != null) {
                                // The downloader's extras are copied first, so the three puts
                                // below overwrite any values it carried under the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // Set the filename
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);

                            // Set the key of the downloaded file
                            updateIntent.putExtra(EXTRA_KEY, url);

                            // Set the absolute path to your local file
                            updateIntent.putExtra(EXTRA_PATH, path);

                            // Start the foreground updater
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.miritix.amakyedede.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Extract the url
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // Progress is posted under the same notification id passed to startForeground, so
                // it replaces the foreground notification instead of adding a second one.
                if (url != null && url.length() > 0) {
                    // Ensure this is a valid change
                    if (!validChange) {
                        if (!currentCache.isInCache(url)) {
                            return;
                        }
                    }

                    // Extract the progress
                    long progressBytes = intent.getLongExtra("com.miritix.amakyedede.extra.PROGRESS_BYTES", 0L);
                    // Missing byte counts default to 0, and setProgress(0, 0, false) shows no
                    // progress bar.
                    long max = intent.getLongExtra("com.miritix.amakyedede.extra.TOTAL_BYTES", 0L);

                    // Extract the filename
                    String displayName = "";
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filePath != null) {
                        // Extract filename
                        int index = filePath.lastIndexOf('/');
                        // The backslash is only looked for when the path has no forward slash.
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }

                        // For "/cache/a.mp3" the display name is "a.mp3"; a path with no separator
                        // is shown whole.
                        displayName = index >= 0 ?
                                filePath.substring(index + 1) :
                                filePath;
                    }

                    // Build the progress notification
                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)max, (int)progressBytes, false)
                            .build();

                    // Notify the change
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            } else if ("com.miritix.amakyedede.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the url
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Ensure this is a valid change
                    if (!validChange) {
                        if (!currentCache.isInCache(url)) {
                            return;
                        }
                    }

                    // Set cancelled state
                    currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);

                    // Determine whether to decrement foreground count
                    boolean updateForegroundCount = validChange || isPending(url);

                    // Remove from pending
                    if (pendingDownloads != null) {
                        // Same ordering as for DOWNLOADED: isPending was read above, before this
                        // removal.
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Update the foreground count
                    if (updateForegroundCount) {
                        lowerForegroundCount();
                    }
                }
            } else if ("com.miritix.amakyedede.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the url
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Ensure this is a valid change
                    if (!validChange) {
                        if (!currentCache.isInCache(url)) {
                            return;
                        }
                    }

                    // Set error state
                    currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);

                    // See what type of error occurred
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Now broadcast a more specific error
                        broadcastErrorMessage(url, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // Determine whether to decrement foreground count
                    boolean updateForegroundCount = validChange || isPending(url);

                    // Remove from pending
                    if (pendingDownloads != null) {
                        // Same ordering as for DOWNLOADED: isPending was read above, before this
                        // removal.
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Update the foreground count
                    if (updateForegroundCount) {
                        lowerForegroundCount();
                    }
                }
            }
        }
    }

    //
    // Intent actions
    //
    static public final String ACTION_START = "com.miritix.amakyedede.AudioCache.action.START";
    static public final String ACTION_LOAD_CACHE = "com.miritix.amakyedede.AudioCache.action.LOAD_CACHE";
    static public final String ACTION_SAVE_CACHE = "com.miritix.amakyedede.AudioCache.action.SAVE_CACHE";
    static public final String ACTION_DOWNLOAD = "com.miritix.amakyedede.AudioCache.action.DOWNLOAD";
    static public final String ACTION_DELETE = "com.miritix.amakyedede.AudioCache.action.DELETE";
    static public final String ACTION_SET_ITEM = "com.miritix.amakyedede.AudioCache.action.SET_ITEM";

    //
    // Broadcast actions
    //
    static public final String ACTION_LOADED = "com.miritix.amakyedede.AudioCache.broadcast.LOADED";
    static public final String ACTION_SAVED = "com.miritix.amakyedede.AudioCache.broadcast.SAVED";
    static public final String ACTION_ALREADY_IN_CACHE = "com.miritix.amakyedede.AudioCache.broadcast.ALREADY_IN_CACHE";
    static public final String ACTION_DOWNLOADING = "com.miritix.amakyedede.AudioCache.broadcast.DOWNLOADING";
    static public final String ACTION_DOWNLOADED = "com.miritix.amakyedede.AudioCache.broadcast.DOWNLOADED";
    static public final String ACTION_DELETED = "com.miritix.amakyedede.AudioCache.broadcast.DELETED";
    static public final String ACTION_STATUS_CHANGE = "com.miritix.amakyedede.AudioCache.broadcast.STATUS_CHANGE";
    static public final String ACTION_CANCELLED = "com.miritix.amakyedede.AudioCache.broadcast.CANCELLED";
    static public final String ACTION_ERROR = "com.miritix.amakyedede.AudioCache.broadcast.ERROR";

    //
    // Extras for both intents and broadcasts
    //
    static public final String EXTRA_FILENAME = "com.miritix.amakyedede.extra.FILENAME";
    static public final String EXTRA_MERGE_AND_DELETE = "com.miritix.amakyedede.extra.MERGE_AND_DELETE";
    static public final String EXTRA_AUDIO_CACHE_FILENAME = "com.miritix.amakyedede.extra.AUDIO_CACHE_FILENAME";
    static public final String EXTRA_ONLY_IF_CHANGED = "com.miritix.amakyedede.extra.ONLY_IF_CHANGED";
    static public final String EXTRA_KEY = "com.miritix.amakyedede.extra.KEY";
    static public final String EXTRA_FROM_URI = "com.miritix.amakyedede.extra.FROM_URI";
    static public final String EXTRA_TO_PATH = "com.miritix.amakyedede.extra.TO_PATH";
    static public final String EXTRA_ACCEPT_HEADER = "com.miritix.amakyedede.extra.ACCEPT_HEADER";
    static public final String EXTRA_AUTOPLAY = "com.miritix.amakyedede.extra.AUTOPLAY";
    static public final String EXTRA_AUTOPLAY_INTENT = "com.miritix.amakyedede.extra.AUTOPLAY_INTENT";
    static public final String EXTRA_OVERWRITE = "com.miritix.amakyedede.extra.OVERWRITE";
    static public final String EXTRA_PATH = "com.miritix.amakyedede.extra.PATH";
    static public final String EXTRA_TIMESTAMP = "com.miritix.amakyedede.extra.TIMESTAMP";
    static public final String EXTRA_STATUS = "com.miritix.amakyedede.extra.STATUS";
    static public final String EXTRA_FILE = "com.miritix.amakyedede.extra.FILE";
    static public final String EXTRA_ERROR_MESSAGE = "com.miritix.amakyedede.extra.ERROR_MESSAGE";

    //
    // Constants
    //
    static public final String SHARED_PREFERENCES_FILENAME = "AudioCacheService";
    static public final int DEFAULT_CACHE_SIZE = 1024;
    static public final String CHANNEL_ID = "audio_cache";

    // Registry of caches by filename
    static private Map<String,AudioCacheMap> cacheRegistry = null;

    // The main file managed by the current cache
    private String currentFileName = "";

    // The queued file name
    // This file will be loaded after the active save is complete
    private String queuedFileName = "";

    // Utility classes
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    //
    // Download variables
    //

    // Number of foreground requests; the foreground notification
    // is removed when it drops to zero
    private int foregroundCount;

    // Used to determine which urls are being downloaded
    // so we can know when to unset the foreground task
    private Set<String> pendingDownloads;

    //
    // Save and Load Tasks
    //
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * "" when no save is in progress. It is set in onCreate, since the field starts as null.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * "" when no load is in progress. It is set in onCreate, since the field starts as null.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    //
    // Used to determine if the cache needs to be saved
    //
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    //
    // Used to listen for cache delete events
    //
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void deleted(String key, String diskPath, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(key, diskPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, diskPath));
            }
        }
    };

    // The current cache being used. This will change as the current target
    // file changes.
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    //
    // Used to listen for events that change cache status
    //
    private StatusListener cacheStatusListener = new StatusListener() {
        // Every status change moves lastChangeTime, marking the cache dirty for the next
        // saveIfChanged.
        @Override
        public void statusChanged(String key, CacheItem.CacheStatus status) {
            // The cache has changed
            lastChangeTime = System.currentTimeMillis();

            //
            // Broadcast the status change event
            //
            Intent statusBroadcast = new Intent();
            statusBroadcast.setAction(ACTION_STATUS_CHANGE);
            statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            statusBroadcast.putExtra(EXTRA_STATUS, status.name());
            statusBroadcast.putExtra(EXTRA_FILE, key);
            AudioCacheService.this.broadcastManager.sendBroadcast(statusBroadcast);

            // Notify outside listeners
            if (externalStatusListener != null) {
                externalStatusListener.statusChanged(key, status);
            }
        }
    };
    private AudioCacheControl.StatusListener externalStatusListener;

    /**
     * Get the current cache size
     *
     * @return Returns the current cache size for new audio cache maps
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Show the notification to keep the service in the foreground
     *
     * @param notification The notification to display
     */
    private void showForegroundNotification(Notification notification) {
        // Increase the foreground count
        ++foregroundCount;

        // Show the notification
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back the count of one download, finished or never started, and hides the notification
     * and saves the cache when no download is left.
     */
    private void lowerForegroundCount() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Put a cache into the cache registry
     *
     * @param filename The filename to register with the cache
     * @param cache The cache to register
     */
    static public void putCache(String filename, AudioCacheMap cache) {
        // Validate the filename
        if (filename == null || filename.length() <= 0) return;

        // Create the cache registry
        if (cacheRegistry == null) {
            // The registry is static, so registered maps outlive this service instance.
            // ConcurrentHashMap rejects null values, which is why a null cache removes the entry
            // instead.
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        // Add to the cache registry
        if (cacheRegistry != null) {
            // Check if cache is offered or canceled
            if (cache != null) {
                // Offer
                cacheRegistry.put(filename, cache);
            } else {
                // Cancel
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Get the cache associated with the given filename
     *
     * @param filename The filename of the cache to retrieve
     *
     * @return The cache or null if the cache doesn't exist
     */
    static public AudioCacheMap getCache(String filename) {
        // Validate the filename
        if (filename == null || filename.length() <= 0) return null;

        // Now try to fetch the audio cache
        AudioCacheMap cache = null;
        // Returns null until the first putCache.
        if (cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Mark a filename as not found on disk, so the service will
     * ignore future merge requests for it
     *
     * @param filename The filename to ignore
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // For filename "a.cache" the key is "notfound_a.cache". apply() updates the
                    // in-memory preferences at once and writes to disk in the background, so
                    // isNotFound sees the flag immediately.
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save a file to disk and make sure not to conflict with
     * any other requests
     *
     * @param filename The filename to save
     * @param cache The cache to save
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // Validate parameters
        if (filename == null || filename.length() <= 0 ||
                cache == null ||
                filename.equals(savingFileName)) return;

        //
        // Now save the cache
        //
        Intent saver = new Intent(/*action=*/null,
                /*uri=*/null,
                this /*context*/,
                AudioCacheSaver.class);
        // The intent carries only the filename, so the map is registered under that name before
        // the saver starts. A second save of the file already being saved is dropped by the check
        // above.
        putCache(filename, cache);
        saver.putExtra(EXTRA_FILENAME, filename);

        // Lock to prevent separate saves from interfering
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();

        // Start the saver
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Switch the current cache with another given a main filename
     *
     * @param filename The filename associated with the cache to switch to
     * @param mergeCurrent Indicates whether to merge the current cache into
     *                    the cache found in the cache registry
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        // Get the cache associated with the file name
        AudioCacheMap cache = getCache(filename);

        // With no registered cache, the service switches to a new map, registers it at once so
        // later getCache calls find it, and starts the loader. With mergeCurrent the new map keeps
        // the current cache's entries, so entries gathered before any file was set are not lost.
        if (cache == null) {
            //
            // Start the loading process
            //

            // Use a new audio cache
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (mergeCurrent && previous != null) currentCache.mergeWith(previous);
            currentCache.statusListener = cacheStatusListener;

            // Register the new cache immediately
            putCache(filename, currentCache);

            // Load the audio cache in the background
            startLoader(filename);
        } else {
            //
            // Switch the new cache with the current cache
            //

            // Now reset the cache info
            cache.deleteListener = deleteListener;
            // A registered map may carry other listeners or none, so it gets this service's before
            // it becomes current.
            cache.statusListener = cacheStatusListener;

            // Merge with the current cache so that critical information is kept
            if (mergeCurrent && currentCache != null && cache != currentCache) {
                // When the load has produced a different map, entries recorded in the current map
                // in the meantime are merged into it before it is replaced.
                cache.mergeWith(currentCache);
            }

            // Set the new cache to be the current cache
            currentCache = cache;
        }

        // Set the current filename
        currentFileName = filename;
    }

    /**
     * Check if a filename was marked not found
     *
     * @param filename The filename to check
     *
     * @return Returns true if the filename was marked as not found
     */
    static private boolean isNotFound(Context context, String filename) {
        // Default to false since filename may be invalid
        boolean isNotFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + filename;
                isNotFound = preferences.getBoolean(key, false);
            }
        }

        return isNotFound;
    }

    /**
     * Save the current cache only if the cache state has changed
     */
    private void saveIfChanged() {
        // Check if the cache state changed
        if (isDirty()) {
            // Save the cache to disk
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Send the already in cache broadcast event
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction(ACTION_ALREADY_IN_CACHE);
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra(EXTRA_FROM_URI, key);
        alreadyInCache.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(alreadyInCache);
    }

    /**
     * Save the current cache to file immediately without checking
     * for a dirty state
     */
    private void saveCurrentCache() {
        putCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Determine if the cache state changed since the last save
     *
     * @return Returns true if the cache state changed since the last
     * save
     */
    private boolean isDirty() {
        // Both are millisecond times, so a change in the same millisecond as the last save does
        // not count. Before any change both are 0, so a new service starts clean.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Get the notification for the foreground download service
     *
     * @return Returns the notification used for the foreground download
     * service
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and shared. Each caller sets its own content text, which stays on the
            // builder for the next build. setOnlyAlertOnce keeps repeated progress updates from
            // alerting again.
            notificationBuilder = new NotificationCompat.Builder(
                    /*context=*/getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Save the current cache under the given filename
     *
     * @param filename The filename to save to
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Remember a URL as being downloaded
     *
     * @param key The URL of the file being downloaded
     */
    private void addPendingDownload(String key) {
        // Created lazily and set back to null whenever it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Start the audio cache loader to load a new file
     *
     * @param filename The filename to load
     */
    private void startLoader(String filename) {
        // Validate parameters
        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFileName)) return;

        //
        // Start loading the file
        //
        Intent loader = new Intent(this, AudioCacheLoader.class);
        // Only a second load of the same file is refused. A load of another file replaces
        // loadingFileName, and events for the earlier load then no longer match it.
        loader.putExtra(EXTRA_FILENAME, filename);

        // Lock to prevent separate loads from interfering
        loadingFileName = filename;

        // Start the loader
        startService(loader);

        // Remove the loader from the queue
        if (filename.equals(queuedFileName)) queuedFileName = "";
    }

    @Override
    final public void setProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    @Override
    final public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setProgressStatus(key, progress, status);
    }

    @Override
    final public void setStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    /**
     * Broadcast downloaded events
     *
     * @param key The URI of the original file
     * @param path The absolute path where the file is located
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloaded = new Intent();
        downloaded.setAction(ACTION_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(EXTRA_FROM_URI, key);
        downloaded.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(downloaded);
    }

    @Override
    final public void setFlagged(String key, boolean flagged) {
        if (currentCache != null)
            currentCache.setFlagged(key, flagged);
    }

    /**
     * Starts a download of key into the current cache. A key that is already pending returns true
     * before the notification is shown, so repeated requests do not raise foregroundCount. Every
     * other call shows the foreground notification and counts once; a call that starts no download
     * takes its count back. Returns false for an empty key, a missing cache or
     * when downloading is not allowed. Returns true when the download started or the file is
     * already on disk. The overwrite argument only decides whether the on-disk check is made; the
     * downloader is always told not to overwrite.
     */
    @Override
    final public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // Validate the parameters
        if (isPending(key)) return true;

        // Update the notification before service is started
        // to avoid timeout exception
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // Make sure a cache is available
        if (currentCache == null || key == null || key.length() <= 0) {
            lowerForegroundCount();
            return false;
        }

        // Check if the download can be skipped
        if (!overwrite && currentCache.hasFile(key)) {
            // Check if downloading can be skipped
            String filePath = currentCache.getFilePath(key);
            // An entry whose file is gone from disk falls through and is downloaded again.
            File file = new File(filePath);
            if (file.exists()) {
                // Update the status to ready
                currentCache.setStatus(key, CacheItem.CacheStatus.READY);

                // Broadcast that the file was already downloaded
                broadcastAlreadyInCache(key, filePath);

                // The file is already available
                lowerForegroundCount();
                return true;
            }
        }

        //
        // Check whether downloading is currently allowed
        //
        if (!NetworkUtils.isDownloadAllowed()) {
            // The download didn't start
            lowerForegroundCount();
            return false;
        }

        //
        // Set the download status to queued
        //
        currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

        // Create the cache directory if needed and
        // initialize the expected file
        new File(currentCache.getCacheDirectory()).mkdirs();
        // The target filename is stored in the cache before the downloader starts, so that
        // getFilePath(key) below returns the path sent as EXTRA_TO_PATH.
        String filename = currentCache.generateUniqueFilename(key);
        currentCache.setFile(key, filename);

        //
        // Now attempt to download the file
        //
        Intent prepare = new Intent(this, FileDownloader.class);

        // This is the key associated with the file
        prepare.putExtra(EXTRA_FROM_URI, key);

        // This is the absolute path of the file to save
        prepare.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));

        // Only download audio files
        prepare.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

        // Set the autoplay boolean so the file is automatically played
        // after downloading completes
        prepare.putExtra(EXTRA_AUTOPLAY, autoplay);

        // Put the filename for the audio cache service associated with
        // this request
        prepare.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

        // Time of the request
        long timestamp = System.currentTimeMillis();
        prepare.putExtra(EXTRA_TIMESTAMP, timestamp);

        // Add autoplay intent if available
        if (intent != null) {
            prepare.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
        }

        // Does not overwrite existing files
        prepare.putExtra(EXTRA_OVERWRITE, false);

        //
        // Reject HTML responses
        //
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Responses of this type are reported as failures instead of being stored as audio.
        unacceptableMimeTypes.add("text/html");
        prepare.putStringArrayListExtra("com.miritix.amakyedede.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // Begin downloading the file
        startService(prepare);

        // Add to pending downloads
        addPendingDownload(key);

        // The download started
        return true;
    }

    @Override
    final public String getCacheDirectory() {
        return currentCache != null ? currentCache.getCacheDirectory() : "";
    }

    /**
     * Broadcast deleted events
     *
     * @param key The URI of the original file
     * @param path The absolute path where the file was located
     */
    final void broadcastDeleted(String key, String path) {
        Intent deleted = new Intent();
        deleted.setAction(ACTION_DELETED);
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra(EXTRA_FROM_URI, key);
        deleted.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(deleted);
    }

    /**
     * Broadcast an error with the current file
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty string rather than an absent extra, so receivers reading EXTRA_FILE get ""
        // instead of null.
        error.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Load the cache and merge it with the current cache
     *
     * @param filename The filename of the map to load
     */
    final public void loadAndMerge(String filename) {
        // Validate the filename
        if (filename.length() <= 0 ||
                isNotFound(this, filename) ||
                filename.equals(currentFileName)) return;

        // Start the merge service
        Intent load = new Intent(this, AudioCacheLoader.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // This load is not recorded in loadingFileName; the loader receiver branches on this flag
        // instead.
        load.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(load);
    }

    /**
     * Broadcast an error with a specific message
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * An empty name is ignored, and with a cache present so is the name already current.
     */
    @Override
    final public void setCurrentFile(String filename) {
        // Validate filename
        if (filename.length() > 0) {
            if (currentCache != null) {
                // Ignore if the filename is unchanged
                if (filename.equals(currentFileName)) return;

                // Check if we can save the cache immediately
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save the current cache before switching
                    saveCurrentCache();
                } else {
                    // No cache file was set yet, so merge into the new one
                    switchCache(filename, true);
                    // Without a current file name, entries gathered before any file was set are
                    // merged into the new file's cache instead of being saved.
                    return;
                }
            }
            // Runs after saveCurrentCache, which reads currentFileName and currentCache before
            // this call replaces them. The old cache already belongs to the old file, so nothing
            // is merged.
            switchCache(filename, false);
        }
    }

    /**
     * Determine if a URL is queued to be downloaded
     *
     * @param key The URL of the file to download
     *
     * @return Returns true if the URL is queued to be downloaded
     */
    final boolean isPending(String key) {
        // A null key is never pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    final public boolean queueDownload(String url) {
        // Queue up the download
        return download(url, false, false, null);
    }

    @Override
    final public void cancelDownload(final String key) {
        if (currentCache == null || key == null || key.length() <= 0) return;

        //
        // Get the status of the cache item and perform the
        // correct action
        //
        CacheItem.CacheStatus status = currentCache.getItemStatus(key);
        // Only queued or downloading items have anything to cancel; other statuses are left alone.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.miritix.amakyedede.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            // Carries the current file name, as download() does with each request.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no cache, the key is empty, downloading is not allowed or the
     * key has no file; otherwise it returns true. Deletion runs in the background, and its outcome
     * arrives later as a DELETED or ERROR broadcast. A file already missing from disk only has its
     * flag and status reset, with no broadcast.
     */
    @Override
    final public boolean deleteCachedFile(final String key) {
        // Make sure the parameters and network conditions are acceptable
        // for deleting files
        if (currentCache == null || key == null || key.length() <= 0 ||
                !NetworkUtils.isDownloadAllowed() || !currentCache.hasFile(key)) return false;

        // Get the path to the file
        final String path = currentCache.getFilePath(key);
        // An empty path still returns true without changing the item.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Remove the file on disk in a background thread
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void deleteCallback(boolean result) {
                        if (result) {
                            // Mark as not downloaded
                            currentCache.setFlagged(key, false);

                            // Reset the status back to ready
                            currentCache.setStatus(key, CacheItem.CacheStatus.READY);

                            // Broadcast the file was deleted
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // Mark as not downloaded
                currentCache.setFlagged(key, false);

                // Reset the status back to ready
                currentCache.setStatus(key, CacheItem.CacheStatus.READY);
            }
        }

        // The file exists in the cache
        return true;
    }

    @Override
    final public CacheItem getCacheItem(String key) {
        return currentCache != null ?
                currentCache.getItem(key) :
                CacheItem.empty();
    }

    @Override
    final public boolean isInCache(String key) {
        return currentCache != null && currentCache.isInCache(key);
    }

    @Override
    final public boolean hasFile(String key) {
        return currentCache != null && currentCache.hasFile(key);
    }

    @Override
    final public String getFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    @Override
    final public String getFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    /**
     * Broadcast loaded events
     *
     * @param filename The filename associated with the loaded map
     */
    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction(ACTION_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loaded);
    }

    /**
     * Broadcast cancelled events
     *
     * @param filename The filename associated with the cancelled event
     */
    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction(ACTION_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(cancelled);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Create a new service binder
        // This can be used to interface with the service
        return new ServiceBinder<AudioCacheControl>(this);
    }

    @Override
    public void onCreate() {
        // Call base method
        super.onCreate();

        // NetworkUtils and the cache maps have no Context of their own: hand them the
        // application's, and the directory that holds the cached files
        NetworkUtils.setContext(getApplicationContext());
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache"));

        // Create the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // On API 26 and later a notification needs a channel. Once a channel exists, the
            // system keeps the user's settings, and a different importance here does not change
            // it.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, channelName, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Create the audio cache
        if (currentCache == null ||
                currentCache == AudioCacheMap.EMPTY) {
            // A shared EMPTY map is swapped for a private one, so the listener below is never set
            // on the shared instance.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // cacheStatusListener is initialized after currentCache, so the field initializer cannot
        // pass it and it is attached here instead. It must be reattached whenever currentCache is
        // replaced; otherwise status changes stop marking the cache dirty and stop being
        // broadcast.
        currentCache.statusListener = cacheStatusListener;

        // Download audio file receiver
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.miritix.amakyedede.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.miritix.amakyedede.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.miritix.amakyedede.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.miritix.amakyedede.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.miritix.amakyedede.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        // Save cache receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.miritix.amakyedede.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.miritix.amakyedede.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.miritix.amakyedede.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }

        // Load cache receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.miritix.amakyedede.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.miritix.amakyedede.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.miritix.amakyedede.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.miritix.amakyedede.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        // Update cache receiver
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.miritix.amakyedede.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.miritix.amakyedede.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.miritix.amakyedede.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Detach downloader receiver
        if (downloaderReceiver != null) {
            // Receivers are detached first, so no broadcast reaches handlers that dereference
            // currentCache after it is nulled below. saveIfChanged must also run before that
            // point, since startSaver needs the map.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Detach saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Detach load receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Detach update receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Persist cache to disk before termination
        saveIfChanged();

        // Detach from the cache
        if (currentCache != null) {
            // Do not let the cache trigger an event from this service
            currentCache.statusListener = null;
            // The map can remain in the static registry, so both listeners are cleared to keep it
            // from calling into this destroyed service.
            currentCache.deleteListener = null;
        }

        // Delete the current cache since there will no
        // longer be any valid references to it
        currentCache = null;

        // Call base method
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Call super function
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY means that if the process is killed, the service is not recreated until
     * something starts it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Get the action
        String action = intent.getAction();

        // Switch on the action
        if (action.equals(ACTION_START)) {
            //
            // Start the service without additional processing
            //
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Get the filename to save
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current file; with neither set,
            // startSaver ignores the request. saveFile always writes currentCache, so a different
            // filename here stores the current cache under that name and registers it there.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // Check if we should only save if the file has changed
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the cache is saved even when clean.
            if (!onlyIfChanged || isDirty()) {
                // Save the cache
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Get the filename to load
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // The loaded cache replaces the current one only when the name is the current file.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Call method
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // Call method
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Call base method
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // As usual we allow onRebind to work
        return true;
    }
}
