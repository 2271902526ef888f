/*
 * Runs a screen that lists the tracks of one audio playlist and drives playback through a bound
 * AudioService, with a control bar of play, pause, previous, next, shuffle and repeat buttons, a
 * seek bar and time labels. The playlist is either built straight from bundled resource arrays or,
 * when those arrays need expanding, obtained from a separate playlist manager service that loads,
 * expands and saves a JSON file and answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it, so calls into the services mostly check for null first.
 * Shuffle and repeat modes persist in shared preferences and are applied to both the local
 * playlist and the service's copy. The track context menu adds an info dialog, download and cache
 * actions, sharing, and setting a track as ringtone, notification or alarm sound once the
 * write-settings and storage permissions are obtained.
 */
package com.miritix.amakyedede;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the track click and context menu
 * listener for AudioListAdapter, which refreshList creates with this activity passed in all three
 * roles.
 */
public class Audio543164 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" key for
     * this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate looks the theme style up, which happens only once; the value is
     * passed to AppResources.getAppName whenever a share message falls back to the app name.
     */
    int themeStyle = -1;

    // For saving context menu action while waiting for permission to write to storage
    private int pendingRequestCode = -1;
    /**
     * pendingItemIndex holds the track index of the pending request, and pendingRequestCode
     * holds 1, 2 or 3. A value of -1 in either field means no request is pending.
     */
    private int pendingItemIndex = -1;

    // Auto-play when playlist and service have both been loaded
    private int autoPlayTrack;

    // Track info dialog
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup behind progress dialog 3; cancelling that dialog or destroying
     * the activity cancels it, and the result callbacks set it back to null when the lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI of the last live stream whose status page could not be fetched.
     * isNotLastFailedStream skips that URI.
     */
    volatile String lastFailedStreamUri;
    /**
     * True while the info dialog (id 2) should be up; it is saved across recreation, cleared by
     * the dialog's OK and cancel handlers, and checked by onPrepareDialog before any field is
     * written into the view.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll offset of the info dialog; onSaveInstanceState reads it from the live scroll
     * view, onPrepareDialog posts a scroll back to it, and each new lookup resets it to 0 so the
     * dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what the info dialog shows; in onPrepareDialog an empty or
     * null value hides that section's heading, divider and text, while a missing title shows a
     * placeholder instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated only when dialog 2 is created; onPrepareDialog and onSaveInstanceState reach the
     * dialog's child views through it, and both skip their work while it is null.
     */
    private View trackInfoView;

    /**
     * Set when the bind completes and cleared in onDestroy; between onStart and the connection
     * callback it is still null, which is why play, pause, stop and the menu actions test it
     * first.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request that has been sent; serviceBound marks a live
     * connection. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is released too.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * and onStop unregisters and nulls it. The ringtone and playlist manager receivers follow the
     * same pairing.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection and cleared in onStop; while it is null, the download and
     * delete menu actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it becomes true as soon as the bind request is
     * accepted, before the connection callback runs.
     */
    private boolean cacheServiceBound;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous run before starting a
     * new one, and onStop cancels whatever is running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Obtained at the start of onCreate, before onStart registers any receiver on it; all three
     * receivers use this in-process broadcast bus.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Several handlers use it without a null check, so onCreate must find it in the layout before
     * any click, broadcast or playlist callback can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only when refreshNeeded is true and the options menu has been created;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator should show but the menu item does not exist yet;
     * onCreateOptionsMenu shows it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps its refresh item; it is set whenever the playlist
     * comes from the manager.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources need the playlist manager; it chooses manager loading over
     * direct building in onCreate and decides whether onStop saves the playlist and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;
    /**
     * The activity's copy of the playlist; it can be replaced wholesale by the manager's copy
     * after a load or expansion and by the service's copy after binding, so any reference to the
     * previous object becomes stale.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text given to setTrackTitle, saved across recreation; several checks compare it
     * with the no-track string to decide whether a new now-playing text may overwrite the title.
     */
    private String statusText;
    private TextView titleView;
    private PlayerType playerType;

    /**
     * One toast is created on first use and then reused by showToast, so rapid mode changes update
     * a single toast instead of creating a new one each time.
     */
    private Toast toast;
    /**
     * Tint for active controls, text and the on state of the shuffle and repeat indicators;
     * onToolbarSwatchReady can replace it after creation.
     */
    private int normalColor;
    /**
     * Tint for the off state of the shuffle and repeat indicators, derived in applyThemeColors
     * from the toolbar theme's primary color and normalColor.
     */
    private int inactiveColor;
    /**
     * The four enabled flags gate which context menu entries are added and which selections are
     * acted on; the constructor sets all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true the share item stays in the options menu as an always-shown toolbar action with a
     * share icon; when false it is removed from the menu.
     */
    private boolean showShareAction;

    /**
     * Returns "audio_event", the lowercased type name followed by an "_event" suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * normalColor and inactiveColor start at the same value until applyThemeColors replaces them. An
     * autoPlayTrack of -1 means there is no track to auto-play.
     */
    public Audio543164()
    {
        super();
        // STREAM holds only until onStart reads the saved player type from PodcastPreferences.
        playerType = PlayerType.STREAM;
        toast = null;
        normalColor = -536870913;
        inactiveColor = -536870913;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        autoPlayTrack = -1;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the ids onCreate looks up, among them music_controls, recycler
        // and contentAdLayout; the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio543164_activity_title);
    }

    @Override
    public final void onTrackClicked(int index)
    {
        // A negative index is ignored, so playTrackAt never receives it and the playlist cursor
        // stays where it was.
        if (index < 0)
        {
            return;
        }

        // playTrackAt moves the playlist cursor to the index, gives the service this playlist and
        // sends it a play intent for that index.
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // An invalid index or a missing playlist adds no entries at all, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Every entry uses its group id as the action code and the track index as its item id;
            // onContextItemSelected reads them back that way, so group 6 with item 4 opens track
            // info for track 4.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // Without an item the header falls back to a generic title and no info entry is added,
            // but the sound and share entries are still offered.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only for a phone type other than PHONE_TYPE_NONE.
        if (ringtoneEnabled && hasTelephony())
        {
            // Beyond the ringtoneEnabled flag, a ringtone entry also needs hasTelephony to be
            // true.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        // Notification, alarm and share entries depend only on their own enabled flags.
        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Request code 50 is the one requestWriteSettingsPermission uses when it opens the
            // system write-settings screen, so canWriteSettings now reports whether the user
            // granted that permission.
            if (canWriteSettings())
            {
                // If we have a set ringtone request pending, try it again
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    // The action code and track index were stored by
                    // requestWriteSettingsPermission; the next step is the storage permission
                    // check, which then sets the sound.
                    ensureStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // Otherwise, permission was denied, so forget the current request
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Pass the result on to the base class
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();

        if (id == R.id.play)
        {
            // Play does nothing until the service is bound; it first hands the service this
            // screen's playlist so the track index below refers to the same list.
            if (audioService != null)
            {
                // Send an Intent to start / resume playing the current track
                audioService.setPlaylist(playlist);
                // startDelay is set to 0 before every start request sent from this class.
                audioService.startDelay = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // With no local playlist the index sent is 0; otherwise it is the playlist's
                // current index, which previous and next may have moved.
                intent.putExtra("com.miritix.amakyedede.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Send an Intent to pause playback
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // Send an Intent to stop playback
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this same playlist, previous and next go to the service so
            // playback follows; otherwise only the local cursor moves and the list is redrawn to
            // show the new current row.
            if (isPlayingCurrentPlaylist())
            {
                // Send an Intent to start the previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Neither a playing service nor a local playlist is present, so there is nothing
                // to step through and the user is told so.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                // Send an Intent to start the next track
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap in that state switches to
            // SEQUENTIAL; each change shows a toast with the new state.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
            // toast that names the new mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes straight to the base class without
        // looking at the group id.
        if (itemId == -1)
        {
            // Pass selections we don't care about to the base class
            return super.onContextItemSelected(item);
        }

        // handled turns false only in the default branch, so group ids not listed below are passed
        // on to the base class.
        boolean handled = true;
        switch (item.getGroupId())
        {
            case 1: // Ringtone
                // Each sound action checks its enabled flag again, then either goes straight to
                // the storage step or first asks for the write-settings permission; both paths
                // store the action code and index in the pending fields.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled)
                {
                    // shareIntent stays null on every failure path, and only a fully built intent
                    // is started.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to,
                                        AppResources.getAppName(this, themeStyle));
                            }
                            // Any app that handles ACTION_SEND with text/plain can receive the
                            // composed message as its extra text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // The item is parked in pendingTrackItem because dialog 3's
                        // onPrepareDialog reads it from there to start the lookup; it is also what
                        // onSaveInstanceState saves while the lookup runs.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and start playback
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(itemId);
                    // Only cacheable tracks that are not live streams can be downloaded; any other
                    // selection in this group is ignored without a message.
                    if (audio != null && audio.isCacheable() && !audio.trackType.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents with equal intents and the same request code
                        // are shared rather than created anew.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audio.title;
                        // Build an Intent to play this track once it is available
                        Intent playIntent = new Intent("com.miritix.amakyedede.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries everything needed to start the track later: its
                        // index, player type, the playlist id if there is one, the manager prefix
                        // and a non-empty title.
                        playIntent.putExtra("com.miritix.amakyedede.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.miritix.amakyedede.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.miritix.amakyedede.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543164_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.miritix.amakyedede.extra.TITLE", title);
                        }
                        // Attach an Intent that reloads the playlist file
                        Intent reloadPlaylistIntent = Audio543164_PlaylistManager.buildLoadIntent(this,
                                "Audio543164_playlist.json");
                        // A second PendingIntent, with its own request code, wraps the manager's
                        // load intent for the saved playlist file and rides along as an extra of
                        // the play intent.
                        playIntent.putExtra("com.miritix.amakyedede.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), reloadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise the
                            // same URI, autoplay flag and PendingIntent go in an intent that
                            // starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audio.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Service hasn't started yet; start it
                                Intent downloadIntent = new Intent(
                                        "com.miritix.amakyedede.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.amakyedede.extra.FROM_URI", audio.uri);
                                downloadIntent.putExtra("com.miritix.amakyedede.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.amakyedede.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Unable to start the autoplay service
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download only; do not start playback
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null && audio.isCacheable() && !audio.trackType.isLiveStream())
                    {
                        // Download without playback needs no PendingIntent: a bound service only
                        // queues the URI, and otherwise an intent with autoplay false starts the
                        // service.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent(
                                    "com.miritix.amakyedede.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.miritix.amakyedede.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.miritix.amakyedede.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.queueDownload(audio.uri);
                        }
                    }
                }
                break;
            case 16: // Pause
                // Pause, stop and clear progress touch the service only when it holds this
                // playlist and the chosen row is its current track, so a menu opened on another
                // row cannot change the playing track.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        // Send an Intent to pause playback
                        audioService.startDelay = 0;
                        audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        // Send an Intent to stop playback
                        audioService.startDelay = 0;
                        audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Clear Progress
                // Like pause and stop, this case needs a bound audio service, even for the
                // cache-only path; clearing the playing track also seeks it to 0, and other tracks
                // only have their stored progress reset, which needs the cache service. The list
                // is redrawn only if something was reset.
                boolean clearProgressSucceeded = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startDelay = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        clearProgressSucceeded = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            clearProgressSucceeded = true;
                        }
                    }
                    if (clearProgressSucceeded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 13: // Cancel Download
                // Cancelling needs both a playlist and a bound cache service; without them the
                // selection is still consumed and nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19: // Delete From Cache
                // Unlike cancel, delete falls back to an intent for the cache service, so it also
                // works before the cache service is bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "com.miritix.amakyedede.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.miritix.amakyedede.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14: // Play track
            case 15:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            // Pass selections we don't care about to the base class
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers on it without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543164_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID means the inflated layout keeps its own root id instead of taking over the
            // stub's id.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need this activity as their click listener.
        if (playButton == null)
        {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = this.findViewById(R.id.prev);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        b = this.findViewById(R.id.next);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        ImageButton s = this.findViewById(R.id.indicator_shuffle);
        if (s != null)
        {
            s.setOnClickListener(this);
        }
        ImageButton r = this.findViewById(R.id.indicator_repeat);
        if (r != null)
        {
            r.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout of itself on each change.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A theme style already set is kept, so the lookup happens only once per instance.
        if (themeStyle == -1)
        {
            themeStyle = AppResources.getThemeStyle(this);
        }

        // restoringTrackInfo becomes true when the track info dialog was showing or its lookup
        // was still pending. It turns the one-day age limit below into 0.
        boolean restoringTrackInfo = false;
        // Saved state restores the info dialog fields, the failed stream URI, the title text and
        // the refresh flags; every key read here must match the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = trackInfoShowing;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is written to the view at once, before any broadcast updates
                // it.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack extra of 0 or more asks for that track to start once both the
            // playlist and the service are ready; refreshList and the service connection each
            // check for it and consume it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, its result arrives by broadcast, so
        // no second load is started here.
        if (!Audio543164_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543164_track_types,
                    R.array.Audio543164_track_files);
            if (playlistExpandable)
            {
                // Start the PlaylistManager service to load the saved playlist;
                // accept a saved copy up to one day old unless restoring the track info dialog
                refreshNeeded = true;
                // An age of 0 is passed instead when the track info dialog was showing or its
                // lookup was pending.
                long age = (!trackInfoShowing && !restoringTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
                // answer makes the receiver start an expansion.
                loadPlaylistService(age);
            }
            else
            {
                // Build the playlist directly from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same playlist id is used in expandPlaylist, so both ways of building the
                // playlist label it alike.
                expander.playlistId = "Audio543164/playlist_0";
                expander = expander.loadResources(this,
                        R.array.Audio543164_track_files,
                        R.array.Audio543164_track_titles,
                        R.array.Audio543164_track_descriptions,
                        R.array.Audio543164_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from the saved preferences first, so a rebuilt screen keeps the
                // user's shuffle and repeat choices.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // refreshList attaches or updates the adapter and may start auto-play if the
                // service is already bound.
                refreshList();
            }
        }
        else // The PlaylistManager service is already running
        {
            // Only a fresh start recomputes expandability; a restored instance keeps the flags
            // read from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543164_track_types,
                        R.array.Audio543164_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion started earlier is still running, so the refresh indicator is shown, or
            // deferred until the menu exists.
            if (Audio543164_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady may call it again later with a concrete text color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed playlists react to a restart, based on the manager's stored status:
        // EXPANDED starts a fresh expansion and SAVED reloads a copy up to a day old, while other
        // statuses leave the playlist as it is.
        if (playlistExpandable)
        {
            AdManager.resetLoadState();
            PlaylistStatus status = Audio543164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is no more than one day old
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 3 is the indeterminate progress shown while metadata is fetched; cancelling
            // it stops the lookup and forgets the pending item.
            case 3:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // removeDialog makes the next showDialog(3) create the dialog anew
                            // rather than reuse this managed instance.
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoProgressDialog;

            // Dialog 2 shows the track info; its view is kept in trackInfoView so onPrepareDialog
            // can fill it again each time the dialog is shown.
            case 2:
                LayoutInflater infl = LayoutInflater.from(this);
                trackInfoView = infl.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Both ways of closing clear trackInfoShowing, so a later
                                // recreation does not reopen the dialog.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled while the dialog is not meant to show or before its view exists,
            // so it keeps its previous contents.
            if (!trackInfoShowing || trackInfoView == null)
            {
                return;
            }

            // The title section is never hidden; an empty title shows the no-title placeholder
            // instead.
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleText.setText(trackInfoTitle);
                }
                else
                {
                    titleText.setText(R.string.track_has_no_title);
                }
            }

            // Artist, album, year, stream status and description follow one rule: a non-empty
            // string shows heading, divider and text, while an empty or null one hides all three,
            // so the dialog shrinks to the fields it has.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling right away could be limited by the old content height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        final Runnable scrollRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };
                        scrollView.post(scrollRunnable);
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Preparing dialog 3 starts the lookup, and the task chosen depends on the track type:
            // status page for live streams, asset metadata for bundled assets, and file metadata
            // otherwise.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.trackType.isLiveStream())
                {
                    // A stream whose status page failed before (lastFailedStreamUri) is not
                    // fetched again.
                    // Its dialog shows only the item's own data.
                    if (isNotLastFailedStream(trackItem.uri))
                    {
                        // Fetch the stream's status page
                        pendingTrackItem = trackItem;

                        // The listener turns the status page result into the info dialog; on error
                        // it also records the stream URI as failed before showing the dialog.
                        PlayerListener l = new PlayerListenerAdapter(this, trackItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(l);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        // The stream that failed last goes straight to the dialog with an empty
                        // status, so only its title and description show.
                        showTrackInfo(trackItem, ShoutcastStatus.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;

                    // Asset and file lookups both report through TrackInfoCallback, which fills
                    // all fields on the main thread and opens the info dialog.
                    SimpleInfoCallback l = new TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(l);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset paths are resolved relative to the playlist folder when the
                            // folder is non-empty.
                            // The playlist may still be loading when a restored screen asks again.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which lands in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(trackItem.assetPath(playlistFolder));
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the lookup state is cleared and TrackLoadFallback still
                            // shows the item's own title and description.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackLoadFallback(this, trackItem));
                            }
                        }
                    }
                    else
                    {
                        // Any other track is read from its URI by FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(l);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item the error handler closes both dialogs, empties every field
                // and shows the info dialog.
                handler.post(new TrackInfoErrorHandler(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for manager-backed playlists; a refresh requested before
        // the menu existed is shown now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate used.
        LinearLayout adContentLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // callSuper ends false for each action fully handled here; shuffle selections, unknown ids
        // and repeat selections made without a playlist reach the base class.
        boolean callSuper = true;
        // shuffleMode and repeatMode stay null until a case sets them. Each fall-through case
        // therefore keeps the mode chosen by the case above it.
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // fall through
            case R.id.shuffle_mode_off:
                if (shuffleMode == null)
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                // callSuper stays true here, so the base class also receives shuffle selections.
                setShuffleMode(shuffleMode, null);
                break;
            // repeatMode is still null on entry, so each repeat case sets its own mode and the
            // null checks below keep it through the fall-through.
            case R.id.repeat_mode_single:
                if (repeatMode == null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                // fall through
            case R.id.repeat_mode_all:
                if (repeatMode == null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                // fall through
            case R.id.repeat_mode_off:
                if (repeatMode == null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                // Without a playlist the repeat choice is not applied here and the selection goes
                // to the base class.
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    callSuper = false;
                }
                break;
            case R.id.goto_current_track:
                // Selecting the go-to-current-track item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                callSuper = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                callSuper = false;
                break;
            case R.id.share:
            {
                String msg = "";
                // With a prepared service, the message uses its now-playing text unless that is
                // the no-track placeholder, plus a shareable URL; so a text Song A with a
                // shareable URL gives the listening-to string for Song A, a space, then the URL.
                // Otherwise the playlist's current item is described.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }
                // When nothing was found, the message names the app as what is being listened to.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppResources.getAppName(this, themeStyle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                callSuper = false;
                break;
            }
            case R.id.refresh:
                // The list position is saved first so that refreshList can scroll back to it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                callSuper = false;
                break;
            default:
                break;
        }
        if (!callSuper)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem;
        SubMenu modeSubmenu;

        // Each time the menu opens, the radio item for the current mode is checked, so the
        // submenus also reflect changes made with the indicator buttons.
        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            modeSubmenu = modeItem.getSubMenu();
            if (modeSubmenu != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                int modeMenuItemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                modeItem = modeSubmenu.findItem(modeMenuItemId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            modeSubmenu = modeItem.getSubMenu();
            if (modeSubmenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();

                // OFF and any other mode map to the off item.
                int modeMenuItemId = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                modeItem = modeSubmenu.findItem(modeMenuItemId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here lets refreshList scroll back to the same row after the activity returns or
        // is rebuilt.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled, and the pending item and the service reference are
        // dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is in progress; its presence makes
        // onCreate load the playlist with an age of 0 instead of one day.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is saved and restoring falls back to 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; serviceBinding blocks a second bind
        // until onStop clears it, and the connection callback sets serviceBound.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.miritix.amakyedede.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
            // Start the Service and bind to it
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service backs the list's download, cancel, clear progress and delete actions.
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent, which pairs with onStop
        // unregistering and nulling each one.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.miritix.amakyedede.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.amakyedede.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.amakyedede.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.amakyedede.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.amakyedede.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.miritix.amakyedede.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.amakyedede.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The control bar is synced at once, even before the service connects; the connection
        // callback syncs it again.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when it comes from the manager, and is skipped while
        // isSavingOrExpanding reports the manager working.
        if (playlistExpandable && !Audio543164_PlaylistManager.isSavingOrExpanding(this))
        {
            // The playlist travels to the manager for saving through savePlaylist.
            savePlaylist();
        }

        // Cancel any ongoing cache sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from any active Services
        // A bind still in flight is released too.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // audioCacheService is cleared so the menu actions fall back to intents until the next
            // bind.
            audioCacheService = null;
        }

        // Unregister any active broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped so they are looked up again after a
        // restart.
        titleView = null;
        seekBar = null;

        // This also clears refreshPending, so a stopped screen does not show a stale indicator
        // later.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Background of the control bar, taken from the toolbar swatch.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // -1 means no swatch was found and the control bar keeps its background; the text color is
        // applied either way.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout bottomSheet = findViewById(R.id.music_controls);
            if (bottomSheet != null)
            {
                bottomSheet.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With -1, normalColor becomes the contrast color of the toolbar theme's primary color. If the
     * theme attribute is missing, normalColor keeps its previous value. inactiveColor is a muted
     * mix of the primary color and normalColor, and it marks the off state of the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                int primaryColor = ThemeUtils.getThemePrimaryColor(this, toolbarThemeId);
                textColor = ThemeUtils.getContrastingColor(primaryColor);
                normalColor = textColor;
            }
        }
        else
        {
            normalColor = textColor;
        }
        // Without a toolbar theme attribute, inactiveColor stays equal to normalColor, so off and
        // on states of the indicators then look the same.
        inactiveColor = normalColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            int primaryColor = ThemeUtils.getThemePrimaryColor(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getMutedColor(primaryColor, normalColor);
        }

        // Apply new item colors
        ImageView playIndicator = this.findViewById(R.id.play);
        // Play, pause, previous, next and the title and time texts get normalColor; shuffle and
        // repeat start in inactiveColor until their update methods pick the color for the current
        // mode.
        if (playIndicator != null)
        {
            playIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = this.findViewById(R.id.pause);
        if (pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(normalColor);
        }
        TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(normalColor);
        }
        ImageView prevIndicator = this.findViewById(R.id.prev);
        if (prevIndicator != null)
        {
            prevIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = this.findViewById(R.id.next);
        if (nextIndicator != null)
        {
            nextIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = this.findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * Flips on each tick of blinkTimer, so the current time alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the time visible in whatever phase it was; nothing happens before
     * currentTimeView has been looked up.
     */
    private void hideTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the action view shows the refresh indicator; refreshPending records whether
     * showing it had to wait for the menu.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // The menu isn't ready yet; show it once it is
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Collapses the action view when the menu exists and cancels any deferred showing.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist, so playback of
     * another list never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.miritix.amakyedede.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.miritix.amakyedede.extra.STATE");
                intent.getIntExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a State name, so the
                // service must send a valid name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button, stops the
                        // blink and blanks the title unless it already shows the no-track text.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;
                    case Paused:
                        // Paused keeps the position and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new now-playing text, switches to the pause button
                        // and resets the position to 0:00.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.miritix.amakyedede.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar and current time view
                if (seekBar != null)
                {
                    // The position extra uses the same units as the seek bar's maximum, which
                    // updateSeekBar takes from getDuration, and the same value feeds the time
                    // label.
                    int currentTime = intent.getIntExtra("com.miritix.amakyedede.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    String timeString = TimeFormat.format(currentTime);
                    setCurrentTime(timeString);
                }
            }
            else if ("com.miritix.amakyedede.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.miritix.amakyedede.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track placeholder; a non-empty text arriving while
                // the service is stopped blanks the title instead, unless the placeholder already
                // shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.miritix.amakyedede.broadcast.TRACK_CHANGED".equals(action))
            {
                // Not used at present
            }
            else if ("com.miritix.amakyedede.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.miritix.amakyedede.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist is the
     * same list; most playback controls branch on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reschedules itself every second while the service plays; once playback stops the chain ends,
     * and updateSeekBar starts a new one later.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int playerPosition = audioService.getCurrentPosition();
                // -1 from the service means no position is known; the label then shows 0:00.
                if (playerPosition != -1)
                {
                    seekBar.setProgress(playerPosition);
                    setCurrentTime(TimeFormat.format(playerPosition));
                }
                else
                {
                    seekBar.setProgress(playerPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.miritix.amakyedede.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.miritix.amakyedede.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the manager's answers: a loaded or expanded playlist replaces the local one, a
     * missing saved copy starts an expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check whether the service plays the same playlist as this activity, or none
                boolean serviceTakesPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // serviceTakesPlaylist is also true when the service has no playlist yet, so an idle
                // service receives the loaded playlist below. The modes are read before the playlist
                // is replaced so that they carry over to the new copy.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio543164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The new copy takes the remembered modes, is merged with the service so it
                    // points at the track the service plays, and then the list and indicators are
                    // redrawn.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (serviceTakesPlaylist)
                    {
                        // Then update the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startDelay = 0;
                    }
                    // The controls are resynced, and a paused service starts the time blink again.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // It's time to expand the playlist
                expandPlaylist();
            }
            else if ("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check whether the service plays the same playlist as this activity, or none
                boolean serviceTakesPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio543164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceTakesPlaylist)
                    {
                        // Then update the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startDelay = 0;
                    }
                }

                // No save is sent here, because the expand request already asked the manager to
                // save after expanding; only the indicator is hidden.
                hideRefreshAction();
            }
            else if ("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.miritix.amakyedede.Audio543164.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect: the refresh indicator is hidden so it does
                // not stay up after a failed expansion.
                String resultString = intent.getStringExtra("com.miritix.amakyedede.PlaylistManager.extra.STATUS");
                if (resultString != null)
                {
                    PlaylistStatus result = PlaylistStatus.valueOf(resultString);
                    switch (result)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // Send an Intent to expand the playlist
        Intent expandPlaylistIntent = new Intent("com.miritix.amakyedede.Audio543164.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543164_PlaylistManager.class);

        // A playlist with the id and current modes, built without loading resources, is handed to
        // the manager through its static current playlist; the four resource arrays and the file
        // name go along as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio543164/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio543164_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543164_track_files);
        expandPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543164_track_titles);
        expandPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543164_track_descriptions);
        expandPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543164_track_types);
        expandPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME",
                "Audio543164_playlist.json");
        expandPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);

        // The indicator stays up until PLAYLIST_EXPANDED or an expansion error arrives, or the
        // screen stops.
        showRefreshAction();
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    private void ensureStoragePermissionAndSet(int requestCode, int itemId)
    {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult can
        // find it; the action code 1, 2 or 3 doubles as the permission request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, an explanation is shown and only OK requests the
            // permission; Cancel or dismissing the dialog forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                final DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio543164.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget the pending request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        cl, cancelListener);
                return;
            }
            // Otherwise the system prompt appears directly and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With the permission already held, the code maps to its RingtoneManager type: 1 ringtone,
        // 2 notification, 3 alarm; any other code does nothing.
        switch (requestCode)
        {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The user first confirms in a dialog; OK opens the system write-settings screen, whose result
     * arrives in onActivityResult under request code 50, while Cancel or dismissing forgets the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;

        final DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Ask the user to allow changing system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry of this app.
                        intent.setData(Uri.parse("package:com.miritix.amakyedede"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Forget the pending request
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                cl, cancelListener);
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissing the dialog without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // The action runs only when the first result is a grant; an empty results array,
                // as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingItemIndex still holds the index stored by
                    // ensureStoragePermissionAndSet when it made the request.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The request has been handled; forget it
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returns true for every phone type except PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. It decides whether the ringtone entry is offered and whether
     * setAsSound may set a ringtone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;

        TelephonyManager phone = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (phone == null)
        {
            // If we can't determine the type, assume the device has telephony
            hasTelephony = true;
        }
        else
        {
            hasTelephony = (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Only user drags act: progress set by code arrives with fromUser false. The label follows the
     * thumb even when the service plays another list, but the seek goes through only for this
     * playlist.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser && audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
            }
        }
    };

    /**
     * Syncs the whole control bar with the service: when it plays this playlist the bar is enabled
     * with range, title, position, total time and the progress timer; otherwise everything is
     * reset and the bar disabled.
     */
    private void updateSeekBar()
    {
        // The view is looked up on every call because onStop clears the field.
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's range is the track duration, so positions from getCurrentPosition
                    // map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // Get the current track name
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is fetched from the service only when the view is not cached
                        // yet or nothing meaningful shows.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current playback position and set the seek bar
                    int currentTime = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormat.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);

                    // Get the track's length if available
                    int totalTime = audioService.getDuration();
                    timeString = "0:00";
                    // A duration of -1 leaves the total time at 0:00.
                    if (totalTime != -1)
                    {
                        timeString = TimeFormat.format(totalTime);
                    }
                    setTotalTime(timeString);

                    // Start the progress updater
                    // to continually update the seek bar
                    if (audioService.isPlaying())
                    {
                        // From here progressUpdater keeps the bar moving once a second while
                        // playing.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Allow the user to change the playback position
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                // The play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // If the service isn't playing this playlist, disable the seek bar,
                // set the position to 0,
                // and reset the playback position and time text views
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // The no-track placeholder marks that this playlist is not playing.
                setTrackTitle(getString(R.string.no_track));

                hideTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play and pause swap places: pause shows only while playing and the service holds this
     * playlist, so a service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingCurrentTrack = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingCurrentTrack)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingCurrentTrack)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up on first use and kept, so callers need not know whether the controls
     * are inflated yet.
     */
    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later checks and the saved state see
     * the latest text.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;

        if (titleView == null)
        {
            titleView = this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(s);
        }
    }

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object; the null checks below cover a
            // reference that is gone.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            // Handover rules: an empty or absent service playlist receives ours without starting
            // playback; a service holding the same list wins, and the activity and adapter switch
            // to its copy; a different list is left playing.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0)
                {
                    // If the service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startDelay = 0;
                    audioService.setPlayWhenReady(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopt the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.startDelay = 0;
                        audioService.setPlayWhenReady(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested auto-play track starts now that both sides are ready, and the
                // request is consumed; a pending auto-play without a track starts track 0.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is set and this screen's own cache file is loaded and merged before
            // the sync checks every track against the result.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio543164_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    /**
     * Closes both dialogs, empties every info field and shows the info dialog.
     */
    public class TrackInfoErrorHandler implements Runnable
    {
        private Audio543164 activity;

        public TrackInfoErrorHandler(Audio543164 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            removeDialog(2);
            removeDialog(3);

            trackInfoTitle = "";
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = "";

            activity.showDialog(2);
        }
    }

    /**
     * Used when an asset cannot be opened: closes both dialogs and shows the item's own title and
     * description through showTrackInfo with an empty status.
     */
    class TrackLoadFallback implements Runnable
    {
        private Audio543164 activity;
        private AudioItem item;

        TrackLoadFallback(Audio543164 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            removeDialog(3);
            removeDialog(2);

            activity.showTrackInfo(item, ShoutcastStatus.empty());
        }
    }

    /**
     * Receives file or asset metadata and turns it into the info dialog.
     */
    public class TrackInfoCallback implements SimpleInfoCallback
    {
        private Audio543164 activity;
        private AudioItem item;

        public TrackInfoCallback(Audio543164 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfoCallback(final String title, final String artist,
                                   final String album, final String year,
                                   final String description)
        {
            // The lookup state is cleared on the calling thread, while the dialog work is posted
            // to the handler so it runs on the main thread.
            pendingTrackItem = null;
            trackInfoTask = null;
            if (handler == null)
            {
                return;
            }
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Nulls become empty strings so onPrepareDialog hides those sections; the
                    // stream status section is emptied for files and assets, and scrolling
                    // restarts at the top.
                    trackInfoTitle = (title == null) ? "" : title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = (artist == null) ? "" : artist;
                    trackInfoAlbum = (album == null) ? "" : album;
                    trackInfoYear = (year == null) ? "" : year;
                    trackInfoDescription = (description == null) ? "" : description;
                    trackInfoScrollY = 0;
                    // trackInfoShowing must be true before showDialog, since onPrepareDialog fills
                    // nothing otherwise.
                    trackInfoShowing = true;

                    activity.showDialog(2);
                }
            });
        }
    }

    /**
     * Used by the top-level TrackInfoCallback and TrackLoadFallback: the progress dialog (3) of
     * the lookup goes. Removing it again is harmless.
     */
    static void dismissLoadingDialog(Audio543164 activity)
    {
        activity.removeDialog(3);
    }

    /**
     * Used by the top-level TrackInfoCallback and TrackLoadFallback once the fields are filled:
     * null fields become empty strings, so that onPrepareDialog hides those sections, and the
     * scroll position starts at the top.
     */
    static void refreshTrackInfoFields(Audio543164 activity)
    {
        activity.trackInfoTitle = (activity.trackInfoTitle == null) ? "" : activity.trackInfoTitle;
        activity.trackInfoArtist = (activity.trackInfoArtist == null) ? "" : activity.trackInfoArtist;
        activity.trackInfoAlbum = (activity.trackInfoAlbum == null) ? "" : activity.trackInfoAlbum;
        activity.trackInfoYear = (activity.trackInfoYear == null) ? "" : activity.trackInfoYear;
        activity.trackInfoShoutcast =
                (activity.trackInfoShoutcast == null) ? "" : activity.trackInfoShoutcast;
        activity.trackInfoDescription =
                (activity.trackInfoDescription == null) ? "" : activity.trackInfoDescription;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Used by the top-level TrackInfoCallback and TrackLoadFallback: the lookup state (the
     * running task and the pending item) is cleared; the fields are kept.
     */
    static void clearTrackInfo(Audio543164 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * The shared end of the stream, fallback and error paths: clears the lookup state, then on the
     * main thread replaces the progress dialog with the filled info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                fillTrackInfo(item, status);
                trackInfoScrollY = 0;

                trackInfoShowing = true;
                showDialog(2);

                isNotLastFailedStream(item.uri);
            }
        });
    }

    private void fillTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        // A real status puts the stream title under the track title after a blank line and builds
        // a five-line status block; with a non-zero server status, 3 current and 2 unique
        // listeners, it starts with the online line and a listeners line with 3 and 2, then peak,
        // maximum and bitrate lines.
        if (status != null && status != ShoutcastStatus.empty())
        {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (status.getStreamTitle().length() > 0)
            {
                trackInfoTitle += (newline + newline + status.getStreamTitle());
            }
            trackInfoShoutcast = getString(status.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners,
                    status.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners,
                    status.maxListeners)
                    + newline + getString(R.string.metadata_bitrate,
                    status.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied here, so a stream shows only title, status and the
        // item's description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Bridges the status page fetch to showTrackInfo; both success and error end in the info
     * dialog.
     */
    class PlayerListenerAdapter implements PlayerListener
    {
        private Audio543164 activity;
        private AudioItem item;

        public PlayerListenerAdapter(Audio543164 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamReady(final ShoutcastStatus status)
        {
            activity.showTrackInfo(item, status);
        }

        @Override
        public void onStreamError(final String why)
        {
            // Remember the stream whose status page failed so it isn't requested again
            activity.lastFailedStreamUri = item.uri;
            activity.showTrackInfo(item, ShoutcastStatus.empty());
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path it maps to
     * exists on disk.
     */
    private boolean isFileCached(String fileName)
    {
        boolean result = false;
        if (audioCacheService != null
                && fileName != null && fileName.length() > 0)
        {
            String filePath = audioCacheService.getFilePath(fileName);
            File file = new File(filePath);
            result = file.exists();
        }

        return result;
    }

    /**
     * A null URI returns false as well, so it never triggers a fetch.
     */
    private boolean isNotLastFailedStream(String uri)
    {
        return (uri != null
                && !uri.equals(lastFailedStreamUri));
    }

    /**
     * The playlist reaches the manager through its static current playlist rather than the intent,
     * so it is set before the service is started.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.miritix.amakyedede.Audio543164.PlaylistManager.action.SAVE", null,
                this, Audio543164_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME",
                "Audio543164_playlist.json");
        Audio543164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * maxAgeMillis is the oldest saved copy the manager may accept: onCreate passes one day or 0,
     * and onRestart one day.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        // Load the playlist from a saved file through the PlaylistManager service
        Intent loadPlaylistIntent = new Intent("com.miritix.amakyedede.Audio543164.PlaylistManager.action.LOAD", null,
                this, Audio543164_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME",
                "Audio543164_playlist.json");
        loadPlaylistIntent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index in this activity's private preferences; commit writes them synchronously.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        AudioService.State playerState = playlist.playerState;
                        prefEditor.putString("playerState", playerState.name());
                        int playlistPosition = playlist.getCurrentIndex();
                        prefEditor.putInt("currentTrack", playlistPosition);
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, 0 by default.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shuffle and repeat modes live in a named preferences file, unlike the per-activity file used
     * for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.miritix.amakyedede.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; the playlist, the service and SEQUENTIAL are used only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A missing key reads as SEQUENTIAL; valueOf throws if the stored name is not a mode.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist, the service's playlist, the indicator and the
     * preferences, in that order, then shows the optional message; turning shuffle on reorders the
     * lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.isIdentical(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as shuffle without reordering: the service gets the mode through its own
     * setter, then the playlist, indicator and preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE is drawn in normalColor and sequential in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are drawn in normalColor, and OFF in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * When true, track 0 starts once both playlist and service are ready; onCreate sets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * Attaches or updates the list adapter, scrolls back to the saved row, starts a cache sync and
     * handles any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps the same adapter object.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543164));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        // Auto-play fires here only when the service is idle: stopped, or paused on a different
        // playlist; a service paused on this same playlist is left alone. A requested track is
        // consumed either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Runs CacheSyncTask once both the playlist and the cache service are there. A run still
     * going is cancelled first.
     */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this field.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The item comes from the adapter, so an index the adapter cannot supply only moves the
     * playlist cursor and sends nothing to the service.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // Send an Intent to start a new track
                audioService.setPlaylist(playlist);
                // The service gets our playlist and a play intent for the index, without
                // auto-starting on prepare.
                audioService.startDelay = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.miritix.amakyedede.extra.TRACK_INDEX", index);
                startService(intent);
                // titleView is cleared so the next title update looks the view up again.
                titleView = null;

                // If the connection is not up yet, binding with the play intent lets
                // onServiceConnected sync the controls; otherwise they are synced right away.
                if (!serviceBound)
                {
                    // Bind to the Service so we can retrieve state information
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service on the track it
     * plays; a service playing another list is left untouched.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logDebugInfo();
                if (!servicePlaylist.isSameAs(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Move the new playlist to the track the service is on
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // If the service's own index no longer points at its current item, that item
                    // is searched for in the new copy, first by item then by URI; finding it at
                    // index 7 makes 7 the new current index.
                    if (servicePosition == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            servicePosition = newPlaylist.indexOf(serviceItem);
                            if (servicePosition == -1)
                            {
                                servicePosition = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition))
                    {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            // A service without any playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startDelay = 0;
        }
    }

    /**
     * Builds the listening-to text: the title with any of artist, album and year in parentheses
     * joined by commas, then a shareable URL; without a title the URI is used. Title T with album
     * A and year Y gives T (A, Y).
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String artist = item.artist;
            boolean hasArtist = (artist != null && artist.length() > 0);
            String album = item.album;
            boolean hasAlbum = (album != null && album.length() > 0);
            String year = item.year;
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
                description = item.title + " (";
                if (hasArtist)
                {
                    description += artist;
                    if (hasAlbum)
                    {
                        description += ", " + album;
                    }
                    if (hasYear)
                    {
                        description += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    description += album;
                    if (hasYear)
                    {
                        description += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    description += year;
                }
                description += ")";
            }
            else
            {
                description = item.title;
            }
            if (item.hasShareableUrl())
            {
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            description = item.uri;
        }
        // The result is wrapped in the listening-to string even when it is empty.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so posted work runs
     * where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * ringtoneType is a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as
     * named by getSoundTypeName. Setting a sound needs mounted external storage, a valid index and
     * a track that is not a live stream. A ringtone also needs hasTelephony to be true.
     * SetRingtoneService does the work.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audio = null;
            if (playlist.isValidIndex(itemIndex))
            {
                audio = playlist.getItem(itemIndex);
            }
            if (audio != null)
            {
                if (audio.trackType.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item itself, the playlist folder and the sound type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.miritix.amakyedede.SetRingtoneService.AUDIO_ITEM", audio);
                intent.putExtra("com.miritix.amakyedede.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.miritix.amakyedede.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int nameResId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    /**
     * Walks every playlist item in the background and corrects the cache service's records: flags
     * and DOWNLOADED statuses are checked against files on disk, queued downloads are requeued on
     * Wi-Fi, and playing marks move to the item really playing. It returns true when a record
     * changed, and the list is then redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio543164 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean online = NetworkUtils.isConnected();
                boolean onWifi = NetworkUtils.isOnWifi();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // AudioItem.empty() means no playing item, so isPlayingItem is false for every
                    // row when the service plays another list.
                    AudioItem playingItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.getCount();
                    // The loop stops early when the task is cancelled, as when a newer sync
                    // starts.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        boolean isPlayingItem = item.isSameItem(playingItem);
                        if (activity.audioCacheService.isInCache(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A flagged record whose file is not found loses its flag; a
                            // DOWNLOADED record is flagged when its file is found, or set back to
                            // NONE when not.
                            if (cacheItem.flagged)
                            {
                                boolean fileExists = (online && activity.isFileCached(cacheItem.fileName));
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setFlagged(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                boolean fileExists = (online && activity.isFileCached(cacheItem.fileName));
                                if (fileExists)
                                {
                                    activity.audioCacheService.setFlagged(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // On Wi-Fi a QUEUED item is queued again, provided it is cacheable and
                            // not a live stream.
                            if (onWifi && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                            {
                                // PLAYING or STREAMING marks on items the service is not playing
                                // become STOPPED.
                                if (!isCurrentPlaylist || !isPlayingItem)
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The playing item's status follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and unchanged in other states.
                        if (isCurrentPlaylist && isPlayingItem)
                        {
                            CacheItem.CacheStatus cs;
                            if (activity.audioService.isPlaying())
                            {
                                cs = activity.audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                cs = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setStatus(
                                    url, cs);
                            result = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the flag and download checks run.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        if (!activity.audioCacheService.isInCache(url))
                        {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.flagged)
                        {
                            boolean fileExists = (online && activity.isFileCached(cacheItem.fileName));
                            if (!fileExists)
                            {
                                activity.audioCacheService.setFlagged(url, false);
                                result = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            boolean fileExists = (online && activity.isFileCached(cacheItem.fileName));
                            if (fileExists)
                            {
                                activity.audioCacheService.setFlagged(url, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (isCancelled())
            {
                return;
            }

            // The list is redrawn only when some record changed.
            if (result && activity.recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
