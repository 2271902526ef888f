/*
 * Drives AudioCacheService end to end under Robolectric. A local HTTP server from ScreenHost
 * stands in for the audio host, and a receiver records every local broadcast from the cache,
 * loader, saver and downloader. The service only starts helper services such as AudioCacheLoader,
 * AudioCacheSaver and FileDownloader. The tests pop those start Intents from the shadow
 * application, run them by hand, and then wait on the recorded broadcasts instead of assuming work
 * has finished. The static registry of caches, keyed by file name, is cleared before the service
 * starts, so each test begins with no cache in memory.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name of the cache file in app storage that the loader reads and the saver writes. It is also
     * the registry key cleared in setUp.
     */
    private static final String FILE = "audio_cache.dat";
    private static final String CLIP = "http://audio.example.com/tracks/clip.mp3";
    private static final String SLOW = "http://audio.example.com/tracks/slow.mp3";
    /**
     * One mebibyte. The slow track declares 5 MiB but sends only 2 MiB before the latch opens, so
     * its download stays in progress.
     */
    private static final int MIB = 1024 * 1024;
    /**
     * Action names without the package prefix. The recorder strips that prefix, so recorded
     * strings compare equal to these.
     */
    private static final String[] ACTIONS = {
            "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
            "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the slow track's response after its first 2 MiB until a test or tearDown counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent.getAction().replace("com.miritix.amakyedede.", ""));
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> service;
    private AudioCacheControl cache;

    @Before
    public void setUp() throws Exception {
        // The slow track sends 2 MiB, then waits for the test before it sends 3 MiB more.
        server = ScreenHost.serveThroughProxy(exchange -> {
            boolean slow = exchange.getRequestURI().toString().equals(SLOW);
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared content length: 5 MiB for the slow track and 1000 bytes for anything
            // else, so a finished CLIP file is exactly 1000 bytes.
            exchange.sendResponseHeaders(200, slow ? 5 * MIB : 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[slow ? 2 * MIB : 1000]);
                out.flush();
                if (slow) {
                    release.await();
                    out.write(new byte[3 * MIB]);
                }
            } catch (Exception closedByTheClient) {
            }
        });
        // The network is reported as connected for every test; the no-network test overrides this.
        ScreenHost.setNetwork(app, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) filter.addAction("com.miritix.amakyedede." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The registry is static: a fresh process would start with it empty.
        AudioCacheService.putCache(FILE, null);
        startService();
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a server thread still waiting on the slow track can finish
        // before the server stops.
        release.countDown();
        service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        ScreenHost.stopServing(server);
    }

    private void startService() {
        service = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose serviceRef holds the service. The tests drive it
        // only through the AudioCacheControl interface.
        cache = (AudioCacheControl) ((ServiceBinder<?>) service.get().onBind(new Intent())).serviceRef.get();
    }

    /** Starts the next service AudioCacheService started of the given class, as the system would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        Intent intent;
        // Started Intents of other classes are taken off the queue and dropped until one of the
        // wanted class appears. The assertion fails if the queue runs empty first.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // create alone delivers no Intent; startCommand hands it to onStartCommand, as a start by
        // the system would.
        controller.startCommand(0, 1);
        return controller;
    }

    private void await(String action) throws InterruptedException {
        // Polls until the action has been recorded, because the broadcasts follow work done off
        // the test's own call path.
        ScreenHost.await(() -> seen.contains(action));
    }

    /** Makes FILE current (no file on disk yet) and downloads CLIP through a DOWNLOAD Intent. */
    private void downloadClip() throws InterruptedException {
        // Setting a current file starts an AudioCacheLoader. With no saved file it answers
        // FILE_NOT_FOUND, and only after that is the download sent.
        cache.setCurrentFile(FILE);
        runNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, CLIP)).startCommand(0, 2);
        runNext(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADED");
    }

    @Test
    public void aDownloadIsCachedFlaggedAndSaved() throws Exception {
        downloadClip();
        File file = new File(cache.getCacheDirectory(), "clip.mp3");
        // The stored file is named after the URL's last path segment and lives in the cache
        // directory.
        assertEquals(file.getAbsolutePath(), cache.getFilePath(CLIP));
        assertEquals(1000, file.length());
        CacheItem item = cache.getCacheItem(CLIP);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);

        // A finished download also starts an AudioCacheSaver, which the test expects to run in the
        // foreground with a notification and to write FILE to app storage.
        ServiceController<AudioCacheSaver> saver = runNext(AudioCacheSaver.class);
        assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
        await("AudioCacheSaver.broadcast.SAVED");
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
    }

    @Test
    public void aFreshServiceLoadsTheSavedEntry() throws Exception {
        downloadClip();
        runNext(AudioCacheSaver.class);
        await("AudioCacheSaver.broadcast.SAVED");
        // Destroying the service and clearing the registry leaves nothing in memory, so the new
        // service can only get the entry back from the saved file.
        service.destroy();
        AudioCacheService.putCache(FILE, null);

        startService();
        // Before the load runs, the new service does not know CLIP, even though its file is on
        // disk.
        assertFalse(cache.isInCache(CLIP));
        cache.setCurrentFile(FILE);
        runNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.LOADED");
        CacheItem item = cache.getCacheItem(CLIP);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(new File(cache.getCacheDirectory(), "clip.mp3").getAbsolutePath(), cache.getFilePath(CLIP));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        downloadClip();
        String path = cache.getFilePath(CLIP);
        // ACTION_DELETE keeps the entry but removes its file, clears flagged and puts the status
        // back to READY.
        service.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, CLIP)).startCommand(0, 3);
        await("AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        CacheItem item = cache.getCacheItem(CLIP);
        assertFalse(item.flagged);
        assertEquals(CacheItem.CacheStatus.READY, item.status);
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        cache.setCurrentFile(FILE);
        // queueDownload returns true, and the FileDownloader it starts blocks after 2 MiB of the
        // slow track, so the download is still running when it is cancelled.
        assertTrue(cache.queueDownload(SLOW));
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADING");

        // cancelDownload starts FileDownloader again with ACTION_CANCEL. That Intent is then
        // delivered to the running downloader by hand.
        cache.cancelDownload(SLOW);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // The downloader stopped itself; the system destroys it, which drops the queued cancel Intent.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        release.countDown();
        // Opening the latch lets the blocked transfer go on; the test waits until CANCELLED has
        // been recorded twice before checking the result.
        ScreenHost.await(() -> Collections.frequency(seen, "FileDownloader.broadcast.CANCELLED") == 2);

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(SLOW).status);
        assertFalse(seen.contains("FileDownloader.broadcast.ERROR"));
        // No partial file is left at the entry's path after the cancel.
        assertFalse(new File(cache.getFilePath(SLOW)).exists());
    }

    @Test
    public void entriesGatheredBeforeAFileIsSetAreKept() {
        // A status set before any current file exists survives setCurrentFile, so the map gathered
        // so far is kept rather than replaced.
        cache.setStatus(CLIP, CacheItem.CacheStatus.DOWNLOADED);
        cache.setCurrentFile(FILE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(CLIP).status);
    }

    @Test
    public void withNoNetworkTheDownloadDoesNotStart() {
        ScreenHost.setNetwork(app, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        // Without a network, download returns false, starts no service and adds no entry, and the
        // service ends up out of the foreground.
        assertFalse(cache.download(CLIP, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.isInCache(CLIP));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aFileAlreadyOnDiskLeavesTheForeground() throws Exception {
        downloadClip();
        // With the file already downloaded, download returns true and the service again leaves the
        // foreground.
        assertTrue(cache.download(CLIP, false, false, null));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aLoadOfAnotherFileCanBeRepeated() throws Exception {
        cache.setCurrentFile(FILE);
        runNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Saves the current, empty map under a second name, so there is a file to load that is not
        // the current one.
        service.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "copy.dat")).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        await("AudioCacheSaver.broadcast.SAVED");
        // Two loads of the same other file must both end in LOADED. seen is cleared each round so
        // the second await cannot pass on the first round's broadcast.
        for (int i = 0; i < 2; i++) {
            seen.clear();
            service.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "copy.dat")).startCommand(0, 3 + i);
            runNext(AudioCacheLoader.class);
            await("AudioCacheLoader.broadcast.LOADED");
        }
    }
}
