/*
 * Checks the two playlist manager services, Audio543164_PlaylistManager and
 * Audio543184_PlaylistManager, through the Intents and local broadcasts they use, running the same
 * steps against both where it can. setUp serves a podcast feed from a loopback server reached
 * through the JVM proxy, and records every broadcast either manager sends. send starts one manager
 * with an action, then polls the main looper until the awaited broadcast, or an error, turns up.
 * Playlists go in and come out through each manager's static current playlist, so a test sets it
 * before sending and reads it afterwards.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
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

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of one manager: its actions are prefix + "action." + name and its broadcasts
     * prefix + "broadcast." + name.
     */
    private static final String M164 = "com.miritix.amakyedede.Audio543164.PlaylistManager.";
    private static final String M184 = "com.miritix.amakyedede.Audio543184.PlaylistManager.";
    /**
     * Both managers use this same prefix for their extras.
     */
    private static final String EXTRA = "com.miritix.amakyedede.PlaylistManager.extra.";
    /**
     * Three items, two audio episodes around a video trailer, so an expansion that keeps only the
     * audio gives two tracks with Episode 2 first.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Example Cast</title><description>About examples</description>"
            + "<image><url>http://podcast.example.com/cover.png</url><title>Cover</title></image>"
            + "<item><title>Episode 2</title><description>Second</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://podcast.example.com/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Trailer</title><enclosure url=\"http://podcast.example.com/t.mp4\" length=\"1\" type=\"video/mp4\"/></item>"
            + "<item><title>Episode 1</title><enclosure url=\"http://podcast.example.com/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver registered in setUp; send clears it before each
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while a test, on its own thread, may
     * replace it, as the unreadable-feed test does.
     */
    private volatile String feed = FEED;

    @Before
    public void setUp() throws Exception {
        // Every request gets the current feed with status 200, whatever its URL.
        server = ScreenHost.serveThroughProxy(exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[]{M164, M184}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // An IntentFilter rejects an Intent that carries a category the filter lacks, so DEFAULT
        // is added to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ScreenHost.stopServing(server);
    }

    /**
     * Any prefix other than M164 maps to the Audio543184 manager; setCurrent and current follow
     * the same rule.
     */
    private static Class<? extends IntentService> manager(String prefix) {
        return prefix.equals(M164) ? Audio543164_PlaylistManager.class : Audio543184_PlaylistManager.class;
    }

    private static void setCurrent(String prefix, Playlist playlist) {
        if (prefix.equals(M164)) {
            Audio543164_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio543184_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private static Playlist current(String prefix) {
        return prefix.equals(M164) ? Audio543164_PlaylistManager.getCurrentPlaylist() : Audio543184_PlaylistManager.getCurrentPlaylist();
    }

    private Intent intent(String prefix, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager(prefix)).putExtra(EXTRA + "FILENAME", filename);
        // Both managers get Audio543184's arrays to expand and are asked to save the result under
        // filename once it is expanded.
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio543184_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio543184_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio543184_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio543184_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    /** Sends action to the manager and returns the first broadcast named last (or ERROR) that it sends. */
    private Intent send(String prefix, String action, String filename, String last) throws InterruptedException {
        Intent intent = intent(prefix, action, filename);
        broadcasts.clear();
        // startCommand only hands the Intent to the manager; the work itself runs off the test
        // thread.
        Robolectric.buildService(manager(prefix), intent).create().startCommand(0, 1);
        // The manager works on its own thread; its broadcasts arrive on the main looper.
        for (int i = 0; i < 500; i++) {
            // Polls up to 500 times with a 10 ms sleep, so a manager gets at least about five
            // seconds before the test fails. Any action ending in ERROR also ends the wait, which
            // is how the failure tests get their error broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : broadcasts) {
                if (b.getAction().equals(prefix + "broadcast." + last) || b.getAction().endsWith("ERROR")) {
                    return b;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + last + " from " + prefix);
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylist() throws Exception {
        for (String prefix : new String[]{M164, M184}) {
            // The fixed four-item list; a current index of 2 and an artist are set so the round
            // trip can be seen to keep state beyond the resource arrays.
            Playlist saved = PlaylistTest.fixedList(app, "Audio543164/playlist_0");
            saved.setCurrentIndex(2);
            saved.getItem(2).artist = "Band";
            setCurrent(prefix, saved);
            assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send(prefix, "SAVE", "p.json", "PLAYLIST_SAVED").getAction());

            // Clearing the current playlist makes sure the playlist read back afterwards comes
            // from the file and not from memory.
            setCurrent(prefix, null);
            Intent loaded = send(prefix, "LOAD", "p.json", "PLAYLIST_LOADED");
            assertEquals("Audio543164/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = current(prefix);
            // A different object that still matches by isSameAs, by its folder, by the edited
            // artist and by the live stream type of item 3.
            assertNotSame(saved, playlist);
            assertTrue(playlist.isSameAs(saved));
            assertEquals("Audio543164", playlist.folder);
            assertEquals("Band", playlist.getItem(2).artist);
            assertEquals(saved.getItem(3).description, playlist.getItem(3).description);
            assertTrue(playlist.getItem(3).trackType.isLiveStream());
        }
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(PlaylistTest.fixedList(app, "Audio543164/playlist_0")).save(app, "old.json");
        // Backdates the file by two days (2 × 86 400 000 ms), which both managers are expected to
        // report as STALE instead of loading it.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        for (String prefix : new String[]{M164, M184}) {
            Intent stale = send(prefix, "LOAD", "old.json", "PLAYLIST_NOT_LOADED");
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            // A file that was never written gives NOT_FOUND.
            assertEquals("NOT_FOUND", send(prefix, "LOAD", "missing.json", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandTurnsTheFeedsAudioItemsIntoTracksAndSaves() throws Exception {
        // An empty playlist carrying only Audio543184's id, which the EXPAND is expected to fill
        // from the served feed.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio543184/playlist_1";
        setCurrent(M184, expander.build());
        send(M184, "EXPAND", "Audio543184_playlist.json", "PLAYLIST_SAVED");
        // PLAYLIST_EXPANDED comes first, then the PLAYLIST_SAVED that send waited for; the status
        // read back afterwards is SAVED.
        assertEquals(M184 + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("SAVED", Audio543184_PlaylistManager.readStatus(app).name());

        Playlist playlist = current(M184);
        // The video trailer is expected to be dropped, leaving the two audio episodes in feed
        // order; the album is expected from the channel title and the year from Episode 2's
        // pubDate.
        assertEquals(2, playlist.getCount());
        AudioItem episode = playlist.getItem(0);
        assertEquals("Episode 2", episode.title);
        assertEquals("http://podcast.example.com/ep2.mp3", episode.uri);
        assertTrue(episode.isCacheable());
        assertEquals("Example Cast", episode.album);
        assertEquals("2024", episode.year);
        assertEquals("http://podcast.example.com/ep1.mp3", playlist.getItem(1).uri);
        assertEquals("About examples", playlist.description);
        assertEquals("http://podcast.example.com/cover.png", playlist.coverArt);
        // SAVE_AFTER_EXPANDING is expected to write the expanded list to the file named in the
        // Intent.
        assertTrue(app.getFileStreamPath("Audio543184_playlist.json").exists());
    }

    @Test
    public void aFeedThatCannotBeReadEndsInErrorExpanding() throws Exception {
        // An HTML page is served as the feed; send waits for PLAYLIST_EXPANDED but returns on the
        // ERROR broadcast instead.
        feed = "<html><body>Moved</body></html>";
        setCurrent(M164, new Playlist.PlaylistExpander(app).build());
        Intent error = send(M164, "EXPAND", "Audio543164_playlist.json", "PLAYLIST_EXPANDED");
        assertEquals(M164 + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelBeforeTheExpansionStartsIsReportedOnce() {
        for (String prefix : new String[]{M164, M184}) {
            setCurrent(prefix, new Playlist.PlaylistExpander(app).build());
            // The service is only created, so no Intent reaches its worker thread until the test
            // hands one over.
            ServiceController<? extends IntentService> manager = Robolectric.buildService(manager(prefix)).create();
            // The CANCEL arrives through onStartCommand before any EXPAND is handled.
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            // Clears anything the cancel itself broadcast, so only broadcasts from handling the
            // EXPAND are counted.
            broadcasts.clear();
            // The EXPAND that was already being handled reaches its start after the cancel.
            Intent expand = intent(prefix, "EXPAND", "p.json");
            if (prefix.equals(M164)) {
                ((Audio543164_PlaylistManager) manager.get()).onHandleIntent(expand);
            } else {
                ((Audio543184_PlaylistManager) manager.get()).onHandleIntent(expand);
            }
            // onHandleIntent ran on the test thread, so one idle of the main looper delivers all
            // of its broadcasts: exactly one, carrying CANCELLED_EXPANDING.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
