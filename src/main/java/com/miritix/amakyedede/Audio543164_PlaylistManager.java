/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a field and
 * in private SharedPreferences, so static helpers can read it without a service instance. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE work on, so
 * they need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, which sets the volatile flag and cancels the loader and expander the worker is using.
 */
package com.miritix.amakyedede;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543164_PlaylistManager extends IntentService {
  /**
   * Actions of the broadcasts sent through LocalBroadcastManager; each carries CATEGORY_DEFAULT,
   * and receivers must register in the same process.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Actions onHandleIntent dispatches on; CANCEL only has an effect in onStartCommand.
   */
  public static final String ACTION_LOAD = "com.miritix.amakyedede.Audio543164.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.miritix.amakyedede.Audio543164.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.miritix.amakyedede.Audio543164.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.miritix.amakyedede.Audio543164.PlaylistManager.action.CANCEL";
  public static final String EXTRA_PLAYLIST_ID = "com.miritix.amakyedede.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILENAME = "com.miritix.amakyedede.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.amakyedede.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.miritix.amakyedede.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.amakyedede.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.miritix.amakyedede.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.miritix.amakyedede.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.amakyedede.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.amakyedede.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Preferences file holding one entry, the status name under STATUS.
   */
  private static final String SHARED_PREFS_NAME = "com.miritix.amakyedede.Audio543164.PlaylistManager";
  private static final String SHARED_PREFS_STATUS = "STATUS";
  
  /**
   * Static so it outlives each service instance, which stops once its queue is empty; it is
   * written on the worker thread.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile since the worker writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Set by a CANCEL and never cleared, so every later intent this instance handles sees it.
   */
  private volatile boolean cancelled;
  /**
   * Latest loader and expander, held so a cancel from the main thread can reach the running one.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Audio543164_PlaylistManager() {
    super("Audio543164_PlaylistManager");
  }

  static Intent buildLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio543164_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //  always load playlist, regardless of recency
    
    return i;
  }
  
  /**
   * Returns the playlist only when the file exists, the loader is neither cancelled nor completed
   * after start, and the file is recent enough; otherwise it returns null, storing STALE,
   * NOT_FOUND or ERROR_LOADING where one of those is the cause. E.g. a file changed 2 hours ago
   * passes a one-day limit, one changed 2 days ago is STALE, and a limit of 0 or less skips the
   * check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.start(this, filename);
        if (!(loader.isCancelled() || loader.isCompleted())) {
          // A negative age, from a modification time ahead of the clock, counts as stale unless
          // the limit is off.
          long age = now - loader.lastModified;
          if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
            playlist = loader.load(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise the value left by the last run,
   * even one that has finished.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Shared start of the action and broadcast names, not of the extras.
   */
  public static String getPrefix() {
    return "com.miritix.amakyedede.Audio543164.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Any failure, a null playlist, a null or empty filename or an IOException, ends in ERROR_SAVING
   * and an error broadcast; success stores SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null) {
      if (filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
                  
        // Replacing the loader while the status is SAVING keeps onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
          try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            saved = true;
          }
          catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Field and preferences change together; every caller runs on the worker thread inside
   * onHandleIntent.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(SHARED_PREFS_STATUS, status);
  }

  private void broadcastSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(i);
  }
  
  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the static helpers can read the status once this
        // returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name, so callers store the failing status before calling this;
   * filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(i);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These read the stored status, not the field, so they work from any component holding a
   * context.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();      
    // The broadcaster must exist before the first intent is handled; onCreate runs before
    // onHandleIntent.
    broadcaster =  android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While SAVING the loader is left running; otherwise an active or waiting loader is marked
    // cancelled. A running expansion is cancelled either way.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isActive() || loader.isWaiting()) { 
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isExpanding() || expander.isFetching()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent i) {
    if (i != null) {
      String action = i.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first so isLoadingOrExpanding reports the work while it runs.
        setStatus(PlaylistStatus.LOADING);
        
        Playlist playlist = null;
        String filename = i.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel that arrived during the load discards its result and reports
          // CANCELLED_LOADING instead.
          if (!cancelled && 
              ((loader == null || !loader.isCancelled()) && 
               (expander == null || !expander.isCancelled()))) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Kept for later EXPAND and SAVE requests.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcaster.sendBroadcast(broadcast);
              }
            }
            else {
              // The stored status tells receivers why nothing was loaded.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcast);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist p = null;
        // Expansion works on the playlist kept from the last load or set from outside.
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          String playlistId = playlist.playlistId;

          // All four ids must name string arrays; 0 is never a valid resource id.
          int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          boolean saveAfterExpansion = false;
          String filename = i.getStringExtra(EXTRA_FILENAME);
          // Saving is only considered when a filename is given; an empty one turns it off.
          if (!"".equals(filename)) {
            saveAfterExpansion = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          
          // A cancel received earlier in this service instance skips the expansion.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.playlistId);
          }
          else if (playlist != null) {
            
            p = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            
          }

          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            // On success AudioService is told, the expanded playlist replaces the current one, and
            // any save then runs on this thread, moving the status on to SAVED or ERROR_SAVING.
            if (p != null) {            
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(p);
              if (p != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = p;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
                broadcaster.sendBroadcast(broadcast);
              }
              
              if (saveAfterExpansion) {
                savePlaylist(p, filename);
              }
            }
            // A cancel before the start has been reported above.
            else if (!cancelled) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          // No current playlist, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves the current playlist, which may be null; savePlaylist then reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = i.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    Playlist p = null;
    Resources res = getResources();
    if (res != null) {
      // Stored in the field before work starts so a cancel can reach it; it is seeded with the
      // playlist's existing lists and then expanded with the four resource arrays into a new
      // Playlist.
      expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
      if (expander != null) {
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypesStr = res.getStringArray(trackTypesResId);
        
        expander.files = playlist.files;
        expander.titles = playlist.titles;
        expander.descriptions = playlist.descriptions;
        expander.trackTypes = playlist.trackTypes;
        
        p = expander.expand(files, titles, descriptions, trackTypesStr).build();
      }
    }
    return p;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect during the
    // current request instead of waiting behind it; super still queues the CANCEL intent, which
    // onHandleIntent ignores.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
      if (expander != null) { expander.cancel(); }
      // stopSelf leads to onDestroy, which also cancels whatever is still running.
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

}
