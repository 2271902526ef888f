/*
 * Runs FileDownloader as a started service against a local HTTP server. The server answers paths
 * ending in .html with a small HTML page and every other path with 50000 bytes labelled
 * audio/mpeg. A receiver collects the DOWNLOADED and ERROR broadcasts, and each test checks the
 * single broadcast it gets together with what was left at the target path.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * All zero bytes; the tests check only the length.
     */
    private static final byte[] AUDIO = new byte[50000];
    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void serveOnLoopback() throws Exception {
        server = ScreenHost.serveThroughProxy(exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            // Only the path's .html ending decides which answer is sent. The downloader sees just
            // the Content-Type header and the body.
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(FileDownloader.ACTION_BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.ACTION_BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        ScreenHost.stopServing(server);
    }

    private Intent download(String url, File to) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra("com.miritix.amakyedede.extra.FROM_URI", url)
                .putExtra("com.miritix.amakyedede.extra.TO_PATH", to.getAbsolutePath())
                .putExtra("com.miritix.amakyedede.extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra("com.miritix.amakyedede.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        // The download runs on the IntentService's own thread; its broadcasts arrive on the main looper.
        ScreenHost.await(() -> !broadcasts.isEmpty());
        // One download must give exactly one broadcast, never both success and error.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void downloadsToThePathAskedFor() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp3");
        Intent done = download("http://audio.example.com/clip.mp3", to);
        assertEquals(FileDownloader.ACTION_BROADCAST_DOWNLOADED, done.getAction());
        // The DOWNLOADED broadcast carries back the target path it was given.
        assertEquals(to.getAbsolutePath(), done.getStringExtra("com.miritix.amakyedede.extra.TO_PATH"));
        assertEquals(AUDIO.length, Files.readAllBytes(to.toPath()).length);
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.mp3");
        Intent error = download("http://audio.example.com/page.html", to);
        assertEquals(FileDownloader.ACTION_BROADCAST_ERROR, error.getAction());
        // The refused answer leaves no file, not even a partial one, at the target path.
        assertFalse(to.exists());
    }
}
