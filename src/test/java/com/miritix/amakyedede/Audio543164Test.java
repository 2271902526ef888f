/*
 * Drives Audio543164 end to end through ScreenHost. Each test launches the screen, acts through
 * taps, menus and context items, then checks the views and the bound AudioService and
 * AudioCacheService. setUp reads the track titles from the same string array the list shows, so
 * the expectations follow the resources. tearDown closes the host after every test. start is
 * reused to relaunch after destroy, which shows what outlives a restart.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Audio543164 started from its launcher entry, bound to the real AudioService and
 * AudioCacheService (ScreenHost), on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio543164Test {
    private ScreenHost host;
    private ActivityController<Audio543164> controller;
    private Audio543164 screen;
    private String[] titles;

    @Before
    public void setUp() {
        host = new ScreenHost();
        start();
        // Read after the launch, from the launched screen's resources.
        titles = screen.getResources().getStringArray(R.array.Audio543164_track_titles);
    }

    private void start() {
        controller = host.launch(Audio543164.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsTheToolbarTitleAndEveryTrack() {
        assertEquals(screen.getString(R.string.Audio543164_activity_title), ((Toolbar) host.view(R.id.toolbar)).getTitle());
        // The app has no parent screen, so there is no Up.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView list = (RecyclerView) host.view(R.id.recycler);
        // All rows must be laid out at once on the phone-sized screen, since the child count is
        // compared with every title.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) host.row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before anything plays, the track label shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), host.trackTitle());
        // Asking for the item one past the last index gives null rather than throwing.
        assertNull(((AudioListAdapter) list.getAdapter()).getItem(titles.length));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        host.playTrack(1);

        host.assertPlaying(1, titles[1]);
        // Only the playing row is activated, so the list marks one track at a time.
        assertTrue(host.row(1).isActivated());
        assertFalse(host.row(0).isActivated());
    }

    @Test
    public void pauseNextPreviousAndStopDriveTheService() {
        host.playTrack(1);

        // Pausing swaps the controls: play turns visible and pause is taken out of layout with
        // GONE.
        host.tap(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
        assertEquals(View.GONE, host.view(R.id.pause).getVisibility());

        // With the modes untouched, next and prev move one position each: from 1 to 2, then back
        // to 1.
        host.tap(R.id.next);
        host.assertPlaying(2, titles[2]);
        host.tap(R.id.prev);
        host.assertPlaying(1, titles[1]);

        host.optionsMenu().performIdentifierAction(R.id.stop, 0);
        host.run(100);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
        // After a stop the label is empty, not the no_track text shown at first start.
        assertEquals("", host.trackTitle());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeToastItAndOutliveARestart() {
        host.tap(R.id.indicator_shuffle);
        // Each toggle is checked twice: by the toast naming the new mode and by the service's
        // mode.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        host.tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        controller.pause().stop();
        // Stopping releases both services: the player and the cache.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        controller.destroy();
        // The relaunched screen must read both modes back, which its checked options menu items
        // show.
        start();

        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        host.playTrack(1);

        host.optionsMenu().performIdentifierAction(R.id.share, 0);

        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string filled with the playing track's title.
        assertEquals(screen.getString(R.string.listening_to, titles[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadOnlyPutsTheTrackInTheCacheThroughTheBoundService() {
        // The network is set to connected before the download is asked for.
        ScreenHost.setNetwork(host.app, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        String remote = screen.getResources().getStringArray(R.array.Audio543164_track_files)[2];
        host.serve(remote, 200, "placeholder mp3");
        // An item with group 12 and id 2, made outside any real menu, is what
        // onContextItemSelected receives. The assertions below show it acts on track file 2.
        MenuItem download = new RoboMenu(screen).add(12, 2, 0, "Download");

        assertTrue(screen.onContextItemSelected(download));

        // Right after the call the item is only queued. The work goes to FileDownloader through a
        // started service whose FROM_URI extra carries the remote address.
        assertEquals(CacheItem.CacheStatus.QUEUED, host.cacheService.getCacheItem(remote).status);
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(remote, started.getStringExtra("com.miritix.amakyedede.extra.FROM_URI"));

        // The downloader works on its own thread, as on a device.
        Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
        // Polls for up to 500 x 20 ms, about 10 s, until the status reaches DOWNLOADED.
        for (int i = 0; i < 500 && host.cacheService.getCacheItem(remote).status != CacheItem.CacheStatus.DOWNLOADED; i++) {
            ScreenHost.idleFor20ms();
        }
        CacheItem item = host.cacheService.getCacheItem(remote);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // The finished item is flagged, and its file holds exactly the served body, 15 ASCII
        // bytes.
        assertTrue(item.flagged);
        assertEquals("placeholder mp3".length(), new File(host.cacheService.getFilePath(remote)).length());
    }
}
