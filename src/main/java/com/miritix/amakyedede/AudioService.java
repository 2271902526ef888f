/*
 * Drives one MediaPlayer through a playlist it shares with the screens. Commands come in as
 * Intents to onStartCommand, or through the static hooks, which post to the main-thread handler.
 * Each path ends in playTrack or startTrack, which resets the player, points it at an asset, a
 * cached file or the remote uri, and prepares it asynchronously. The MediaPlayer callbacks then
 * start the track after startDelay, advance the playlist when the track ends, or stop and report
 * an error. State, current item, now-playing text and the prepared flag are volatile so the
 * getters can read them from other threads. Every state change is broadcast and also copied into
 * the playlist's playerState.
 */
package com.miritix.amakyedede;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it through ServiceBinder,
 * hand it their playlist and send it Intents (PLAY with TRACK_INDEX, PAUSE, STOP, PREVIOUS, NEXT);
 * it reports through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR). Assets play from the app's assets, tracks in the offline cache from their
 * file, other remote tracks stream. All work runs on the main thread; the getters may be called
 * from any thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = "AudioService";

    /** The player's state, broadcast and stored by name. */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static final String ACTION_START = "com.miritix.amakyedede.audio.action.START";
    public static final String ACTION_PLAY = "com.miritix.amakyedede.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.miritix.amakyedede.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.miritix.amakyedede.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.miritix.amakyedede.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.miritix.amakyedede.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.miritix.amakyedede.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.amakyedede.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.miritix.amakyedede.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.miritix.amakyedede.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.miritix.amakyedede.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.miritix.amakyedede.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.miritix.amakyedede.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.miritix.amakyedede.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.miritix.amakyedede.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.amakyedede.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.miritix.amakyedede.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.amakyedede.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.miritix.amakyedede.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.miritix.amakyedede.extra.ERROR_MESSAGE";

    /** The offline cache the screens make current in AudioCacheService. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the static hooks the playlist managers call. */
    private static volatile AudioService instance;

    /** Milliseconds between a track being prepared and its start; 0 starts it at once. */
    public int startDelay;

    /**
     * The very playlist object the screens hold, so an index move made by either side is seen by
     * the other; while it is null, PLAY, PREVIOUS and NEXT do nothing.
     */
    private volatile Playlist playlist;
    private volatile State state = State.Stopped;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    /**
     * Set only in onPrepared and cleared whenever the player is reset or released; seekTo and the
     * position and duration getters check it before touching the player.
     */
    private volatile boolean prepared;
    /**
     * True only when startTrack fell back to the remote uri because the track is neither an asset
     * nor cached.
     */
    private volatile boolean streaming;
    /** Whether the playlist that onPlaylistLoaded hands over starts playing at once. */
    private volatile boolean playWhenReady;
    /** The playlist and track a PLAY for another playlist waits for. */
    private String pendingPlaylistId;
    /**
     * Read only while pendingPlaylistId is non-null; a -1 from a PLAY without TRACK_INDEX later
     * becomes the loaded playlist's current index in playTrack.
     */
    private int pendingTrackIndex;

    /**
     * Created by the first startTrack and reused through reset for every later track; only
     * onDestroy releases it, so stop leaves it idle rather than freeing it.
     */
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Checks state and prepared when it runs, not when it was posted, so a pause, stop or new
     * track during startDelay keeps it from starting anything.
     */
    private final Runnable startPlayer = new Runnable() {
        @Override
        public void run() {
            if (state == State.Preparing && prepared) {
                player.start();
                setState(State.Playing);
            }
        }
    };

    /**
     * Called on a playlist manager's worker thread after a playlist was loaded. A PLAY that waits
     * for this playlist (by id) then plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once so the null check and the post use the same service even if the volatile field
        // changes in between.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Hops to the main thread, where every other change to the playlist and player
            // happens.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with a playlist it has just expanded. A stopped
     * service forgets its copy of that playlist (by id), whose tracks are now out of date; the
     * screens hand over the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist current = service.playlist;
                    // Only a stopped service drops its copy; one that is preparing, playing or
                    // paused keeps the playlist it is working through.
                    if (service.state == State.Stopped && current != null && current.isSamePlaylist(expanded)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hooks, which reach the service only through this field.
        instance = this;
        // The hooks' Runnables and the delayed start all run on the main looper, the thread
        // onStartCommand also runs on.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Drops a pending delayed start and any queued hook Runnables before the player is
        // released, so none of them runs against it afterwards.
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        // A newer instance may already have registered itself; only this instance's own entry is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Binds for START and PLAY Intents alike; a PLAY is also started, which is where it plays.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent or a START action matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            Playlist p = playlist;
            // moveToPrevious returns false at the head of the list unless ALL_TRACKS is set, and
            // the current track is then left playing.
            if (p != null && p.moveToPrevious()) {
                startTrack(p.getCurrentItem());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            Playlist p = playlist;
            // MANUAL moves on even under ONE_TRACK, which repeats only a COMPLETED track.
            if (p != null && p.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(p.getCurrentItem());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service with a null Intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the service's playlist. A PLAY naming another playlist by PLAYLIST_ID
     * (a finished download's) asks for it through PLAYLIST_LOAD_INTENT and plays when
     * onPlaylistLoaded hands it over; its TITLE is the now-playing text meanwhile.
     */
    private void play(Intent intent) {
        // -1 when TRACK_INDEX is missing; playTrack turns any invalid index into the playlist's
        // current one.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        // A PLAY without PLAYLIST_ID, or for the playlist already held, plays at once; any other
        // id waits for onPlaylistLoaded.
        if (playlistId != null && (p == null || !playlistId.equals(p.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Overrides an earlier setPlayWhenReady(false), because this request asks to play.
            playWhenReady = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            // The PendingIntent's target does the loading; the service only fires it and waits.
            // Without one, the wait lasts until a load with the same id arrives or stop clears it.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "The playlist load Intent was cancelled", e);
                }
            }
            // Nothing new plays yet; whatever track is loaded carries on until the requested
            // playlist arrives.
            return;
        }
        playTrack(index);
    }

    private void playlistLoaded(Playlist loaded) {
        // Loads of other playlists, and loads arriving after stop cleared the wait, are ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)) {
            pendingPlaylistId = null;
            // If a screen called setPlayWhenReady(false) in the meantime, the wait is used up
            // without replacing the playlist or starting playback.
            if (playWhenReady) {
                playWhenReady = false;
                setPlaylist(loaded);
                playTrack(pendingTrackIndex);
            }
        }
    }

    /**
     * Plays the track at index (the playlist's current one for a bad index). The track already
     * loaded carries on, resuming if paused.
     */
    private void playTrack(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        // Example: TRACK_INDEX -1, or 12 in a ten-track list, plays the current track instead.
        if (!p.isValidIndex(index)) {
            index = p.getCurrentIndex();
        }
        AudioItem item = p.getItem(index);
        if (item == null) {
            return;
        }
        // A track still Preparing, or paused before it was prepared, fails this test and is loaded
        // again from the start.
        if (AudioItem.areSame(item, currentItem) && prepared
                && (state == State.Paused || state == State.Playing)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        // The index is stored before loading, so screens reading the shared playlist see the track
        // being prepared.
        p.setCurrentIndex(index);
        startTrack(item);
    }

    /**
     * Loads item into the player and prepares it; onPrepared starts it.
     */
    private void startTrack(AudioItem item) {
        // A delayed start posted for the previous track must not fire once this track is prepared.
        handler.removeCallbacks(startPlayer);
        if (player == null) {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        // reset returns the player to its idle state, the state setDataSource needs, whatever the
        // previous track left it in.
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentItem = item;
        // Cleared before the new source is set, so seekTo and the getters stop using the old track
        // at once.
        prepared = false;
        streaming = false;
        // The new title, TRACK_CHANGED and Preparing go out before loading, so for a load that
        // fails the screens see Stopped and then ERROR after them.
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                Playlist p = playlist;
                // The asset path is resolved against the playlist's folder as it is at this
                // moment; with no playlist, null is passed as the folder.
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(p != null ? p.folder : null));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // Closed in finally, so the descriptor is closed even when setDataSource
                    // throws.
                    fd.close();
                }
            }
            else {
                // A usable cached copy is preferred; only a track without one streams.
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                }
                else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Asynchronous, so a slow stream never blocks the main thread; onPrepared or onError
            // follows.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail();
        }
    }

    /**
     * The path of item's file in the offline cache, or null when it has none.
     */
    static String getCachedPath(AudioItem item) {
        // The cache is whatever AudioCacheService holds under CACHE_FILENAME; when none is loaded,
        // every non-asset track streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && item.isCacheable() && cache.hasFile(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // An empty path, or a file missing from disk although the cache lists it, counts as no
            // cached copy, so playback streams instead of failing.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // PAUSE does nothing when stopped or already paused.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing) {
            // The track stays prepared but does not start.
            handler.removeCallbacks(startPlayer);
            setState(State.Paused);
        }
    }

    private void stop() {
        // Cleared first, so a playlist load that arrives after STOP cannot start playback.
        pendingPlaylistId = null;
        handler.removeCallbacks(startPlayer);
        if (player != null) {
            // Reset rather than released, so the next startTrack reuses the same player.
            player.reset();
        }
        prepared = false;
        streaming = false;
        // Avoids a second Stopped broadcast when the service is already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        // Ends the started service; a bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    /** Stops, then reports that the current track cannot be played. */
    private void fail() {
        // Taken before stop, so the message names the track that failed.
        AudioItem item = currentItem;
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        // Falls back to the uri when the title is null or empty.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track,
                item.title != null && !item.title.isEmpty() ? item.title : item.uri));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Example: with startDelay 1500 the track starts a second and a half after preparing,
        // unless a pause, stop or new track comes first.
        if (startDelay > 0) {
            handler.postDelayed(startPlayer, startDelay);
        }
        else {
            startPlayer.run();
        }
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes pick the next track, or playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // Under ONE_TRACK a COMPLETED move keeps the index, so the same track is loaded and
        // prepared again from its start.
        if (p != null && p.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(p.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not also
        // called.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports the position the player actually reached, not the msec that was asked for.
        position.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(position);
    }

    private void setState(State newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // Copied into the playlist, so a playlist saved by PlaylistLoader records the player's
            // state with it.
            p.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        // Always 0, the position of STREAM, the only PlayerType.
        changed.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list the default category as well, or it does not match
        // these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes the playlist object itself (null for none), so that index and mode changes made by a
     * screen or the service are seen by both.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Whether a playlist that onPlaylistLoaded hands over starts playing at once. A screen handing
     * over its own playlist passes false, so an earlier wait for another playlist does not start.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Seeks the current track to msec; POSITION_CHANGED follows.
     */
    public void seekTo(int msec) {
        // While nothing is prepared the seek is dropped and no POSITION_CHANGED follows.
        if (prepared) {
            player.seekTo(msec);
        }
    }

    /**
     * True when a track is loaded, so that its duration and position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    /**
     * The position in the current track in ms, or -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration of the current track in ms, or -1 when no track is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /**
     * True when nothing is loaded or playing (Audio543164: only then does a requested track
     * start whatever playlist the service holds).
     */
    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track is preparing or playing (Audio543184: an active service always switches
     * to a requested track).
     */
    public boolean isActive() {
        return state == State.Preparing || state == State.Playing;
    }

    /**
     * True while the current track plays from the network rather than an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        // These defaults are reported while no playlist is held.
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the repeat mode of the playlist being played, which decides what follows a track's end.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            // Without a playlist the mode is dropped, not kept for the next playlist.
            p.repeatMode = mode;
        }
    }
}
