package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track info entry of Audio543164's context menu, for an asset and for the live stream, whose
 * /7.html status page a loopback server answers as the proxy of the stream's host.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Indexes in Audio543164_track_files: an asset clip and the live stream. */
    private static final int ASSET = 0;
    private static final int STREAM = 3;

    private HttpServer server;
    private Screen screen;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int status = 200;
    private volatile String page = "";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsTheStreamTitleAndTheFiveStatusLines() {
        page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        Audio543164 activity = (screen = new Screen()).activity;

        activity.onContextItemSelected(trackInfoEntry(activity, STREAM));
        Dialog dialog = awaitTrackInfo();

        assertEquals("http://radio.example.com/7.html", requests.get(0));
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "Artist - Song, live", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online)
                        + nl + activity.getString(R.string.metadata_current_listeners, 12, 9)
                        + nl + activity.getString(R.string.metadata_peak_listeners, 40)
                        + nl + activity.getString(R.string.metadata_max_listeners, 100)
                        + nl + activity.getString(R.string.metadata_bitrate, 128),
                text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.artist_heading));
    }

    @Test
    public void unreadableStatusPageShowsTheItemsOwnInfoAndIsNotAskedAgain() {
        status = 404;
        page = "Not found";
        Audio543164 activity = (screen = new Screen()).activity;

        activity.onContextItemSelected(trackInfoEntry(activity, STREAM));
        Dialog dialog = awaitTrackInfo();

        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));

        // The stream whose page failed is remembered: the next look-up shows its own info at once.
        dialog.cancel();
        activity.onContextItemSelected(trackInfoEntry(activity, STREAM));
        dialog = awaitTrackInfo();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(1, requests.size());
    }

    @Test
    public void assetShowsItsTagsAndHidesTheEmptySections() {
        // Every descriptor-based source reads as the one source given tags here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "First tone");
        ShadowMediaMetadataRetriever.addMetadata("asset",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata("asset",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio543164 activity = (screen = new Screen()).activity;

        activity.onContextItemSelected(trackInfoEntry(activity, ASSET));
        Dialog dialog = awaitTrackInfo();

        assertEquals("First tone", text(dialog, R.id.title_text));
        assertEquals("The Testers", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertFalse(shown(dialog, R.id.album_heading));
        assertFalse(shown(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.description_text));
        assertTrue(shown(dialog, R.id.artist_heading));
    }

    @Test
    public void playlistListenerHearsOfTheErrorThenGetsTheEmptyStatus() {
        status = 503;
        final List<Object> heard = new ArrayList<>();
        new MetadataFetchTask(new ShoutcastStatusFetcher.PlaylistListener() {
            @Override
            public void onItemResult(ShoutcastStatus shoutcastStatus) {
                heard.add(shoutcastStatus);
            }

            @Override
            public void onItemError(String rawHtml, int errorCode) {
                heard.add(rawHtml);
                heard.add(errorCode);
            }
        }).execute("http://radio.example.com:8000/live");

        long end = System.currentTimeMillis() + 10000;
        while (heard.size() < 3 && System.currentTimeMillis() < end) {
            idleFor20ms();
        }
        assertEquals("http://radio.example.com:8000/7.html", requests.get(0));
        assertEquals("http://radio.example.com:8000/live", heard.get(0));
        assertEquals(ShoutcastStatusFetcher.ERROR_HTTP, heard.get(1));
        assertSame(ShoutcastStatus.empty(), heard.get(2));
    }

    /** Audio543164 started as the launcher starts it, with its services bound. */
    static final class Screen {
        final ScreenHost host = new ScreenHost();
        final ActivityController<Audio543164> controller = Robolectric.buildActivity(
                Audio543164.class, host.launchIntent(Audio543164.class)).setup();
        final Audio543164 activity = controller.get();

        Screen() {
            host.run(100);
        }

        /** Ends the screen and its services, whose receivers would hear later tests' broadcasts. */
        void close() {
            controller.pause().stop().destroy();
            host.cacheService.onDestroy();
            host.audioService.onDestroy();
        }
    }

    /** The track info entry of the context menu of the list row at position. */
    static MenuItem trackInfoEntry(Audio543164 activity, int position) {
        return contextMenuEntry(activity, position, R.string.audio_context_menu_track_info);
    }

    static MenuItem contextMenuEntry(Audio543164 activity, int position, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No entry " + title);
    }

    /** Waits for the look-up to end in the results dialog. */
    private static Dialog awaitTrackInfo() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idleFor20ms();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        fail("The track info dialog did not open");
        return null;
    }

    private static void idleFor20ms() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
