/*
 * Drives the track info entry of Audio543164's context menu under Robolectric and checks the
 * dialog it opens. Each test gets a fresh ScreenHost, whose loopback server answers chosen URLs
 * with a fixed status and body and records every requested URL in order. The stream tests script
 * the status page before launch, select the entry, then take the dialog from awaitTrackInfo. The
 * asset test instead registers tags for the descriptor source. The last test runs
 * MetadataFetchTask directly and polls until its listener has heard both the error and the result.
 */
package com.miritix.amakyedede;

import static com.miritix.amakyedede.ScreenHost.awaitTrackInfo;
import static com.miritix.amakyedede.ScreenHost.contextMenuEntry;
import static com.miritix.amakyedede.ScreenHost.idleFor20ms;
import static com.miritix.amakyedede.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The track info entry of Audio543164's context menu, for an asset and for the live stream, whose
 * /7.html status page the screen host's loopback server answers as the proxy of the stream's host.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Indexes in Audio543164_track_files: an asset clip and the live stream. */
    private static final int ASSET = 0;
    private static final int STREAM = 3;
    private static final String STATUS_PAGE = "http://radio.example.com/7.html";

    private ScreenHost host;

    @Before
    public void setUp() {
        // A new host per test keeps served pages and the requests list from carrying over between
        // tests.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        // Clears the descriptor transform the asset test installs, so it cannot reach a later
        // test.
        DataSource.reset();
    }

    private Audio543164 launch() {
        return host.launch(Audio543164.class).get();
    }

    @Test
    public void liveStreamShowsTheStreamTitleAndTheFiveStatusLines() {
        // As the assertions below read the body: 12 current listeners, 1 online, 40 peak, 100 max,
        // 9 the second number of the current-listeners line, 128 bitrate, and everything after the
        // sixth comma is the stream title, so the comma in "Song, live" stays in it.
        host.serve(STATUS_PAGE, 200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        Audio543164 activity = launch();

        activity.onContextItemSelected(trackInfoEntry(activity, STREAM));
        Dialog dialog = awaitTrackInfo();

        // The first request is the status page, which the host answers in place of the stream's
        // own host.
        assertEquals(STATUS_PAGE, host.requests.get(0));
        String nl = System.getProperty("line.separator");
        // The title joins the item's title and the stream title with a blank line between them,
        // written with the platform line separator.
        assertEquals("Live radio" + nl + nl + "Artist - Song, live", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online)
                        + nl + activity.getString(R.string.metadata_current_listeners, 12, 9)
                        + nl + activity.getString(R.string.metadata_peak_listeners, 40)
                        + nl + activity.getString(R.string.metadata_max_listeners, 100)
                        + nl + activity.getString(R.string.metadata_bitrate, 128),
                text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
        // The stream has no tags, so its artist section stays hidden.
        assertFalse(shown(dialog, R.id.artist_heading));
    }

    @Test
    public void unreadableStatusPageShowsTheItemsOwnInfoAndIsNotAskedAgain() {
        host.serve(STATUS_PAGE, 404, "Not found");
        Audio543164 activity = launch();

        activity.onContextItemSelected(trackInfoEntry(activity, STREAM));
        Dialog dialog = awaitTrackInfo();

        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
        // A failed page leaves the status section hidden and the title without a stream title.
        assertFalse(shown(dialog, R.id.shoutcast_text));

        // The stream whose page failed is remembered: the next look-up shows its own info at once.
        dialog.cancel();
        activity.onContextItemSelected(trackInfoEntry(activity, STREAM));
        dialog = awaitTrackInfo();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        // One request in total shows the second look-up did not fetch the page again.
        assertEquals(1, host.requests.size());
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
        Audio543164 activity = launch();

        activity.onContextItemSelected(trackInfoEntry(activity, ASSET));
        Dialog dialog = awaitTrackInfo();

        assertEquals("First tone", text(dialog, R.id.title_text));
        assertEquals("The Testers", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // No album tag was added, so both album heading and text are hidden while the artist
        // heading stays shown.
        assertFalse(shown(dialog, R.id.album_heading));
        assertFalse(shown(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.description_text));
        assertTrue(shown(dialog, R.id.artist_heading));
    }

    @Test
    public void playlistListenerHearsOfTheErrorThenGetsTheEmptyStatus() {
        // The status URL keeps the stream's host and port and swaps the path /live for /7.html, as
        // checked below.
        host.serve("http://radio.example.com:8000/7.html", 503, "");
        final List<Object> heard = new ArrayList<>();
        new MetadataFetchTask(new ShoutcastStatusFetcher.PlaylistListener() {
            @Override
            public void onItemResult(ShoutcastStatus shoutcastStatus) {
                heard.add(shoutcastStatus);
            }

            @Override
            public void onItemError(String streamUri, int errorCode) {
                heard.add(streamUri);
                heard.add(errorCode);
            }
        }).execute("http://radio.example.com:8000/live");

        // Polls in 20 ms idle steps for up to 10 seconds until three items arrive: URI and code
        // from onItemError, then the status from onItemResult; on timeout heard stays short and
        // the checks below fail.
        long end = System.currentTimeMillis() + 10000;
        while (heard.size() < 3 && System.currentTimeMillis() < end) {
            idleFor20ms();
        }
        assertEquals("http://radio.example.com:8000/7.html", host.requests.get(0));
        assertEquals("http://radio.example.com:8000/live", heard.get(0));
        assertEquals(ShoutcastStatusFetcher.ERROR_HTTP, heard.get(1));
        // assertSame needs empty() to give the same instance each call, and the order in heard
        // shows the error is reported before the result.
        assertSame(ShoutcastStatus.empty(), heard.get(2));
    }

    /** The track info entry of the context menu of the list row at position. */
    static MenuItem trackInfoEntry(Activity activity, int position) {
        return contextMenuEntry(activity, position, R.string.audio_context_menu_track_info);
    }

    private static boolean shown(Dialog dialog, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
