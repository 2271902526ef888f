/*
 * Drives Audio543184 through ScreenHost, whose loopback server serves one podcast feed and its
 * episodes and logs each requested path in host.requests. Tests launch the screen, act on it, then
 * check the list, the bound services, the saved playlist file and the sent intents. restart ends
 * the screen as a user would and launches it again, to show what survives. tearDown also resets
 * Robolectric's shared DataSource metadata so tags added in one test don't reach another.
 */
package com.miritix.amakyedede;

import static com.miritix.amakyedede.ScreenHost.EPISODES;
import static com.miritix.amakyedede.ScreenHost.FEED;
import static com.miritix.amakyedede.ScreenHost.awaitTrackInfo;
import static com.miritix.amakyedede.ScreenHost.contextMenuEntry;
import static com.miritix.amakyedede.ScreenHost.episode;
import static com.miritix.amakyedede.ScreenHost.read;
import static com.miritix.amakyedede.ScreenHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Audio543184 started from its launcher entry, bound to the real AudioService and
 * AudioCacheService, its list one podcast feed that the screen host's loopback server serves
 * (ScreenHost), on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543184Test {
    /**
     * The playlist file in app storage that the screen writes and reloads. Its age decides whether
     * the feed is fetched again.
     */
    private static final String SAVED = "Audio543184_playlist.json";

    private ScreenHost host;
    private ActivityController<Audio543184> controller;
    private Audio543184 screen;

    @Before
    public void setUp() {
        host = new ScreenHost();
        start();
    }

    private void start() {
        controller = host.launch(Audio543184.class);
        screen = controller.get();
    }

    /** Ends the screen as the user leaving it would, then starts it again from the launcher. */
    private void restart() {
        controller.pause().stop().destroy();
        host.run(100);
        start();
    }

    @After
    public void tearDown() {
        host.close();
        DataSource.reset();
    }

    private int feedRequests() {
        // How often the feed path was requested, e.g. 1 after the first start.
        return Collections.frequency(host.requests, FEED);
    }

    private void assertListShowsTheEpisodes() {
        RecyclerView list = (RecyclerView) host.view(R.id.recycler);
        // Every episode row must be laid out, so the child count equals EPISODES.size().
        assertEquals(EPISODES.size(), list.getChildCount());
        for (int i = 0; i < EPISODES.size(); i++) {
            assertEquals(EPISODES.get(i), ((TextView) host.row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesItARestartWithinADayLoadsTheFile() {
        assertListShowsTheEpisodes();
        // The first start fetched the feed once and wrote the file.
        assertEquals(1, feedRequests());
        File saved = host.app.getFileStreamPath(SAVED);
        assertTrue(saved.isFile());

        restart();
        assertListShowsTheEpisodes();
        // Still 1: the restart within the day took the list from the saved file.
        assertEquals(1, feedRequests());

        // Leaving the screen saves the list again; a file older than a day is stale, so the feed
        // is fetched again.
        controller.pause().stop().destroy();
        host.run(100);
        // 25 hours back, 25 x 3600 x 1000 = 90,000,000 ms, puts the file past the one-day limit.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        start();
        assertListShowsTheEpisodes();
        // The second fetch shows the stale file was passed over.
        assertEquals(2, feedRequests());
    }

    @Test
    public void tappingARowPlaysItsEpisodeAndPauseAndNextDriveTheService() {
        host.playTrack(1);
        host.assertPlaying(1, EPISODES.get(1));
        assertTrue(host.row(1).isActivated());

        host.tap(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());

        // next also works from the paused state: it moves to episode 2 and plays it.
        host.tap(R.id.next);
        host.assertPlaying(2, EPISODES.get(2));
    }

    @Test
    public void shuffleAndRepeatAreKeptOverARestart() {
        host.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        host.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        restart();

        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // Beyond the menu checks, the service itself reports SHUFFLE after the relaunch.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() {
        // Tags are keyed by episode 1's address, so a retriever pointed there returns them. No
        // title tag is added, so the title must come from the list.
        DataSource source = DataSource.toDataSource(episode(1));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");

        screen.onContextItemSelected(contextMenuEntry(screen, 1, R.string.audio_context_menu_track_info));
        Dialog dialog = awaitTrackInfo();

        // The title is the list's; the tags fill in the rest.
        assertEquals(EPISODES.get(1), text(dialog, R.id.title_text));
        assertEquals("The Hosts", text(dialog, R.id.artist_text));
        assertEquals("Tagged album", text(dialog, R.id.album_text));
    }

    @Test
    public void notificationSoundOfAnEpisodeIsItsDownloadedCopy() throws IOException {
        // External storage, the write permission and the write-settings allowance are all granted
        // before the sound is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        host.allowWriteSettings(true);

        ScreenHost.setNotificationSound(screen, 0);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        // The ringtone's content matches the served episode bytes, and the request log shows the
        // episode was fetched from the server.
        assertArrayEquals(host.pages.get(episode(0)).body, read(host.app.getContentResolver().openInputStream(sound)));
        assertTrue(host.requests.contains(episode(0)));
    }

    @Test
    public void shareSendsTheTracksText() {
        screen.onContextItemSelected(contextMenuEntry(screen, 2, R.string.audio_context_menu_share));

        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the episode title, the podcast name in brackets and the episode's
        // address, filled into listening_to.
        assertEquals(screen.getString(R.string.listening_to, EPISODES.get(2) + " (Example podcast) " + episode(2)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
