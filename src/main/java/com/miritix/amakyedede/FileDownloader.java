/*
 * Downloads one URL per queued Intent on the IntentService worker thread, writing it to the given
 * file or into a directory under a name guessed from the URL. Each stage is reported as a local
 * broadcast: downloading, periodic progress, downloaded, error or cancelled. Each broadcast
 * carries the request Intent's extras plus the source URI. A cancel Intent is matched in
 * onStartCommand on the main thread, so it can act while a download is still running. It sets the
 * shared volatile cancelled flags, which the worker's ProgressTracker returns to Downloader and
 * which onHandleIntent checks once downloadFile returns.
 */
package com.miritix.amakyedede;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.miritix.amakyedede.FileDownloader.action.CANCEL";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.miritix.amakyedede.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_PROGRESS = "com.miritix.amakyedede.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.miritix.amakyedede.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_ERROR = "com.miritix.amakyedede.FileDownloader.broadcast.ERROR";
    public static final String ACTION_BROADCAST_CANCELLED = "com.miritix.amakyedede.FileDownloader.broadcast.CANCELLED";
    private static final String EXTRA_FROM_URI = "com.miritix.amakyedede.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.miritix.amakyedede.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.miritix.amakyedede.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.miritix.amakyedede.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.miritix.amakyedede.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miritix.amakyedede.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.miritix.amakyedede.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.miritix.amakyedede.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.miritix.amakyedede.extra.TOTAL_BYTES";
    /**
     * url and timestamp describe the request currently being handled; the worker writes them and
     * onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent reads it after downloadFile returns
     * to choose the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every download; cancellation sets its flag so the next onProgress call from
     * Downloader returns true.
     */
    volatile ProgressTracker progressTracker;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file after a download, or the existing file when overwrite is false.
     * Returns null when either argument is null or an IOException occurred, after broadcasting the
     * error. With a directory toPath and a URI ending in /track.mp3, the target becomes that
     * directory plus track.mp3.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String name = URLUtil.guessFileName(fromUri, null, null);
                if (name == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, name);
            }
            // An existing file with overwrite off skips the network entirely and is still
            // returned, so the caller reports it as downloaded.
            if (overwrite || !toFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // The Wi-Fi lock keeps the radio in full mode for the length of the transfer.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it no
                        // matter how often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toFileName = toFile.getAbsolutePath();
                    // Listeners learn the resolved absolute target path before any bytes arrive.
                    broadcastManager.sendBroadcast(new Intent().setAction(ACTION_BROADCAST_DOWNLOADING).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent != null ? intent.getExtras() : new Bundle()).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toFileName));
                    // The tracker keeps a copy of the request Intent so every progress broadcast
                    // carries the same extras as the other broadcasts.
                    progressTracker = new ProgressTracker(fromUri, new Intent(intent));
                    // Blocks this worker thread; progressTracker is the listener through which
                    // sizes, progress and cancellation pass.
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
                    file = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // Runs on success and on failure alike; the isHeld check releases only a lock
                    // that was actually taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else
                file = toFile;
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        broadcastManager.sendBroadcast(new Intent().setAction(ACTION_BROADCAST_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent != null ? intent.getExtras() : new Bundle()).putExtra(EXTRA_FROM_URI, fromUri));
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        broadcastManager.sendBroadcast(new Intent().setAction(ACTION_BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent != null ? intent.getExtras() : new Bundle()).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast helper can
        // rely on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the tracker so a download still running stops at its next progress callback.
        cancelled = true;
        if (progressTracker != null)
            progressTracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued Intent at a time. Overwrite defaults to true when
        // the extra is absent. A null result from downloadFile adds no broadcast here, because the
        // error was already sent there.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (url != null && toPath != null) {
            File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (cancelled)
                broadcastCancelled(url, intent);
            else if (file != null)
                broadcastDownloaded(url, file.getAbsolutePath(), intent);
        } else if (!ACTION_CANCEL.equals(intent.getAction()))
            // A cancel Intent reaches this queue too; onStartCommand has already handled it.
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Handled here because onHandleIntent is busy with the current download and cannot
                // see a new Intent until that download ends.
                switch (action) {
                    case ACTION_CANCEL: {
                        String url = intent.getStringExtra(EXTRA_FROM_URI);
                        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                        // A cancel request older than the current download does not apply to it
                        boolean timestampOk = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                        // A cancel without a URL applies to whatever is current; otherwise it must
                        // name the current non-empty URL. For example, with current timestamp 1000
                        // a cancel stamped 900 is ignored, one stamped 1000 or 0 applies.
                        if (url == null || (url.length() > 0 && url.equals(this.url) && timestampOk)) {
                            cancelled = true;
                            if (progressTracker != null)
                                progressTracker.cancelled = true;
                            broadcastCancelled(this.url, intent);
                            // Stopping the service leads to onDestroy, which sets the same flags
                            // again.
                            stopSelf();
                        }
                        break;
                    }
                }
            }
        }
        // Every Intent, cancels included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        broadcastManager.sendBroadcast(new Intent().setAction(ACTION_BROADCAST_PROGRESS).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent != null ? intent.getExtras() : new Bundle()).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_PROGRESS_BYTES, progressBytes).putExtra(EXTRA_TOTAL_BYTES, totalBytes));
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        broadcastManager.sendBroadcast(new Intent().setAction(ACTION_BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent != null ? intent.getExtras() : new Bundle()).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));
    }

    /**
     * Bridges Downloader callbacks to progress broadcasts; its own cancelled flag is the only path
     * by which a cancel reaches the transfer in progress.
     */
    final class ProgressTracker implements Downloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originIntent;
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent originIntent) {
            this.fromUri = fromUri;
            this.originIntent = originIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Five percent of the total, but never below 2,097,152. A total of 104,857,600 gives
            // 5,242,880, while 10,485,760 gives 524,288, which is raised to the floor. Before
            // setTotalBytes is called, or when the total is 0, the interval is the floor.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast after cancellation; the flag itself is returned to
            // Downloader.
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used both for the interval above and as the total reported in every progress
            // broadcast.
            this.totalBytes = totalBytes;
        }
    }
}
