package com.miritix.amakyedede;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling
 * asynchronous loading/saving/expanding a playlist in a service on a separate
 * handler thread.
 * <p>
 * The behavior of the methods of this class is defined by intent actions with
 * arguments specified by intent extras.
 */
public class Audio543184_PlaylistManager extends IntentService {
    // Prefix returned by getPackagePrefix()
    private static final String packagePrefix = "com.miritix.amakyedede.Audio543184.PlaylistManager.";

    // The currently-loaded playlist
    private static Playlist currentPlaylist;
    // Used to load and save playlists
    private volatile Playlist.PlaylistLoader loader;
    // Used to expand playlists
    private volatile Playlist.PlaylistExpander expander;
    // Used to broadcast information about the current playlist
    private LocalBroadcastManager broadcastManager;
    // The status of the most recent request
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set to true if the loading or expanding is cancelled
    private volatile boolean cancelled;

    public Audio543184_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent; requests are handled
        // one at a time in arrival order.
        super("Audio543184_PlaylistManager");
    }

    /**
     * Returns an intent that can be supplied to startService(Intent) to load the
     * playlist identified by filename into memory regardless of its age.
     *
     * @param filename the filename of the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.miritix.amakyedede.Audio543184.PlaylistManager.action.LOAD", null,
                context, Audio543184_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist ignore the file's age. Intents without this extra get
        // one day in onHandleIntent.
        loadIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /*
        Loads the playlist identified by filename into memory if it is newer than maxAgeMillisecs
        ago. The value of maxAgeMillisecs is ignored if it is 0.
        Returns the loaded playlist, or null if it was not loaded.
    */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist only if, depending on maxAgeMillisecs, it is fresher than
                // maxAgeMillisecs ago.
                long now = System.currentTimeMillis();
                loader.start(this, filename);
                if (!loader.isCancelled() && !loader.isCompleted()) {
                    long diffMillis = now - loader.lastModified;
                    // A negative difference means lastModified is later than now, which is treated
                    // as stale. For example, with the 86400000 ms default, a file modified 25
                    // hours ago gives 90000000 > 86400000, so it is STALE and null is returned.
                    if ((maxAgeMillisecs > 0) && ((diffMillis < 0) || (diffMillis > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist service as last set by this class.
     *
     * @param contextWrapper The context wrapper that contains the status of the playlist manager.
     * @return The status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.miritix.amakyedede.Audio543184.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // constant. Renaming a PlaylistStatus constant therefore breaks reading values
                // written under the old name.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * @return The package prefix of this class.
     */
    static public String getPackagePrefix() {
        return packagePrefix;
    }

    /**
     * Sets the current playlist to playlist.
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio543184_PlaylistManager.currentPlaylist = playlist;
    }

    /*
        Saves the playlist into a file with the specified filename.
    */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename is reported as ERROR_SAVING, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Inform listeners that the playlist has been saved
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /*
        Persist the status of the last handled intent.
    */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the STATUS extra of the next broadcast, so setStatus must run before
        // broadcastError. The persisted copy serves readStatus and survives this service instance.
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    /*
        Broadcasts the fact that the playlist has been saved to a file with a specified filename.
    */
    private void broadcastPlaylistSaved(String filename) {
        Intent pmIntent = new Intent();
        pmIntent.setAction("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_SAVED");
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(pmIntent);
    }

    /*
        Persist the status of this request to the shared preferences under the specified key.
    */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.miritix.amakyedede.Audio543184.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns. All callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /*
        Broadcasts the fact that an error has occurred.
    */
    private void broadcastError(String filename, String playlistId) {
        Intent pmIntent = new Intent();
        pmIntent.setAction("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.ERROR");
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.STATUS", status.name());
        // Null values are left out, so receivers must allow either extra to be absent.
        if (filename != null) {
            pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(pmIntent);
    }

    /*
        Returns the current playlist.
    */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
        Returns true if the playlist is being expanded.
    */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /*
        Returns true if the playlist is being loaded or expanded.
    */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /*
        Returns true if the playlist is being saved or expanded.
    */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /*
        Initializes the service and creates an instance of a broadcast manager to broadcast messages
        to listeners.
    */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
        Cancels loading or expanding in progress.
    */
    @Override
    public void onDestroy() {
        // Saving is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isActive() || loader.isWaiting()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // A running expansion is cancelled whatever the status.
        if (expander != null) {
            if (expander.isExpanding() || expander.isFetching()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
        Loads or saves the playlist encoded in the supplied intent, or expands the current
        playlist using the string array resources named in the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.miritix.amakyedede.Audio543184.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs =
                        intent.getLongExtra("com.miritix.amakyedede.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancelled flag is never cleared within this instance, so after a CANCEL
                    // every later request handled by the same instance reports cancellation.
                    if (cancelled || (loader != null) && loader.isCancelled()
                            || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent pmIntent = new Intent();
                                pmIntent.setAction(
                                        "com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before
                                // broadcastManager.sendBroadcast is called, so receivers that call
                                // getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", filename);
                                pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.playlistId);
                                broadcastManager.sendBroadcast(pmIntent);
                            }
                        } else {
                            Intent pmIntent = new Intent();
                            pmIntent.setAction(
                                    "com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra lets receivers tell STALE from NOT_FOUND or
                            // ERROR_LOADING.
                            pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.STATUS", status.name());
                            pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(pmIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.miritix.amakyedede.Audio543184.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist
                Playlist currentPlaylist = Audio543184_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (currentPlaylist != null) {
                    // The playlist id is captured before expansion, so error broadcasts name the
                    // playlist that was asked to expand.
                    playlistId = currentPlaylist.playlistId;
                }
                if (currentPlaylist != null) {
                    // All four resource-id extras are required. A missing one stays 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(
                            "com.miritix.amakyedede.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.miritix.amakyedede.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.miritix.amakyedede.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.miritix.amakyedede.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.miritix.amakyedede.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check. With SAVE_AFTER_EXPANDING set,
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.miritix.amakyedede.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These fields are copied so the expanded playlist keeps the
                                // original's description, cover art, shuffle and repeat settings.
                                expander.description = currentPlaylist.description;
                                expander.coverArt = currentPlaylist.coverArt;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Update the current playlist and broadcast its id
                                Intent pmIntent = new Intent();
                                pmIntent.setAction(
                                        "com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio543184_PlaylistManager.currentPlaylist = playlist;
                                pmIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.playlistId);
                                broadcastManager.sendBroadcast(pmIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs only after the expanded playlist has become current
                                // and PLAYLIST_EXPANDED has been passed on, so SAVED follows
                                // EXPANDED.
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            // A cancel before the start has been reported above.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.miritix.amakyedede.Audio543184.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.miritix.amakyedede.PlaylistManager.extra.FILENAME");
                // SAVE carries no playlist of its own; it always saves whatever is current, and
                // null is reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.miritix.amakyedede.Audio543184.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /*
        Stops the service if a request to cancel has been received.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread. Cancellation is therefore applied here, through volatile fields, instead of
        // waiting in the queue behind the request it should stop.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.miritix.amakyedede.Audio543184.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other requests are still
                // queued, so those requests are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
