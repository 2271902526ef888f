/*
 * Exercises AudioService playback through Robolectric's ShadowMediaPlayer. Every source the fixed
 * playlist can name is registered with a one-second length and a 10 ms preparation, and the main
 * looper is advanced by hand so that preparation, playback and completion happen only when a test
 * idles it. A local receiver turns each broadcast into a string carrying its state, text or error
 * message, and the tests compare those sequences. Commands reach the service as start Intents with
 * a track index, and the playlist comes from PlaylistTest.fixedList.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * URL of the playlist's track at index 2, the remote track used in these tests.
     */
    private static final String REMOTE = "http://audio.example.com/track_3.mp3";
    private static final String LIVE = "http://radio.example.com/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION" or "STATE_CHANGED:state", "NOW_PLAYING_TEXT_CHANGED:text", "ERROR:message". */
    private final List<String> broadcasts = new ArrayList<>();
    private ShadowMediaPlayer shadowPlayer;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each source plays for one second after a 10 ms preparation; an asset is known by its offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String source : new String[]{REMOTE, LIVE, "asset@" + assetOffset(0), "asset@" + assetOffset(1)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        // Keeps the shadow of the most recently created player, so tests can read its data source
        // or raise errors on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadowPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.miritix.amakyedede.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the action prefix, then appends each extra that is present, giving
                // strings such as "STATE_CHANGED:Playing".
                String action = intent.getAction().substring("com.miritix.amakyedede.broadcast.".length());
                for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra("com.miritix.amakyedede.extra." + extra)) {
                        action += ":" + intent.getStringExtra("com.miritix.amakyedede.extra." + extra);
                    }
                }
                broadcasts.add(action);
            }
        }, filter);

        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        // The binder's serviceRef gives the AudioService itself, which the tests then call
        // directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
        playlist = PlaylistTest.fixedList(app, "Audio543164/playlist_0");
    }

    @After
    public void tearDown() {
        // The create listener is static on ShadowMediaPlayer, so it is cleared to stop it writing
        // into an old test's field.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Returns the start offset of the tone asset for a zero-based track, so track 0 is
     * placeholder_tone_1 and track 1 is placeholder_tone_2.
     */
    private long assetOffset(int track) {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio543164/placeholder_tone_" + (track + 1) + ".ogg")) {
            return fd.getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.miritix.amakyedede.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // The 50 ms idle covers the 10 ms preparation, so the player has moved on before the test
        // checks it.
        idle(Duration.ofMillis(50));
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playThenPauseBroadcastsTheStatesAndTitle() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // The expected order is the title first, then Preparing, then Playing once the 10 ms
        // preparation is over.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED:Remote track", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), broadcasts);
        assertTrue(service.isStreaming());
        send(service.getPauseAction(), -1);
        assertEquals("STATE_CHANGED:Paused", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void anAssetTrackPlaysFromTheAssets() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(DataSource.toDataSource("asset@" + assetOffset(1)), shadowPlayer.getDataSource());
    }

    @Test
    public void aTrackInTheOfflineCachePlaysFromItsFile() throws IOException {
        // Puts a map that gives REMOTE a file into the registry, under the name the service is
        // expected to look up. Because the file exists, playback should use it and not stream.
        AudioCacheMap.setCacheDirectory(app.getCacheDir());
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFile(REMOTE, "track_3.mp3");
        File file = new File(app.getCacheDir(), "track_3.mp3");
        assertTrue(file.createNewFile());
        AudioCacheService.putCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 10));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // Cleared at once, so the registry holds nothing for later tests.
        AudioCacheService.putCache("audio_cache.dat", null);
        assertEquals(AudioService.State.Playing, service.getState());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowPlayer.getDataSource());
    }

    @Test
    public void theLastTracksEndFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        // Index 3 is the last track. With ALL_TRACKS, its end after 1000 ms wraps to index 0 and
        // playback goes on.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 3);
        idle(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Placeholder tone 1", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        broadcasts.clear();
        // With OFF, the end of the last track stops playback, and Stopped is the only broadcast.
        idle(Duration.ofMillis(1100));
        assertEquals(List.of("STATE_CHANGED:Stopped"), broadcasts);
    }

    @Test
    public void aSourceThatFailsToPrepareBroadcastsError() {
        service.setPlaylist(playlist);
        // A 500 ms preparation is longer than the 50 ms idle in send, so the player is still
        // preparing when the error is raised.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(1000, 500));
        send(service.getPlayAction(), 2);
        shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(Duration.ofMillis(50));
        assertEquals("ERROR:Unable to play Remote track", broadcasts.get(broadcasts.size() - 1));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aDownloadsPlayLoadsItsPlaylistThenPlays() {
        // With no playlist set, the play Intent cannot start at once; it first has to fire its
        // PLAYLIST_LOAD_INTENT.
        service.setPlaylist(null);
        Intent load = Audio543164_PlaylistManager.buildLoadIntent(app, "Audio543164_playlist.json");
        Intent play = new Intent("com.miritix.amakyedede.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.miritix.amakyedede.extra.TRACK_INDEX", 2)
                .putExtra("com.miritix.amakyedede.extra.PLAYLIST_ID", "Audio543164/playlist_0")
                .putExtra("com.miritix.amakyedede.extra.TITLE", "Remote track")
                .putExtra("com.miritix.amakyedede.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Sending the PendingIntent starts the load Intent, so it is the next started service.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Stands in for the loader's callback; the service should then play track 2 from the
        // loaded playlist.
        AudioService.onPlaylistLoaded(playlist);
        idle(Duration.ofMillis(50));
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
