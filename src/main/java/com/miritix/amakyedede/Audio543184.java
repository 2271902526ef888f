package com.miritix.amakyedede;

import android.Manifest;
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
 * The activity is its own click listener for the control buttons and, through the two
 * AudioListAdapter interfaces, receives row clicks and row context menus; refreshPlaylistView
 * passes this for both adapter listeners when it creates the adapter.
 */
@SuppressWarnings("unused")
public class Audio543184 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants, static variables, nested classes:
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		//==============================================================================================//
		// Fields:
		//==============================================================================================//
		Audio543184 activity;

		//==============================================================================================//
		// Methods overriding base class:
		//==============================================================================================//
		@Override
		@SuppressWarnings("unchecked")
		protected final Object doInBackground(Object... params) {
			// Runs on a background thread and walks the activity's playlist, bringing each cached
			// item's flag and status in line with the file on disk and with what the player
			// service is doing; it returns whether any record changed so onPostExecute knows
			// whether to redraw the list. It reads activity fields set on the main thread, and
			// startCacheSync sets the activity field before execute for that reason.
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned; onStop can null audioCacheService while a run is pending, which this check
			// absorbs only at the start of the run.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both network conditions are read once per run, so every item in the pass is
				// judged against the same Wi-Fi and download-permission state.
				boolean onWifi = NetworkUtils.isOnWifi();
				boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();
				AudioItem currentItem;
				// With the player bound, the loop below also clears stale PLAYING/STREAMING
				// statuses and writes the current track's status; the else branch at 173 applies
				// only the flag and DOWNLOADED rules.
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
					// When the service plays this playlist its current track is the one matched
					// against each row; otherwise AudioItem.empty() is used as the item to compare
					// against.
					if (isCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.getCount();
					for (int navIndex = 0; navIndex < size; navIndex++) {
						// startCacheSync and onStop cancel a running sync with cancel(true); the
						// loop checks at each item and stops early, returning whatever changes it
						// has made so far.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(navIndex);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);
							// Items without a cache record skip the flag, DOWNLOADED and status
							// rules; only the current-track block at 156 can still write a status
							// for them.
							if (activity.audioCacheService.isInCache(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A flagged item keeps its flag only when the device is on Wi-Fi
								// and its named cache file exists. Example: off Wi-Fi with the
								// file present, removeFlag stays true, the flag is cleared and
								// changed becomes true.
								if (cacheItem.flagged) {
									boolean removeFlag = true;
									if (onWifi) {
										if (activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												removeFlag = false;
											}
										}
									}
									if (removeFlag) {
										// This item has been deleted, maybe manually.
										activity.audioCacheService.setFlagged(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// An unflagged DOWNLOADED item becomes flagged when on Wi-Fi
									// with its file present, and otherwise is reset to NONE;
									// either way changed is set, so any DOWNLOADED item forces a
									// redraw.
									boolean isFlagged = false;
									if (onWifi) {
										if (activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												isFlagged = true;
											}
										}
									}
									if (isFlagged) {
										// This item has been manually flagged.
										activity.audioCacheService.setFlagged(fromUri, true);
									} else {
										//	This item has been deleted, maybe manually.
										// Reset the status to NONE and cause the
										// service to re-download it.
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								// The status is taken from the cacheItem read at the top of this
								// item, before the setFlagged and setStatus calls above.
								CacheItem.CacheStatus status = cacheItem.status;
								// A QUEUED item starts downloading only when downloads are allowed
								// and the item is cacheable and not a live stream; queueing does
								// not mark the list as changed.
								if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
									// Start downloading it.
									if (item.isCacheable() && (!item.trackType.isLiveStream())) {
										activity.audioCacheService.queueDownload(fromUri);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING) {
									// An item on the wrong playlist might have its status stuck at playing or streaming, so clear it up:
									if (!isCurrentPlaylist || !isCurrentItem) {
										// Any PLAYING or STREAMING record that is not the
										// service's current track on this playlist is moved to
										// STOPPED. Example: the service plays another playlist, so
										// isCurrentPlaylist is false and every such record here is
										// stopped.
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// Make sure the current item on the current playlist is properly set:
							if (isCurrentPlaylist && isCurrentItem) {
								// The current track's status follows the service: playing gives
								// STREAMING or PLAYING by isStreaming, paused gives PAUSED, and
								// any other state leaves the record as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service no status can be known, so only the flag and
					// DOWNLOADED rules run, in the same order as the branch above.
					int size = activity.playlist.getCount();
					for (int navIndex = 0; navIndex < size; navIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(navIndex);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.isInCache(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.flagged) {
									boolean removeFlag = true;
									if (onWifi) {
										if (activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												removeFlag = false;
											}
										}
									}
									if (removeFlag) {
										// This item has been deleted, maybe manually.
										activity.audioCacheService.setFlagged(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean isFlagged = false;
									if (onWifi) {
										if (activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												isFlagged = true;
											}
										}
									}
									if (isFlagged) {
										// This item has been manually flagged.
										activity.audioCacheService.setFlagged(fromUri, true);
									} else {
										//	This item has been deleted, maybe manually.
										// Reset the status to NONE and cause the
										// service to re-download it.
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The boolean is boxed to match the Object result type and unboxed again in
			// onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		@SuppressWarnings("unchecked")
		protected final void onPostExecute(Object results) {
			// Runs on the main thread; the list is redrawn only for a run that was not cancelled
			// and reported at least one change.
			Boolean changed = (Boolean) results;
			if (!isCancelled() && changed) {
				// recyclerView is checked here because this can run after the activity has moved
				// on; the adapter may also not exist yet.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop with the local broadcast manager, so it
	 * updates the controls only while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the bound service plays the same playlist as this
			// activity; with no service bound that check is false and nothing is updated.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.miritix.amakyedede.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.miritix.amakyedede.extra.STATE");
				intent.getIntExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an AudioService.State constant name. valueOf throws
				// IllegalArgumentException on any other text and NullPointerException when the
				// extra is missing.
				switch (AudioService.State.valueOf(playbackState)) {
				// Preparing shows the service's now-playing text and a pause button, stops the
				// blinking label and resets the seek bar and time to zero.
				case Preparing: {
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				}
					break;

				// updateSeekBar sets the maximum and position and, while playing, posts
				// progressUpdater to keep the bar moving.
				case Playing: {
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
				}
					break;

				// Paused shows the play button and starts the blink timer, which toggles the
				// current time label until stopBlinking runs.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				// onStop clears seekBar, so it is looked up again here before being reset to zero.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it is not already the no-track text, so a
					// no-track message stays on screen after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
				}
					break;

				default:
					break;
				}
				// recyclerView is set in onCreate before any receiver is registered, so it is not
				// null-checked here; every state change redraws the rows so their status
				// indicators match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miritix.amakyedede.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent and drives both the bar and the
				// formatted current time.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.miritix.amakyedede.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.miritix.amakyedede.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.miritix.amakyedede.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track message; while the service is
				// stopped a non-empty text is replaced by an empty title unless the title already
				// shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			} else if ("com.miritix.amakyedede.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged.
				String errorMessage = intent.getStringExtra("com.miritix.amakyedede.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.amakyedede.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.miritix.amakyedede.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
	 * loadPlaylistIfStale, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// was empty or held the old playlist; only then is the new one forced onto it
				// below.
				boolean serviceTakesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap and written onto the loaded playlist, so the
				// user's saved shuffle and repeat choices win over whatever the loaded file holds.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// The manager hands the result over through this static slot rather than through
				// the intent.
				Playlist loadedPlaylist = Audio543184_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// The service is synced first so it keeps its current track; then the list,
					// indicators and saved copy follow the new playlist.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight back; the expanded branch below does not
					// save here because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (serviceTakesPlaylist) {
						// Force starting the player:
						audioService.setPlaylist(playlist);
						audioService.startDelay = 0;
					}
					updateSeekBar();
					// Re-checked after the swap because the blink timer must resume when the
					// service is paused on the playlist just loaded.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is no usable saved playlist, the list is built again from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceTakesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio543184_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceTakesPlaylist) {
						// Force starting the player:
						audioService.setPlaylist(playlist);
						audioService.startDelay = 0;
					}
				}
				// Progress is hidden even when no expanded playlist was handed over, so the
				// refresh indicator cannot stay spinning.
				hideRefreshProgress();
			} else if ("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.miritix.amakyedede.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes the screen, by hiding
					// the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields:
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	//==================================================================================================
	// AndromoActivity overridden:
	//
	private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

	private static boolean enabledByDefault = true;

	//==================================================================================================
	// Other fields:
	//
	/* package */int themeStyle = -1;
	/**
	 * Set from onToolbarSwatchReady and used as the music controls' background.
	 */
	private int toolbarColor;
	/**
	 * Obtained in onCreate; every receiver here is local to the app's own broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Remembers which sound type was asked for across the permission dialog, the system permission
	 * request and the settings screen; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track to be set as a sound once permission arrives; cleared to -1
	 * together with pendingRequestCode.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the single running sync; startCacheSync cancels the previous one before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	//==================================================================================================
	// AudioServiceConnections and Receivers:
	//
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Both connections expect a ServiceBinder holding a reference to the service; the
			// service read from it may be null, which the checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			// serviceBound stops onStart from binding again and makes playTrackAt skip its own
			// bind.
			serviceBound = true;

			updateSeekBar();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's playlist
				// but told not to start playing yet.
				if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
					// The audioService is starting up fresh, so start everything here:
					audioService.setPlaylist(playlist);
					audioService.startDelay = 0;
					audioService.setPlayWhenReady(false);
				} else {
					// When the service already runs this playlist its instance is adopted, so the
					// activity, adapter and service share one current index and state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The player has been running, assume that we want to use the current running playlist:
						playlist = servicePlaylist;
						// Make sure the audioService waits to play:
						audioService.startDelay = 0;
						audioService.setPlayWhenReady(false);
						// Make sure the adapter is using the right playlist instance:
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track index from the launching intent wins over startPlaybackPending; both are
				// cleared so the play happens once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			// Indicators are refreshed last, after the playlist may have been replaced by the
			// service's instance.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops here; onStop still unbinds while serviceBinding remains
			// true.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Unlike the player connection, the cache service is used at once without a null
			// check.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The cache service is set to the shared cache file before this activity's own cache
			// file is passed to loadAndMerge, and the sync starts only after both calls.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio543184_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// audioCacheService itself is kept until onStop nulls it.
			cacheControl = null;
		}
	};

	// Toggles the current time label on and off while playback is paused:
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the label when labelVisible is true, hides it otherwise, then flips
			// the flag. Example: starting from false, the first tick hides the label, the second
			// shows it.
			if (currentTimeView != null) {
				if (labelVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing:
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops silently when the service or seek bar is gone; onStop clears seekBar, which
			// ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is passed to the bar as is and shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself a second later only while the service is
					// playing, so pausing or stopping ends the loop until updateSeekBar posts it
					// again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheControl cacheControl;
	/**
	 * Set false in onCreate and consumed, with autoPlayTrack, by onServiceConnected and
	 * refreshPlaylistView, whichever gets to start playback.
	 */
	private boolean startPlaybackPending;
	private boolean serviceBound = false;
	/**
	 * True from the moment a bind is requested until onStop, so onStart does not bind twice while
	 * the first connection is still on its way.
	 */
	private boolean serviceBinding = false;
	/**
	 * Holds bindService's result, so a failed bind leaves it false and onStop skips unbinding.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configurationRetained;

	/**
	 * One toast is reused so a new message replaces the old text instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Row index to play once the list and service are ready, taken from the launching intent's
	 * AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Decides whether the playlist comes from the manager (load, expand, save) or straight from
	 * the resource arrays; kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;

	//==================================================================================================
	// UI elements:
	//
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only while the refresh action is shown; null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the options menu existed, so onCreateOptionsMenu can
	 * show it once the refresh item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Next visibility the blink timer gives the current time label.
	 */
	private boolean labelVisible = false;

	/**
	 * The playlist shown in the list; replaced by the manager's broadcasts and possibly by the
	 * service's own instance in onServiceConnected.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Mirror of the title text, kept even when the title view is missing, so it can be compared
	 * against the no-track text and saved across recreation.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	//==================================================================================================
	// Dialogs:
	//
	boolean showingTrackInfo;
	/**
	 * Set when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * The title, album, artist, year, shoutcast and description strings below are shown in dialog
	 * 2; an empty or null one hides its section, and all of them are saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running; saved as GettingTrackInfo, so a recreated activity knows
	 * a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll of the description, restored after layout and reset to 0 for each new
	 * lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so that a value written by one thread is seen by others; compared in
	 * isNotLastFailedStream and saved across recreation.
	 */
	volatile String lastFailedStreamUri;

	//==================================================================================================
	// Themes/colors:
	//
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	//==================================================================================================
	// Permissions:
	//
	private static final int PERMISSION_DANGEROUS_RINGTONE = 1;
	private static final int PERMISSION_DANGEROUS_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_DANGEROUS_ALARM_SOUND = 3;

	/**
	 * Request code for the write-settings screen; onActivityResult resumes the pending sound
	 * request when it returns.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 50;

	//==================================================================================================
	// Context menu:
	//
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	//==================================================================================================
	// Options menu:
	//
	private boolean shareActionEnabled = true;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance methods:
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private String buildNowPlayingText(final AudioItem item) {
		// Builds "title (album, artist, year)" with only the parts present, then a space and the
		// uri when the item has a shareable url. Example: title Song, album A, no artist, year
		// 2001 gives "Song (A, 2001)"; with no title the bare uri is used, and with neither the
		// text is empty.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				// Build the album / artist / year descriptor:
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// The uri goes after the descriptor; the length check is true whenever this branch
				// is reached because a title was required above.
				if (item.hasShareableUrl()) {
					// Append the stream location:
					if (title.length() > 0) {
						title += ' ';
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// The result is always passed through the listening_to string, including when
		// nowPlayingText is empty.
		return getString(R.string.listening_to, nowPlayingText);
	}

	private void checkStoragePermissionThenSet(final int requestCode, final int itemIndex) {
		// The pending values are stored before any dialog because the dialog listener and
		// onRequestPermissionsResult read these fields, not the parameters.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android wants a rationale, a confirm dialog asks first; OK requests the
			// permission with pendingRequestCode, and cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio543184.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// Without a rationale the system permission request is made straight away; the
				// result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// With storage permission already granted the sound is set now and the pending request
			// cleared; any other request code only clears it.
			switch (requestCode) {
			case PERMISSION_DANGEROUS_RINGTONE:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_DANGEROUS_NOTIFICATION_SOUND:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_DANGEROUS_ALARM_SOUND:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void loadPlaylistIfStale(long maxAgeMillis) {
		// Asks the playlist manager service to load the saved playlist file; the maxAgeMillis
		// extra is the age passed by the caller, and the result returns as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is shown and one day otherwise.
		Intent intent = new Intent("com.miritix.amakyedede.Audio543184.PlaylistManager.action.LOAD", null, this,
				Audio543184_PlaylistManager.class);
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", "Audio543184_playlist.json");
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Used by TrackInfoCallbackTwo and TrackLoadFallbackTwo: the progress dialog (3) of the lookup
	 * goes. Removing it again is harmless.
	 */
	static void dismissLoadingDialog(Audio543184 activity) {
		activity.removeDialog(3);
	}

	/**
	 * Used by TrackInfoCallbackTwo and TrackLoadFallbackTwo once the fields are filled: null fields
	 * become empty strings, so that onPrepareDialog hides those sections, and the scroll position
	 * starts at the top.
	 */
	static void refreshTrackInfoFields(Audio543184 activity) {
		activity.trackInfoTitle = (activity.trackInfoTitle == null) ? "" : activity.trackInfoTitle;
		activity.trackInfoArtist = (activity.trackInfoArtist == null) ? "" : activity.trackInfoArtist;
		activity.trackInfoAlbum = (activity.trackInfoAlbum == null) ? "" : activity.trackInfoAlbum;
		activity.trackInfoYear = (activity.trackInfoYear == null) ? "" : activity.trackInfoYear;
		activity.trackInfoShoutcast = (activity.trackInfoShoutcast == null) ? "" : activity.trackInfoShoutcast;
		activity.trackInfoDescription = (activity.trackInfoDescription == null) ? "" : activity.trackInfoDescription;
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Used by TrackInfoCallbackTwo and TrackLoadFallbackTwo: the lookup state (the running task and
	 * the pending item) is cleared; the fields are kept.
	 */
	static void clearTrackInfo(Audio543184 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		// The lookup state is cleared on the calling thread, while the dialog work is posted to
		// handler so it runs on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastText = "";
					// status is compared by identity with ShoutcastStatus.empty(); a non-empty
					// stream title is added under the item title after a blank line. Example: item
					// title News and stream title Live gives "News", two line separators, then
					// "Live".
					if (status != null && status != ShoutcastStatus.empty()) {
						String newLine = System.getProperty("line.separator");
						if (status.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + status.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// serverStatus is an int, and any non-zero value counts as online.
						shoutcastText = getString(status.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, status.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, status.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, status.bitrate); 
					} else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections for this dialog.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) runs onPrepareDialog, which copies the fields set above into
					// the dialog view.
					showDialog(2);
					isNotLastFailedStream(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with the active colour; the other cases reset the
	 * drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and then on the service's one, shuffling each at
	 * most once, updates the indicator and stores the mode under PLAYLIST_MODE, which
	 * getShuffleMode reads before anything else.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching back to SEQUENTIAL only changes the mode here; no reordering is done by
			// this method.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If the two playlists are NOT the same, then shuffle explicitly;
				// if they ARE the same, then the playlist has already been shuffled above.
				if (playlist == null || !servicePlaylist.isIdentical(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getShuffleMode already returns the
				// new mode.
				editor.commit();
			}
		}
		// Options menu choices pass null, so they change the mode without a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF and the default case show the plain repeat icon inactive, ONE_TRACK the
			// repeat-one icon active, and ALL_TRACKS the plain icon active.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is told first, then the local playlist, the indicator and the REPEAT_MODE
	 * preference that getRepeatMode reads before the playlist or service.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button argument;
		// back or tapping outside goes to the cancel listener instead.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; exactly
		// one of the two buttons is visible after this call.
		boolean visibility = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visibility) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visibility) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastFailedStreamUri, and false for null.
	 */
	private boolean isNotLastFailedStream(String uri) {
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// Stores the pending request, then offers to open the system write-settings screen for
		// this package; onActivityResult checks canWriteSettings when it returns and goes on to
		// the storage permission step.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.miritix.amakyedede"));
					// The result comes back to onActivityResult under
					// REQUEST_PERMISSION_SET_RINGTONE; negative or cancel clears the pending
					// request.
					Audio543184.this.startActivityForResult(intent, REQUEST_PERMISSION_SET_RINGTONE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track:
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logDebugInfo();
				// From the broadcast receiver the playlist field already holds newPlaylist, so
				// this compares the service's playlist with the one being handed over.
				if (!servicePlaylist.isSameAs(playlist)) {
					// A service playing a different playlist is left alone and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Make sure the new playlist has the correct current track:
					int currentIndex = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or no longer points at its current item, the
					// current item is found in the new playlist by item and then by uri. Example:
					// the service's track is at index 4 in the new list, so 4 becomes the new
					// current index.
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// In case we switched to live stream, look for audio file URL:
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid in the new playlist leaves its current index as
					// it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's player state, so list rows show the
				// right playing status.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service has no playlist; the new one is handed over and
			// startDelay set to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startDelay = 0;
		}
	}

	private void showToast(final String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Before Android M no special permission is needed, so true is returned; from M on the
	 * system's write-settings grant decides.
	 */
	private boolean canWriteSettings() {
		boolean success = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			success = Settings.System.canWrite(this);
		}
		return success;
	}

	/**
	 * textColor -1 means no colour. The active colour then comes from the toolbar theme, or
	 * keeps its earlier value if the theme has none. As an ARGB int, -1 is also opaque white, so
	 * that colour cannot be passed. The inactive colour is the theme's secondary colour, falling
	 * back to the active one.
	 */
	private void applyThemeColors(int textColor) {
		// Remember the theme color:
		if (textColor == -1) {
			// Invalid color, so use the theme instead:
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledTheme(this, toolbarThemeId));
				textColor = activeColor;
			}
		} else {
			activeColor = textColor;
		}
		// The inactive colour starts as the active one and is replaced by the theme's secondary
		// text colour when a toolbar theme exists.
		inactiveColor = activeColor;

		// Derive the inactive color from the toolbar theme:
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledTheme(Audio543184.this, toolbarThemeId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTrackTitle = (TextView) findViewById(R.id.track_title);
		if (currentTrackTitle != null) {
			currentTrackTitle.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Both indicators start with the inactive colour; updateShuffleIndicator and
			// updateRepeatIndicator switch them to the active colour for the modes that are on.
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * itemIndex is the playlist index and ringtoneType the RingtoneManager type. Live sources
	 * cannot be set, and TYPE_RINGTONE also needs telephony. getRingtoneTypeName throws for any type other than the
	 * three RingtoneManager ones, including on the live and no-storage paths.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					// If this is a live stream, show an error telling user that it can't be set as a ringtone:
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					} else {
						// hasTelephony also counts a missing TelephonyManager as telephony, so
						// only a device that reports no phone type is refused a ringtone.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Start the service that will set the ringtone.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The ringtone service gets the item, its playlist folder and the
							// sound type; its result comes back as the SetRingtoneService
							// broadcasts handled by SetRingtoneReceiver.
							intent.putExtra("com.miritix.amakyedede.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.miritix.amakyedede.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.miritix.amakyedede.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// The toast names the sound type, so getRingtoneTypeName runs here too.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTimeText(String text) {
		// The time views are looked up once and kept; onStop clears trackTitleView and seekBar but
		// not these.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The index is set on the local playlist first, then the item is read from the adapter at that
	 * same index. With no adapter item or no service nothing is played. The service gets the whole
	 * playlist with setPlayWhenReady(false) before the play intent names the track.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// recyclerView is set in onCreate, so only the adapter can be missing here.
		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = audioListAdapter != null ? audioListAdapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startDelay = 0;
				audioService.setPlayWhenReady(false);
				// Load this track:
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track index travels in the play intent; the service was already given the
				// playlist above, so the index refers to it.
				intent.putExtra("com.miritix.amakyedede.extra.TRACK_INDEX", index);
				startService(intent);
				// Drop the cached title view so that the title is looked up again when it changes.
				trackTitleView = null;
				// When the service is not bound yet the same play intent is used to bind, and
				// updateSeekBar runs later from onServiceConnected.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;
		// Maps the three RingtoneManager types to their display names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameId);
	}

	private void setTrackTitleText(String title) {
		// statusText is updated even when no title view exists yet, so later no-track checks and
		// onSaveInstanceState see the newest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.amakyedede.Audio543184.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio543184_PlaylistManager.class);
		// Make sure that the playlist is using the shuffle mode and repeat mode:
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio543184/playlist_1";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Playlist wantedPlaylist = expander.build();
		// The wanted playlist is placed in the manager's static slot before the service starts, so
		// the expansion starts from these modes; the result comes back as PLAYLIST_EXPANDED or an
		// ERROR broadcast.
		Audio543184_PlaylistManager.setCurrentPlaylist(wantedPlaylist);
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543184_track_files);
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543184_track_titles);
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543184_track_descriptions);
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543184_track_types);
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", "Audio543184_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does
		// not call savePlaylist.
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Runs CacheSyncTask once both the playlist and the cache service are there. A run still going
	 * is cancelled first.
	 */
	private void startCacheSync() {
		if (playlist != null && audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// activity must be set before execute because doInBackground reads it on the
			// background thread.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private void refreshPlaylistView() {
		// Called from onCreate and from the playlist broadcasts; without a list view nothing is
		// refreshed.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards given the new playlist, so the RecyclerView
		// keeps the same adapter.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543184);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolling back to the saved position and starting a cache sync happen on every refresh,
		// before any pending playback.
		restoreListIndex();
		startCacheSync();

		// Pending playback is handled only when both a playlist and the service are there;
		// otherwise it waits for onServiceConnected.
		boolean samePlaylist = false;
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
				// && binds tighter than ||, so this reads isActive() || (isPaused() &&
				// !samePlaylist). An active service always switches track. A paused one switches
				// only when it holds a different playlist.
				if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is cleared even when the service state did not allow playing it,
				// so it is tried only once here.
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
				if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending the method returns here and startPlaybackPending stays
				// false.
				return;
			}
			// Clears the pending start for both branches above, whether or not playTrackAt ran.
			startPlaybackPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes are stored in this named preferences file, apart from the
		// getPreferences file that holds the list position.
		return getSharedPreferences("com.miritix.amakyedede.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns null only when getPrefs returns null, because it falls back
		// to OFF's name; so a saved or default mode wins and the playlist and service are
		// consulted only without preferences. Example: nothing saved gives OFF.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: saved mode, default SEQUENTIAL when nothing is saved, then
		// playlist and service only when there are no preferences.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return mode;
	}

	private void restoreListIndex() {
		// Reads listIndex written by saveListState from this activity's own preferences,
		// defaulting to the top row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION (no row fully visible) is stored as 0. playerState and currentTrack are
	 * written only when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when the service is not bound, when there is no playlist, or when the service holds a
	 * different playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null manager counts as having telephony; only PHONE_TYPE_NONE counts as a device
		// without a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Make sure we have an SD Card to use:
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showRefreshProgress() {
		// When the refresh item exists its action view is expanded now; otherwise the request is
		// remembered and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag stops a later onCreateOptionsMenu from showing progress that was
		// already finished.
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is active only when the service is bound and holds this playlist; otherwise
			// every control is reset to the idle state in the else branch.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled from the service only when there is no title view yet,
					// no status text, or the no-track text, so an error or other message shown
					// already is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					String currentTime = "0:00";
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 shows 0:00, with the bar set to 0.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					String totalTime = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which reposts itself each second while
						// the service plays.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call; only user drags seek, and the service
				// seeks only when it holds this playlist, while the time label follows the drag in
				// any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No audioService. Reset the progress bar.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				// recyclerView is not checked here; it is set in onCreate before the first call.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// The playlist to save goes through the manager's static slot and the file name through
		// the intent; the manager answers with PLAYLIST_SAVED.
		Intent intent = new Intent("com.miritix.amakyedede.Audio543184.PlaylistManager.action.SAVE", null, this,
				Audio543184_PlaylistManager.class);
		intent.putExtra("com.miritix.amakyedede.PlaylistManager.extra.FILENAME", "Audio543184_playlist.json");
		Audio543184_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		// Stops the timer only when the time view is known and leaves the label visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClicked(int index) {
		// Negative indexes are ignored; any other row plays through playTrackAt, which also
		// handles binding.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The menu group id encodes the action and the item id the row index;
				// onContextItemSelected reads both back. The track info entry is added only for an
				// existing item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// The ringtone entry is offered only when ringtones are enabled and the device
				// reports telephony.
				if (hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio543184_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, using the material style name.
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the write-settings screen: if the grant is now there, the stored request
		// continues to the storage permission step; otherwise it is dropped.
		case REQUEST_PERMISSION_SET_RINGTONE:
			if (canWriteSettings()) {
				// Both pending values must still be set, since a negative or cancelled dialog has
				// already cleared them.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					checkStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service and sends the play action with the
			// playlist's current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startDelay = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio543184.this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.miritix.amakyedede.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio543184.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio543184.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist the service moves tracks; otherwise only
				// the local current index moves and the rows are redrawn, with nothing played.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio543184.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio543184.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Simply toggle the current state:
				Playlist.ShuffleMode mode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which is now on.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = true;
		int index = item.getItemId();
		// The item id carries the row index from onCreateTrackContextMenu; -1 and unknown groups
		// go to the superclass.
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Groups 1 to 3 need the write-settings grant first and then storage
					// permission; each step stores the request so it can continue after the system
					// screens return.
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_DANGEROUS_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_DANGEROUS_RINGTONE, index);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_DANGEROUS_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_DANGEROUS_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_DANGEROUS_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_DANGEROUS_ALARM_SOUND, index);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Shares the same text buildNowPlayingText builds, falling back to the
							// app name in the listening_to string when that text is empty.
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppResources.getAppName(this, themeStyle));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Group 11 downloads a cacheable, non-live track and plays it when done: a play intent
			// with index, playlist id, manager prefix, title and a pending reload of the playlist
			// is wrapped in a PendingIntent handed to the cache service.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && (!audioItem.trackType.isLiveStream())) {
						// Each PendingIntent gets its own request code from UniqueIds so a new one
						// does not replace an earlier one that matches the same intent.
						int autoPlayRequestCode = UniqueIds.next();
						Playlist audioPlaylist = playlist;
						String audioTitle = audioItem.title;
						Intent playIntent = new Intent("com.miritix.amakyedede.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.miritix.amakyedede.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							playIntent.putExtra("com.miritix.amakyedede.extra.PLAYLIST_ID", audioPlaylist.playlistId);
						}
						playIntent.putExtra("com.miritix.amakyedede.extra.PLAYLIST_MANAGER_PREFIX",
								Audio543184_PlaylistManager.getPackagePrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							playIntent.putExtra("com.miritix.amakyedede.extra.TITLE", audioTitle);
						}
						Intent loadIntent = Audio543184_PlaylistManager.createLoadIntent(this, "Audio543184_playlist.json");
						playIntent.putExtra("com.miritix.amakyedede.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
						PendingIntent onDownloadComplete = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
						if (onDownloadComplete != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, onDownloadComplete);
							} else {
								// Without a bound cache service the same download and autoplay
								// request is sent as a DOWNLOAD intent to AudioCacheService.
								Intent intent = new Intent("com.miritix.amakyedede.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.miritix.amakyedede.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.miritix.amakyedede.extra.AUTOPLAY", true);
								intent.putExtra("com.miritix.amakyedede.extra.AUTOPLAY_INTENT", onDownloadComplete);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Group 12 queues a download without autoplay, either through the bound service or by
			// a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && (!audioItem.trackType.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.miritix.amakyedede.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.amakyedede.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.miritix.amakyedede.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Group 13 cancels a download only through a bound cache service; without one
				// nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the chosen row.
			case 14:
			case 15: {
				playTrackAt(index);
				getEventKey();
				getActivityTitleForAnalytics();
			}
				break;

			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Groups 16 and 17 pause or stop only when the row is the service's current
					// track on this playlist; first the service is told not to play when ready.
					if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startDelay = 0;
						audioService.setPlayWhenReady(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Audio543184.this, audioService.getClass());
						startService(intent);

					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startDelay = 0;
						audioService.setPlayWhenReady(false);

						Intent intent = new Intent(audioService.getStopAction(), null, Audio543184.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Group 18 restarts the track: the current one is also sought to 0, while any
					// other row only has its saved cache progress reset.
					if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
						// Reset the current track:
						audioService.startDelay = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						needsUpdate = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							needsUpdate = true;
						}
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Group 19 deletes the cached file, directly through a bound service or by
						// a DELETE intent when none is bound.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.miritix.amakyedede.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.amakyedede.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							// Delete the file directly.
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				success = super.onContextItemSelected(item);
				break;
			}
		} else {
			success = super.onContextItemSelected(item);
		}
		return success;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first because the receivers registered in onStart use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio543184_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			// Inflates the music controls so the buttons looked up below exist.
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				// Should never happen, but, just in case, make it truly invisible.
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list view is required: later code uses recyclerView without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeStyle == -1) {
			themeStyle = AppResources.getThemeStyle(this);
		}

		// restoringTrackInfo is also set when a track info fetch was in progress, so the
		// stale-playlist check below treats both cases as showing.
		boolean restoringTrackInfo = false;
		// Restores track info fields and flags saved by onSaveInstanceState; the keys here must
		// match the ones written there.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A launch intent may name a track to play once the list and service are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// While the playlist manager is loading or expanding, the result arrives through the broadcasts instead:
		if (!Audio543184_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded asynchronously through the manager; the refresh
			// action is enabled for it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543184_track_types, R.array.Audio543184_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload a playlist older than a day, or always while track info is being shown:
				loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A non-expandable playlist is built at once from the resource arrays with the
				// saved modes and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio543184/playlist_1";
				expander = expander.loadResources(this, R.array.Audio543184_track_files, R.array.Audio543184_track_titles, R.array.Audio543184_track_descriptions, R.array.Audio543184_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// Make sure that the playlist is using the current shuffle mode:
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy the flags are worked out here; on
			// recreation the saved values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio543184_track_types, R.array.Audio543184_track_files);
				playlistExpandable = needRefreshAction;
			}
			// A running expansion shows progress, which PLAYLIST_EXPANDED or an ERROR broadcast
			// hides again.
			if (Audio543184_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Make the volume keys control the music stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner ad:
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Remember the display rotation:
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read from the default display only when one is returned.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar colour yet, so the controls take the theme's colours until
		// onToolbarSwatchReady passes a real one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		// Dialog 2 shows track info and dialog 3 is the indeterminate lookup progress;
		// removeDialog(3) after each lookup makes the next showDialog(3) create it again.
		switch (id) {
		case 2:

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					// Closing the info dialog clears showingTrackInfo, so a recreated activity
					// does not reopen it.
					Audio543184.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio543184.this.showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running lookup and clears its
					// state; without a running task the dialog is left to close on its own.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon, or removed when sharing is off.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Drop this reference in case the service is a zombie:
		audioService = null;

		// Always do this last:
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
		// Repeat choices need a playlist; without one success stays false and the superclass gets
		// the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;

		// The shuffle items leave success false, so after the mode change the item is also passed
		// to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;

		case R.id.stop: {
			// Stop sends the stop action only with a bound service, but the item counts as handled
			// either way.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio543184.this, audioService.getClass());
				startService(intent);
			}
			success = true;
		}
			break;

		case R.id.refresh: {
			// The list position is saved before expanding, so the refreshed list can scroll back
			// to it.
			saveListState();
			expandPlaylist();
			success = true;
			getEventKey();
			getActivityTitleForAnalytics();
		}
			break;

		case R.id.share:
			String shareText = "";
			// A prepared service supplies the now-playing text plus a shareable uri; otherwise the
			// playlist's current item is described; with neither, the app name is used.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					// Append the stream location:
					if (shareText.length() > 0) {
						shareText += ' ';
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Build the text:
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppResources.getAppName(Audio543184.this, themeStyle));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			success = true;
			break;
		}

		// If we didn't handle this, then pass it to the super:
		if (!success) {
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row and the playlist state are saved each time the activity
		// pauses.
		saveListState();
		configurationRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, after the dialog was created once; each info section is shown
		// only when its text is not empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				// Title:
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String stringValue;
					// An empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						stringValue = trackInfoTitle;
					} else {
						stringValue = getString(R.string.track_has_no_title);
					}
					textView.setText(stringValue);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// It takes a while for the text to get laid out and scrollbar size to be calculated,
							// so do the scrolling in a little while:
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for trackInfoItem: live streams fetch stream metadata,
			// assets and other files read their tags, and each path reports back through a
			// callback.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
                    // Live metadata is fetched only when the uri differs from lastFailedStreamUri.
                    // Otherwise the info dialog opens with an empty status.
                    if (isNotLastFailedStream(item.uri)) {
                        trackInfoItem = item;
                        
                        PlayerListenerAdapterTwo callback = 
								new PlayerListenerAdapterTwo(this, item); 
                        
                        // Potentially an expensive network call,
                        // so make it asynchronous and update the dialog when the data is available:
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						// The task is stored before execute so a cancelled progress dialog or
						// onDestroy can cancel it.
						trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
				} else {
					trackInfoItem = item;
					TrackInfoCallbackTwo callback = 
							new TrackInfoCallbackTwo(this, item);
					
					// Potentially an expensive file load from disk or network,
					// so make it asynchronous and update the dialog when the data is available:
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							// Assets under a folder are opened as folder/uri. openFd throws
							// IOException when the asset cannot be opened, and the fallback is
							// posted instead.
							// The playlist may still be loading when a restored screen asks again.
							String folder = playlist != null ? playlist.folder : null;
							AssetFileDescriptor assetFile = getAssets().openFd(item.assetPath(folder));
							assetTask.execute(new AssetFileDescriptor[] { assetFile });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackLoadFallbackTwo(this, item));
							}
						}

					} else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						// Non-asset items are read by uri in a FileMetadataTask with the same
						// callback.
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, an error handler is posted to the main thread instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorHandlerTwo(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked submenu items follow getShuffleMode and getRepeatMode, so saved
				// preferences decide them.
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The result carries only the request code, so the item comes from pendingItemIndex; a
		// denied or empty result sets nothing.
		switch (requestCode) {
		case PERMISSION_DANGEROUS_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_DANGEROUS_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_DANGEROUS_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every request code, including ones passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here: an EXPANDED status expands again and a
		// SAVED one reloads when older than a day.
		if (playlistExpandable) {
			AdManager.resetLoadState();
			PlaylistStatus status = Audio543184_PlaylistManager.readStatus(this);
			// EXPANDED expands again from the resources. SAVED reloads when older than one day.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so the flag can be checked until the next onPause clears
		// it.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup under way is saved as its item, so onCreate can treat it like showing info.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the dialog view only while info is shown;
		// otherwise the last known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The player service is bound with a START intent, unless a bind is already bound or under
		// way.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.miritix.amakyedede.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.miritix.amakyedede.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service backs the list's download, cancel, clear progress and delete actions.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set to null in onStop, so the null checks
		// prevent a double registration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.amakyedede.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.miritix.amakyedede.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.miritix.amakyedede.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.miritix.amakyedede.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.miritix.amakyedede.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.amakyedede.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.miritix.amakyedede.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.miritix.amakyedede.Audio543184.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date right away; if the service is not bound yet they show the
		// idle state until onServiceConnected calls this again.
		updateSeekBar();

	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio543184_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled so it stops before the cache service is unbound below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in flight is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service reference is dropped with the unbind, so CacheSyncTask and the menu
		// actions fall back to intents or do nothing.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 leaves the controls' background unchanged. The text colour goes to applyThemeColors,
		// where -1 falls back to the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Sets the activity's layout to audio_main.
		setContentView(R.layout.audio_main);
	}
}
