/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback and downloads. It binds
 * to AudioService for playback and to AudioCacheService for downloads, and it asks
 * Podcast20021_PlaylistManager to load, expand and save the playlist. Results come back as local
 * broadcasts to four receivers, which onStart registers and onStop unregisters. The `playlist`
 * field is the shared hub: the activity hands the same object to the audio service through
 * setPlaylist and to the manager through the static setLoadedPlaylist. The service and manager
 * then work on it. Context-menu entries carry the row position as their item id and the action as
 * their group id, and onContextItemSelected decodes both. Ringtone requests keep their track and
 * type in two pending fields while permission dialogs and the settings screen are on screen.
 */
package com.mivorio.dev430593.app476307;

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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The two adapter listener interfaces let PlaylistAdapter rows send taps to onItemClick and
 * context-menu creation to onCreateItemContextMenu.
 */
public class Podcast20021 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * One helper shared by every instance; it is read only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Gates the download entries of the row context menu; because it is static, all instances of
     * the activity share one value.
     */
    private static boolean downloadEnabled;
	/**
	 * -1 means the theme colour index has not been read yet; onCreate fills it, and the share text
	 * uses it to pick the app name.
	 */
	int accentIndex = -1;
	/**
	 * True when the track resources can be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and onRestart reloads it, and it survives recreation through the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next point where both the playlist and the service are available (updateList
	 * or audioConnection) starts track 0 and clears the flag.
	 */
	private boolean autoStartPending;
	/**
	 * The pending ringtone type, one of the REQUEST_SET_* codes, kept while a permission dialog or
	 * the write-settings screen is open; -1 means nothing is pending. The same value is passed as
	 * the permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist row index that goes with pendingPermissionType; the two are set and cleared
	 * together.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item; it is null when the menu has not been built yet or when refreshNeeded
	 * removed the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that showRefreshAction was called before refreshItem existed, so onCreateOptionsMenu
	 * expands the item once it is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when audioConnection connects; the methods below check it for null because the bind
	 * completes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * The list shown on screen. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, and by the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * Looked up lazily by id the first time a position update needs it.
	 */
	private TextView currentTimeView;
	/**
	 * Set when cacheConnection connects and cleared in onStop; CacheSyncTask copies it locally
	 * before it reads it.
	 */
	private AudioCacheService cacheService;
	/**
	 * Guards against a second start and bind while the cache connection is still pending; onStop
	 * resets it after unbinding.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	private CacheSource pendingLoad;
	/**
	 * True while the track-info dialog is open; it is saved so a recreated activity reopens the
	 * dialog, and the dialog's OK and cancel callbacks clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings fill the track-info dialog in onPrepareDialog and are saved and
	 * restored so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View infoView;
	/**
	 * Scroll offset of the info dialog's ScrollView; onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog reapplies it.
	 */
	int infoScrollY;
	/**
	 * The item whose info is being fetched; a non-null saved value makes onCreate request a
	 * playlist load with a maximum age of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a stream URI by isNewHtml; a URI equal to it skips the network fetch for
	 * live streams.
	 */
	volatile String lastBadHtml;
	/**
	 * A single Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart registers only when
	 * the field is null, and onStop unregisters it and nulls it, so a receiver is never registered
	 * twice.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The track_title view, looked up lazily by setTitleText; onStop and playTrack clear it so the
	 * next call looks it up again.
	 */
	private TextView trackTitle;
	private int notifyFlagsA = -536870913;
	private int notifyFlagsB = -536870913;
	/**
	 * All broadcasts here go through the process-local LocalBroadcastManager, not the system-wide
	 * broadcast mechanism.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * audioBound is true between a connect callback and onStop's unbind. audioBindRequested keeps
	 * onStart and playTrack from issuing a second bindService while the first is still pending.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * The most recent reconciliation task; onStop cancels it, and each connection or cache-load
	 * event starts a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The four *Enabled flags gate the ringtone, notification, alarm and share actions in the
	 * context menu and in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action as an always-visible icon or
     * removes it.
     */
    private boolean shareShown = false;

    /**
     * Toolbar background colour from onToolbarSwatchReady; white values are not stored.
     */
    private int toolbarColor;
	private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible, using blinkOn to alternate.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
		public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * The last text passed to setTitleText; it is saved and reapplied in onCreate so an error
	 * message survives rotation.
	 */
	private String statusText;
	private int lastRotation = -1;
	/**
	 * Track to start when the activity was launched with an "AutoPlayTrack" extra; -1 means none.
	 * It is consumed once by updateList or audioConnection.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Wraps createPlayIntent in a service PendingIntent. Callers pass a fresh request code because
	 * PendingIntents that differ only in extras would otherwise match and reuse an existing one.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService: the track index, player type 2, the playlist id when
	 * there is one, the manager's action prefix, the title when it is not empty, and a
	 * PendingIntent that starts the manager loading Podcast20021_playlist.json.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent(BUILD_PREFIX + ".audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(BUILD_PREFIX + ".extra.TRACK_INDEX", trackIndex);
		intent.putExtra(BUILD_PREFIX + ".extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra(BUILD_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra(BUILD_PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX", Podcast20021_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra(BUILD_PREFIX + ".extra.TITLE", trackTitle);
		}
		Intent loadPlaylistIntent = Podcast20021_PlaylistManager.createLoadIntent(context, "Podcast20021_playlist.json");
		intent.putExtra(BUILD_PREFIX + ".extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
		return intent;
	}

	/**
	 * Reacts to the audio service's broadcasts: STATE_CHANGED redraws the rows, POSITION_CHANGED
	 * moves the seek bar and time label, and ERROR shows the message in the title view. The other
	 * actions registered in onStart match no branch here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This check runs before the action is dispatched, so state, position and error
			// broadcasts from playback of another playlist are all ignored.
			if (!isPlaybackForThisPlaylist()) {
				return;
			}
			if ((BUILD_PREFIX + ".broadcast.STATE_CHANGED").equals(action)) {
				intent.getStringExtra(BUILD_PREFIX + ".extra.STATE");
				intent.getIntExtra(BUILD_PREFIX + ".extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ((BUILD_PREFIX + ".broadcast.POSITION_CHANGED").equals(action)) {
				// Position updates are shown only while a seek bar reference is held.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(BUILD_PREFIX + ".extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPos));
					}
				}
			} else if ((BUILD_PREFIX + ".broadcast.ERROR").equals(action)) {
				String errorMessage = intent.getStringExtra(BUILD_PREFIX + ".extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// The error text replaces the title and is stored in statusText, so it is
					// restored after recreation.
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!(BUILD_PREFIX + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
				(BUILD_PREFIX + ".SetRingtoneService.ERROR").equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
	 * NOT_LOADED falls back to a full expansion, and an ERROR_EXPANDING status collapses the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed before the playlist field is replaced. It is false without a bound
				// service, and true when the service has no playlist or already plays this one.
				// Example: the service plays another podcast, so this is false and the service
				// keeps its own list.
				boolean isCurrent = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
				// Repeat mode comes from getRepeatMode, which returns OFF; shuffle mode is read
				// from the old playlist so the user's choice carries over to the new object.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast20021_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging before updateList means the adapter is handed a playlist whose
					// current index and state already match the service.
					mergeServiceState(playlist);
					updateList();
					// Only the LOADED branch writes the merged list back; an expansion already
					// saves through the SAVE_AFTER_EXPANDING extra that refreshPlaylist sets.
					savePlaylist();
					if (isCurrent && audioService != null) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ((BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No usable saved playlist was loaded, so the list is rebuilt from the resource
				// arrays through the manager.
				refreshPlaylist();
			} else if ((BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean isCurrent = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast20021_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServiceState(playlist);
					updateList();
					if (isCurrent && audioService != null) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is collapsed even when getLoadedPlaylist returned null, so a failed
				// handoff does not leave the refresh action spinning.
				hideRefreshAction();
			} else if ((BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if ((BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.ERROR").equals(action)) {
				String statusString = intent.getStringExtra(BUILD_PREFIX + ".PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the extra holds a
					// name that is not a constant of the enum.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	// Carries the service's current track and playback state over to a freshly loaded playlist.
	private void mergeServiceState(Playlist newPlaylist) {
		// Does nothing without a bound service or without a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// The receivers have already stored newPlaylist in the playlist field, so this
				// compares the service's list with the new one. When they are not equal, the
				// current-track position is recovered before it is copied.
				if (!audioPlaylist.isEqualTo(playlist)) {
					// The service is playing a different playlist: return without calling
					// setPlaylist, so the service keeps what it is playing.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// The service's index is kept only if that slot of the new list holds the same
					// item. Example: the service is at index 3, but an episode was added at the
					// top, so the item moved to 4; areSame fails and indexOf finds 4.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Falls back to matching by URI when object matching finds
								// nothing, for example when the metadata of the same episode
								// changed.
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one beyond the new list's size leaves the new playlist's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the lists are equal, so the row
				// indicators show the live state.
				newPlaylist.state = audioService.getState();
			}
			// The service and the activity now hold the same playlist object, and later index
			// changes on either side are seen by both.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the rows in step with the download cache: status changes and cache-file loads redraw
	 * the list, a load also restarts CacheSyncTask, a deletion of one of this playlist's files
	 * shows a toast, and cache errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((BUILD_PREFIX + ".AudioCache.broadcast.STATUS_CHANGE").equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ((BUILD_PREFIX + ".AudioCache.broadcast.DOWNLOADED").equals(action) || (BUILD_PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE").equals(action)) {
				String fromUri = intent.getStringExtra(BUILD_PREFIX + ".extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ((BUILD_PREFIX + ".AudioCache.broadcast.DELETED").equals(action)) {
				String fromUri = intent.getStringExtra(BUILD_PREFIX + ".extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The toast is shown only when the deleted file belongs to a track of this
					// playlist; deletions for other playlists pass silently.
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast20021.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ((BUILD_PREFIX + ".AudioCache.broadcast.LOADED").equals(action)) {
				String filename = intent.getStringExtra(BUILD_PREFIX + ".extra.FILENAME");
				if (filename != null) {
					// Both file names count: cacheConnection and onStart select "audio_cache.dat"
					// and preload CACHE_FILE_NAME, so either load can change what is cached.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast20021_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ((BUILD_PREFIX + ".AudioCache.broadcast.CANCELLED").equals(action)) {
			} else if ((BUILD_PREFIX + ".AudioCache.broadcast.ERROR").equals(action)) {
				String errorMessage = intent.getStringExtra(BUILD_PREFIX + ".extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast20021.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Polls the service position and shows it; it reposts itself every 1000 ms only while the
	 * service is playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(progress));
					}
				} else {
					seekBar.setProgress(progress);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The playlist object cannot travel in the intent, so it is placed in the manager's static
	 * slot before startService, where the manager can pick it up when it handles SAVE.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(BUILD_PREFIX + ".Podcast20021.PlaylistManager.action.SAVE", null, Podcast20021.this, Podcast20021_PlaylistManager.class);
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.FILENAME", "Podcast20021_playlist.json");
		Podcast20021_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reconciles the playlist with the cache records off the main thread. It drops the keep flag
	 * when a kept file is missing, and for downloaded entries it marks existing files as kept and
	 * resets missing ones to NONE. It also resumes queued downloads, stops stale playing or
	 * streaming states, and sets the current track's status from the service. It returns whether
	 * anything changed, so the rows are redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// A local copy, so onStop clearing the field cannot null it between the checks below.
			final AudioCacheService cacheService = Podcast20021.this.cacheService;
			if (playlist != null && cacheService != null) {
				// Both storage checks are read once before the loop, so every item is judged under
				// the same conditions.
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean resumeQueued = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so isSameAs is compared against a placeholder.
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.hasItem(key)) {
								boolean newStatus = false;
								CacheItem cacheItem = cacheService.getItem(key);
								// A kept entry whose file is gone, for example deleted outside the
								// app, loses its keep flag; with no storage available newStatus
								// stays false and the flag is cleared too.
								if (cacheItem.keep) {
									if (storageAvailable && cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filename = cacheService.getFilePath(cacheItem.fileName);
										File file = new File(filename);
										newStatus = file.exists();
									}
									if (!newStatus) {
										cacheService.setKeep(key, false);
										changed = true;
									}
								} else {
									// A downloaded entry that is not kept is marked kept when its
									// file exists, or reset to NONE when it does not; both
									// outcomes count as a change.
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (storageAvailable && cacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filename = cacheService.getFilePath(cacheItem.fileName);
											File file = new File(filename);
											newStatus = file.exists();
										}
										if (newStatus) {
											cacheService.setKeep(key, true);
										} else {
											cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheStatus oldStatus = cacheItem.status;
								// Queued downloads are resumed only when downloads are allowed,
								// and only for remote items that are not live streams.
								if (resumeQueued && oldStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (oldStatus == CacheItem.CacheStatus.PLAYING || oldStatus == CacheItem.CacheStatus.STREAMING) {
									// A playing or streaming status on any row other than the
									// service's current track is stale, so it becomes STOPPED.
									if (!isCurrent || !isCurrentItem) {
										cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the service;
							// a stopped service leaves the cached status unchanged.
							if (isCurrent && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file-existence checks run; the status fixes
					// that need the service's current track are skipped.
					for (int i = 0, n = playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (cacheService.hasItem(key)) {
								boolean newStatus = false;
								CacheItem cacheItem = cacheService.getItem(key);
								if (cacheItem.keep) {
									if (storageAvailable && cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filename = cacheService.getFilePath(cacheItem.fileName);
										File file = new File(filename);
										newStatus = file.exists();
									}
									if (!newStatus) {
										cacheService.setKeep(key, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (storageAvailable && cacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filename = cacheService.getFilePath(cacheItem.fileName);
											File file = new File(filename);
											newStatus = file.exists();
										}
										if (newStatus) {
											cacheService.setKeep(key, true);
										} else {
											cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Results of a cancelled task are dropped, and nothing is redrawn when no record
			// changed or the view is gone.
			if (isCancelled()) {
				return;
			}
			if (!result || recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Each case sets an intent and/or result; the intent is started once after the switch, and
	 * unhandled ids fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first, so updateList can restore it through
			// restoreScrollPosition when the expanded list arrives.
			saveListState();
			refreshPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast20021");
			result = true;
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			result = true;
			break;
		// Opens the episode screen only when the service plays this playlist and a current index
		// is set; otherwise a toast reports that there is no current track.
		case R.id.goto_current_track:
			boolean currentIsValid = false;
			int index = -1;
			if (playlist != null && audioService != null) {
				currentIsValid = playlist.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
			}
			if (!currentIsValid || index == -1) {
				Toast.makeText(Podcast20021.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			} else {
				intent = new Intent(this, Podcast20021_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", index);
				// The episode screen receives the playlist through the manager's static slot, not
				// through the intent.
				Podcast20021_PlaylistManager.setLoadedPlaylist(playlist);
				result = true;
			}
			break;
		case R.id.share:
			String text = "";
			// Share text, in order of preference: the service's now-playing text plus the track
			// URI; else this playlist's current track through describeTrack; else the app name.
			// The first branch uses the service's track even when it plays another playlist.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentTrack = playlist.getCurrentItem();
				text = describeTrack(currentTrack);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// The stop action string comes from the service, so the intent matches what the
				// service handles.
				startService(new Intent(audioService.getStopAction(), null, Podcast20021.this, audioService.getClass()));
			}
			result = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Repeat changes go through setRepeatMode, which updates the service, the playlist
				// and the stored preference; the null notice means no toast.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_on:
			if (playlist != null) {
				// Shuffle from the menu changes only the playlist object; nothing is pushed to the
				// service or persisted here.
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				result = true;
			}
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		if (result) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (album, artist, date) uri" and wraps it in the listening_to string. Parts that
	 * are missing are left out. Example: title "Ep 1", album "Show", artist "Ann", no date gives
	 * "Ep 1 (Show, Ann) " followed by the URI. Without a title the URI alone is used, and without
	 * either the wrapped description is empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							Date date = DateParser.parse(year);
							// The stored date string is parsed and reformatted as an abbreviated
							// date for the device locale.
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is not empty at this point, so a space always separates it from the
				// URI.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				description = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
					description = title;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Hides "go to current track" unless the service plays this playlist and it has a current
	 * index; supportInvalidateOptionsMenu calls after connection and loading re-run this.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem onOff = menu.findItem(R.id.goto_current_track);
		if (onOff != null) {
			boolean currentIsValid = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null) {
				currentIsValid = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
			}
			onOff.setVisible(currentIsValid && currentTrack != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the share action only when shareShown, and the refresh action only when refreshNeeded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareShown) {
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
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshItem is
			// known; showRefreshAction then clears progressPending.
			if (progressPending) {
                showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The request codes are the REQUEST_SET_* types that setRingtoneWithPermission used, so each
	 * grant continues with the matching ringtone type. The pending fields are cleared afterwards
	 * in every case, the super path included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as delivered for an interrupted request, counts as a denial.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
            if (granted) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
			break;
		case REQUEST_SET_NOTIFICATION:
            if (granted) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
			break;
		case REQUEST_SET_ALARM:
            if (granted) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the system write-settings screen: if writing is now allowed and a request is
	 * pending, the flow continues with the storage-permission step; otherwise the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the list, restores the dialog and refresh state, and then either asks the manager
	 * for the playlist or builds it directly from resources, unless the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean needInfoTask = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20021_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The theme colour is read only once, while the field still holds its -1 default.
		if (accentIndex == -1) {
			accentIndex = AppUtils.getThemeColor(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				// An info fetch that was running before recreation makes the playlist load below
				// ask for a maximum age of 0.
				needInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh launch; after recreation it is -1,
			// so rotating the screen does not restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		// While the manager is loading or expanding, no second request is sent; its broadcast will
		// deliver the playlist.
		if (!Podcast20021_PlaylistManager.isLoadingOrExpanding(Podcast20021.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20021_track_types, R.array.Podcast20021_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours, the maximum age passed for the saved playlist file; it
				// becomes 0 while the info dialog is showing or pending.
				long maxAgeMillisecs = 86400000;
				if (showingTrackInfo || needInfoTask) {
					maxAgeMillisecs = 0;
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast20021/podcast_playlist_26";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Podcast20021_track_files, R.array.Podcast20021_track_titles
						, R.array.Podcast20021_track_descriptions, R.array.Podcast20021_track_types);
				withTracks.source = Playlist.PlaylistSource.MANUAL;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.itemClassName = PLAYLIST_ITEM_CLASS_NAME;
				playlist = withTracks.build();
				updateList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the expandability is computed here; after recreation the
				// restored values are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20021_track_types, R.array.Podcast20021_track_files);
			}
			// Shows the spinner while an expansion started earlier is still running.
			if (Podcast20021_PlaylistManager.isExpanding(Podcast20021.this)) {
                showRefreshAction();
			}
		}
		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Asks the manager to read Podcast20021_playlist.json if it is not older than the given age;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(BUILD_PREFIX + ".Podcast20021.PlaylistManager.action.LOAD", null, Podcast20021.this, Podcast20021_PlaylistManager.class);
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.FILENAME", "Podcast20021_playlist.json");
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the first fully visible row (0 when none is visible), plus the playlist state and
	 * current index, in this activity's private preferences; commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or to 0 if nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist and cache source later,
	 * then restores the scroll position and handles any pending auto-play.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast20021);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// A track from the launch intent takes precedence over autoStartPending. Either one
			// plays only when the service is stopped, or paused on another playlist. Example:
			// paused on this same playlist gives isCurrent true, so nothing starts and the paused
			// position is kept.
			if (autoPlayTrack >= 0) {
				boolean autoPlay = false;
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					autoPlay = true;
				} else if (audioService.isPaused()) {
					if (!isCurrent) {
						autoPlay = true;
					}
				}
				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				// The launch track is consumed whether or not it played, so it fires at most once.
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				boolean autoPlay = false;
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					autoPlay = true;
				} else if (audioService.isPaused()) {
					if (!isCurrent) {
						autoPlay = true;
					}
				}
				if (autoPlay) {
					playTrack(0);
				}
			}
			// The flags are reset only when both the playlist and the service exist; otherwise
			// they stay set for audioConnection to act on.
			autoStartPending = false;
		}
	}

	/**
	 * Moves the playlist cursor, pushes the playlist to the service and starts it with a PLAY
	 * intent carrying the index and any saved position; it binds if not yet bound. The track is
	 * read from the adapter, so the adapter must already be set.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(trackIndex);
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
                audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast20021.this, audioService.getClass());
                intent.putExtra(BUILD_PREFIX + ".extra.TRACK_INDEX", trackIndex);
				if (cacheService != null) {
					int seekTo = cacheService.getProgress(track.uri);
					// A negative progress from the cache means no saved position, so no SEEK_TO
					// extra is added.
					if (seekTo >= 0) {
						intent.putExtra(BUILD_PREFIX + ".extra.SEEK_TO", seekTo);
					}
				}
				startService(intent);
				trackTitle = null;
				if (!audioBound) {
					audioBindRequested = true;
					// The play intent also serves as the bind intent; audioBindRequested stops
					// onStart from issuing another bind before the connection arrives.
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Records the request, then asks for storage write permission: with a rationale dialog first
	 * when the system suggests one, directly otherwise. The type doubles as the request code, so
	 * onRequestPermissionsResult knows which ringtone kind to set. With permission already held it
	 * sets the ringtone at once and clears the pending request.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type set above is used as the request code; the dialog's
							// negative and dismiss paths clear the pending fields instead.
							ActivityCompat.requestPermissions(Podcast20021.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
			case REQUEST_SET_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why the settings permission is needed; OK opens the system write-settings screen
	 * for this package, and the flow resumes in onActivityResult with the pending fields kept.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks in turn that external storage is mounted, the index is valid, the track is not a live
	 * stream, and, for ringtones, that the device has telephony. It then hands the item, playlist
	 * folder and type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						if (track.type.isLiveStream()) {
							Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
									Toast.LENGTH_LONG).show();
						} else {
							if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
							} else {
								Intent intent = new Intent(this, SetRingtoneService.class);
								intent.putExtra(BUILD_PREFIX + ".SetRingtoneService.AUDIO_ITEM", track);
								intent.putExtra(BUILD_PREFIX + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
								intent.putExtra(BUILD_PREFIX + ".SetRingtoneService.RINGTONE_TYPE", type);
								startService(intent);
							}
						}
					}
				}
				// Reached with a null track when the index is out of range or the slot is empty;
				// this error toast is shown alongside the other checks.
				if (track == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
	 * it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Throws for anything but the three RingtoneManager types; every caller here passes one of
	 * those.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Handles the player buttons: play, pause and stop go to the service; prev and next move the
	 * service or only the local cursor; shuffle and repeat cycle their modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast20021.this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(BUILD_PREFIX + ".extra.TRACK_INDEX", trackIndex);
					intent.putExtra(BUILD_PREFIX + ".extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20021");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Podcast20021.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast20021.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track; otherwise only the
				// local cursor moves and the rows are redrawn, without starting playback.
				if (isPlaybackForThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Podcast20021.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackForThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Podcast20021.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; the toast is
				// shown even when there is no playlist to store the mode in.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
			} else if (id == R.id.indicator_repeat) {
				// The mode cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast describing each
				// new mode.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return BUILD_NAME;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20021_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBg, int primary) {
		// A white swatch is ignored, so toolbarColor keeps its previous value.
		if (toolbarBg != Color.WHITE) {
			toolbarColor = toolbarBg;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
        return true;
	}

    /**
     * On connection the activity adopts the service's playlist if it is the same one, so indexes
     * and state match live playback. It gives the service its own playlist when the service's is
     * null or empty, and leaves both alone when the service plays a different non-empty list. It
     * then reconciles the cache and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
                        audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
                    audioService.setActive(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Unlike updateList, this path plays the pending track without checking whether
				// the service is busy; autoPlayTrack takes precedence over autoStartPending.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * On connection it selects and preloads the cache files, marks the service active when it
	 * plays this playlist, attaches the cache to the adapter and starts a reconciliation. On
	 * disconnection it detaches the cache so rows stop reading from the lost service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile(CACHE_FILE_NAME);
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent) {
                        audioService.setActive(true);
					}
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoad = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Task callbacks can arrive off the main thread, so the dialog work is posted to the handler,
	 * which was created with the activity on the main thread. The title gets the stream's song
	 * title after a blank line when there is one, plus a block of listener and bitrate statistics.
	 * Artist, album and year are blanked, and the scroll offset is reset.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcastStats = "";
					if (info != null && info != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 means offline, any other value online.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastStats = status
							+ newLine
							+ currentListeners
							+ newLine
							+ peakListeners
							+ newLine
							+ maxListeners
							+ newLine
							+ bitRate;
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStats;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The scroll offset is read from the live dialog view only while the info dialog is showing;
	 * otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scroller = infoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				infoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; null returns false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Builds the two managed dialogs. The progress dialog's cancel stops the running fetch. The
	 * info dialog keeps its inflated view in infoView for onPrepareDialog and onSaveInstanceState,
	 * and both of its close paths clear showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case GET_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling has an effect only while a fetch is running; the dialog is
					// removed so the next showDialog builds a fresh one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		case TRACK_INFO_DIALOG:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
			.setView(infoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For the progress dialog it starts the fetch that fits the pending track: StreamInfoTask for
	 * live streams, AssetInfoTask for bundled files, RemoteInfoTask otherwise. For the info dialog
	 * it fills each section from the trackInfo* fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case GET_TRACK_INFO_DIALOG:
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A stream URI equal to lastBadHtml is not fetched again; the dialog opens
					// straight away with empty stream info.
					if (isNewHtml(track.uri)) {
						pendingTrack = track;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final StreamInfo info) {
								showTrackInfo(track, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(track.uri);
					} else {
						showTrackInfo(track, StreamInfo.empty());
					}
				} else {
					pendingTrack = track;
					final TrackInfoTask.Listener listener
					= new TrackInfoTask.Listener() {
						// For files the task's result is ignored; the dialog shows only the item's
						// own title and description.
						@Override
						public void onTrackInfo(StreamInfo info) {
							removeDialog(GET_TRACK_INFO_DIALOG);
							pendingTrack = null;
							infoTask = null;
							if (track != null) {
								showTrackInfo(track, StreamInfo.empty());
							}
						}
					};
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String fileName = track.uri;
                            // Asset paths are prefixed with the playlist folder, or "Podcast20021"
                            // without a playlist. Example: folder "Podcast20021" and URI "ep1.mp3"
                            // open "Podcast20021/ep1.mp3"; an empty folder leaves the URI as it
                            // is.
                            String folder = playlist != null ? playlist.folder : "Podcast20021";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(track.uri);
					}
				}
			} else {
				if (handler != null) {
					// Without a pending track the progress dialog is removed through a post, so
					// the removal runs after the current dialog call returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
		case TRACK_INFO_DIALOG:
			// Each section's heading, divider and text are shown when its value is not empty and
			// set to GONE otherwise, so empty fields leave no blank rows.
			if (showingTrackInfo) {
				if (infoView != null) {
					TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title is replaced by the track_has_no_title string.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
						titleText.setText(title);
					}
					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling earlier would be clamped to the old content
								// height.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, infoScrollY);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four
	 * receivers. Each step is skipped when its flag or field shows it is already done.
	 */
	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent(BUILD_PREFIX + ".audio.action.START", null, Podcast20021.this, AudioService.class);
			intent.putExtra(BUILD_PREFIX + ".extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// the intent uses the application context.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent(BUILD_PREFIX + ".AudioCache.action.START", null
					, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile(CACHE_FILE_NAME);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(BUILD_PREFIX + ".AudioCache.broadcast.DOWNLOADED");
			filter.addAction(BUILD_PREFIX + ".AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction(BUILD_PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction(BUILD_PREFIX + ".AudioCache.broadcast.DELETED");
			filter.addAction(BUILD_PREFIX + ".AudioCache.broadcast.LOADED");
			filter.addAction(BUILD_PREFIX + ".AudioCache.broadcast.CANCELLED");
			filter.addAction(BUILD_PREFIX + ".AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BUILD_PREFIX + ".broadcast.STATE_CHANGED");
			filter.addAction(BUILD_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(BUILD_PREFIX + ".broadcast.POSITION_CHANGED");
			filter.addAction(BUILD_PREFIX + ".broadcast.TRACK_CHANGED");
			filter.addAction(BUILD_PREFIX + ".broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BUILD_PREFIX + ".SetRingtoneService.RINGTONE_SET");
			filter.addAction(BUILD_PREFIX + ".SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(BUILD_PREFIX + ".Podcast20021.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task, unbinds both services and unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast20021_PlaylistManager.isSavingOrExpanding(Podcast20021.this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
        // The save request runs while cacheService still holds the live instance; the field is
        // cleared a few lines below.
        AudioCacheService.requestCacheSave(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitle = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onResume() {
        super.onResume();
	}

	/**
	 * The scroll position and current track are saved whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configRetained = false;
	}

	/**
	 * A running info fetch is cancelled so its callback does not post to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the text for save and restore and shows it in the track_title view, which is looked
	 * up lazily.
	 */
	private void setTitleText(String status) {
		statusText = status;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
            trackTitle.setText(status);
        }
	}

	/**
	 * When returning from the stopped state with an expandable playlist, the manager's status
	 * decides: EXPANDED re-expands, SAVED reloads with the one-day maximum age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdLoader.reset();
			PlaylistStatus status = Podcast20021_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Hands the manager an empty playlist carrying the name, source and modes through the static
	 * slot, then asks it to fill that list from the four resource arrays and save it to
	 * Podcast20021_playlist.json. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(BUILD_PREFIX + ".Podcast20021.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20021_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast20021/podcast_playlist_26";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = PLAYLIST_ITEM_CLASS_NAME;
		Podcast20021_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20021_track_files);
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20021_track_titles);
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20021_track_descriptions);
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20021_track_types);
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.FILENAME", "Podcast20021_playlist.json");
		intent.putExtra(BUILD_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        showRefreshAction();
	}

	/**
	 * Expands the refresh item into its progress view now, or defers the request through
	 * progressPending until onCreateOptionsMenu finds the item.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears a deferred request, so a later menu build does not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		progressPending = false;
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under "REPEAT_MODE" in a
	 * separate named preferences file, and shows the optional notice through the shared toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
		if (audioService != null) {
            audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (notice != null && notice.length() > 0) {
            if (notice != null && notice.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(notice);
                    toast.show();
                }
            }
        }
	}

	/**
	 * Returns OFF unconditionally, so loaded and expanded playlists start with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True only when the service is bound, a playlist is shown, and the service is playing that
	 * same playlist.
	 */
	private boolean isPlaybackForThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist audioPlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(audioPlaylist);
	}

	/**
	 * One click listener serves both buttons and tells them apart through the `which` argument;
	 * cancelListener covers dismissing the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Reloads the banner into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(Podcast20021.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Otherwise the
	 * episode screen opens after an interstitial ad, with the playlist handed over through the
	 * static slot.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast20021_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast20021_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(Podcast20021.this, new ActivityLauncher(Podcast20021.this, intent));
	}

	/**
	 * Builds the row menu with the row position as each item's id and the action as its group id.
	 * Remote tracks that are not cached get download, stream, pause, stop and rewind entries
	 * according to their cache status. Local or cached tracks get play, pause, stop, rewind and
	 * delete entries according to the playlist state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				// This branch covers remote tracks with no local copy; everything else goes to the
				// local or cached branch below.
				if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isAvailable(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
						// A download is offered only when the track is not already queued,
						// downloading, downloaded or playing; "download and play" is also hidden
						// while streaming.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(GROUP_VIEW_AND_DOWNLOAD
										, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD
									, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					String itemUri = item.uri;
					boolean downloading = (cacheService != null && cacheService.getStatus(itemUri) == CacheItem.CacheStatus.DOWNLOADING);
					if (downloading) {
						menu.add(GROUP_CANCEL_DOWNLOAD
								, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean streamable = streamStatus != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (streamable) {
						menu.add(GROUP_STREAM
								, position, Menu.NONE, R.string.audio_context_menu_stream);
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE
								, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// For the current track, stop and rewind follow the live service. For other
					// rows, rewind appears only when the cache holds a saved position above 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP
								, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_RESTART
									, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_RESTART
								, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// Uses the playlist's stored state, which mergeServiceState copies from the
					// service.
					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this row is the current one and already playing.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(GROUP_PLAY
								, position, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE
									, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_STOP
									, position, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_RESTART
									, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_RESTART
								, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache reports a copy of this track.
					if (item != null && cacheService.isAvailable(item.uri)) {
						menu.add(GROUP_DELETE
								, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE_TRACK
						, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu. -1 marks an item that
		// was not added there.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		boolean trackPlayEvent = false;
		switch (item.getGroupId()) {
		// Queues a download with a PendingIntent that plays the track once it finishes. The
		// download goes through the bound cache service when there is one, or else through a
		// DOWNLOAD intent with the AUTOPLAY extras.
		case GROUP_VIEW_AND_DOWNLOAD:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent intent = createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
					if (intent != null) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.uri, false, true, intent);
						} else {
							Intent downloadIntent = new Intent(BUILD_PREFIX + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(BUILD_PREFIX + ".extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra(BUILD_PREFIX + ".extra.AUTOPLAY", true);
							downloadIntent.putExtra(BUILD_PREFIX + ".extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
						trackPlayEvent = true;
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// A plain download without auto-play, for remote tracks that are not live streams.
		case GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(trackItem.uri, false);
					} else {
						Intent intent = new Intent(BUILD_PREFIX + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(BUILD_PREFIX + ".extra.FROM_URI", trackItem.uri);
						intent.putExtra(BUILD_PREFIX + ".extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		// For the current track the service seeks to 0 and the saved position is cleared. For any
		// other track only the saved position is set to 0, so playTrack later sends SEEK_TO 0.
		case GROUP_RESTART:
			if (audioService != null && playlist != null) {
				boolean restarted = false;
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isCurrent) {
					audioService.playerType = 2;
                    audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					restarted = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(trackIndex), 0);
					restarted = true;
				}
				if (restarted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case GROUP_DELETE:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteDownload(trackItem.uri);
					} else {
						Intent intent = new Intent(BUILD_PREFIX + ".AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(BUILD_PREFIX + ".extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
				}
			}
			break;
		// Play and stream both go through playTrack, which sends the saved position and binds if
		// needed.
		case GROUP_PLAY:
		case GROUP_STREAM:
			playTrack(trackIndex);
			trackPlayEvent = true;
			break;
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the row is the service's current track of this
				// playlist; otherwise the selection does nothing.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isCurrent) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, Podcast20021.this, audioService.getClass()));
				}
			}
			break;
		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isCurrent) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, Podcast20021.this, audioService.getClass()));
				}
			}
			break;
		// The info fetch is started by onPrepareDialog, which reads pendingTrack when the progress
		// dialog appears.
		case GROUP_INFO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					pendingTrack = trackItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			break;
		case GROUP_SHARE_TRACK:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String text = describeTrack(currentItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case GROUP_RINGTONE:
			// Without write-settings access the flow first visits the system settings screen and
			// resumes in onActivityResult; with it, the flow goes straight to the
			// storage-permission step.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
				}
			}
			break;
		case GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
				}
			}
			break;
		case GROUP_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only the play-type actions, play, stream and download-and-play, send an analytics event.
		if (trackPlayEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast20021");
		}
		return true;
	}

	/**
	 * Returns "podcast_event", built by lowercasing "Podcast".
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Podcast";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	final static String BUILD_NAME = "Podcast";
	/**
	 * Prefix for every intent action and extra key used with the services and receivers; a
	 * mismatch with the services' own strings would make broadcasts and intents go unmatched.
	 */
	final static String BUILD_PREFIX = "com.mivorio.dev430593.app476307";
	final static String PLAYLIST_ITEM_CLASS_NAME = "com.mivorio.dev430593.app476307.Podcast20021_Episode";
	final static String CACHE_FILE_NAME = "Podcast20021_cache.dat";
	/**
	 * Managed-dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	final static int TRACK_INFO_DIALOG = 2;
	final static int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Context-menu group ids select the action in onContextItemSelected; they must stay distinct
	 * from each other and from the groups below, because the item id already carries the row
	 * position.
	 */
	private final static int GROUP_VIEW_AND_DOWNLOAD = 11;
	private final static int GROUP_DOWNLOAD = 12;
	private final static int GROUP_CANCEL_DOWNLOAD = 13;
	private final static int GROUP_STREAM = 14;
	private final static int GROUP_PLAY = 15;
	private final static int GROUP_PAUSE = 16;
	private final static int GROUP_STOP = 17;
	private final static int GROUP_RESTART = 18;
	private final static int GROUP_DELETE = 19;

	private final static int GROUP_SHARE_TRACK = 4;
	private final static int GROUP_RINGTONE = 1;
	private final static int GROUP_NOTIFICATION_SOUND = 2;
	private final static int GROUP_ALARM_SOUND = 3;
	private final static int GROUP_INFO = 6;

	/**
	 * Used both as the ringtone type argument and as the permission request code, so
	 * onRequestPermissionsResult can route by the code alone.
	 */
	private final static int REQUEST_SET_RINGTONE = 1;
	private final static int REQUEST_SET_NOTIFICATION = 2;
	private final static int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the write-settings screen; onActivityResult checks for it before continuing
	 * a pending ringtone request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
}
