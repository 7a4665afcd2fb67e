/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, track-info
 * dialogs and ringtone setting for its items. The activity binds to AudioService and
 * AudioCacheService in onStart and unbinds in onStop. While bound it listens to local broadcasts
 * from those services and from Podcast14266_PlaylistManager, which loads, expands and saves the
 * playlist on its behalf. The shared playlist field is replaced whenever the manager reports a
 * loaded or expanded list, then pushed to the audio service and the adapter. CacheSyncTask
 * reconciles each item's cache status with files on external storage and with the service's
 * playback state. Context-menu group ids select per-item actions, and two pending fields carry a
 * ringtone request across permission dialogs until the result arrives.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so the same instance is passed to PlaylistAdapter three times in
 * refreshAdapter.
 */
public class Podcast14266 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static and shared by every instance of this activity; its only use here is
	 * isParentReachable, which asks it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Passed to AppUtils.getAppName when share text falls back to the app name; this class never
	 * changes it from -1.
	 */
	int analyticsId = -1;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the wait dialog is
	 * what starts a metadata fetch, because the fetch is launched from onPrepareDialog; the
	 * fetch's callback removes it and then shows the track-info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT_AUDIO_METADATA = 3;
	
	/**
	 * The three ringtone request codes double as the "permission type" stored in
	 * pendingPermissionType and switched on in setRingtoneWithPermission and
	 * onRequestPermissionsResult, so each must stay distinct. SETTINGS_REQUEST identifies the
	 * return from the system write-settings screen.
	 */
	private static final int RC_PERMISSION_SET_RINGTONE = 1;
	private static final int RC_PERMISSION_SET_NOTIFICATION = 2;
	private static final int RC_PERMISSION_SET_ALARM = 3;
	private static final int SETTINGS_REQUEST = 50;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Hold a ringtone request while the user answers dialogs or the system permission prompt,
	 * because the permission result only carries the request code. The value -1 means nothing is
	 * pending, and every exit path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences; the service itself is always given the
	 * literal player type 2 by this class.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int swatchBackgroundColor = -536870913;
	private int swatchBodyColor = -536870913;

	private AudioService audioService;
	private AudioCacheService audioCache;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private CacheSource cacheSource;
	/**
	 * audioBinding is set before bindService so onStart does not bind a second time while a
	 * connection is still pending; onStop clears both flags only when the service had actually
	 * connected.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean audioCacheBound;
	/**
	 * Prevents onStart from starting and binding the cache service again while the first bind is
	 * still pending; reset in onStop after unbinding.
	 */
	private boolean audioCacheStarted;
	/**
	 * Gate the ringtone, notification and alarm context-menu groups 1 to 3, and the per-item share
	 * group 4; all start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private MenuItem refreshMenuItem;
	
	/**
	 * startProgressWhenReady remembers a refresh-spinner request made before the options menu
	 * existed; needRefreshAction decides whether the refresh item is kept at all. Both are saved
	 * in the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * creation. It is consumed, and reset to -1, either when the audio service connects or in
	 * refreshAdapter, whichever can act first.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * True when the track resources describe a list the manager must expand; it decides whether
	 * onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfiguration;
	/**
	 * Kept so an error message shown in the track title survives recreation through the saved
	 * instance state.
	 */
	private String statusText;
	
	private TextView trackTitleView;
	private TextView currentTimeText;
	private SeekBar seekBar;

	private int toolbarColor;

	/**
	 * Built in onCreateDialog and read again in onPrepareDialog and onSaveInstanceState to fill
	 * the sections and capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog; all are saved in onSaveInstanceState and restored in
	 * onCreate so a rotated dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is parceled into the saved state, and its presence
	 * on recreation marks a fetch in progress, which makes onCreate load the playlist with a max
	 * age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared against stream urls in isDifferentFromLastBad; declared volatile so reads see
	 * writes made from other threads.
	 */
	volatile String lastBadHtml;
	TrackInfoTask metadataTask;
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Static, so shared by every instance; it gates the download options in the item context menu.
	 */
	private static boolean cacheEnabled;

	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service instance out of the binder's serviceReference; the null check
			// below covers the case where no service comes back.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			audioBound = true;
			
			// If the service already holds a non-empty copy of the same playlist, the activity
			// adopts the service's object so both share one current index and state. If the
			// service has no list, ours is handed over. If it holds a different non-empty list,
			// nothing is pushed, leaving that list in place.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				// Restarts the cache sync now that playback state is available; the previous task
				// is cancelled first so only one sync runs at a time.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// Autoplay is performed here because playTrack needs audioService; an explicit
				// track from the intent takes priority over autoPlayFirst, and both flags are
				// cleared so it happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Rebuilds the options menu so goto_current_track's visibility reflects the newly
			// connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The cache file names set here are the same two names the LOADED broadcast is checked
			// against, so finishing either load triggers a new sync.
			audioCache = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast14266_cache.dat");
			
			// When the service is already playing this list, it is marked active again so it keeps
			// working with this screen.
			if (audioService != null && playlist != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(svcPlaylist)) {
					audioService.setActive(true);
				}
			}

			// Gives the adapter the cache so rows can show download and progress status.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCache);
			}
			
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears every reference to the cache on disconnect so the adapter does not read from
			// a service that is gone.
			audioCacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource)null);
			}
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible; blinkVisible holds the
	 * state the next run will apply.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position and updates the seek bar and time label. It reposts itself one
	 * second later only while the service is playing, so pausing or stopping ends the loop. A
	 * position of -1 means none is known; the label then shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						
						if (currentTimeText == null) {
							currentTimeText = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeText != null) {
							currentTimeText.setText(TimeFormatter.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);
						
						if (currentTimeText == null) {
							currentTimeText = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeText != null) {
							currentTimeText.setText("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Background reconciliation of the cache's per-item records with storage and playback. It is
	 * started when either service connects or a cache file finishes loading, and it is cancelled
	 * in onStop or when a newer sync replaces it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() { }

		@Override
		protected Boolean doInBackground(Void... v) {
			// Copies the field into a local because onStop sets audioCache to null, and this loop
			// must keep a single reference for the whole run.
			AudioCacheService audioCache = Podcast14266.this.audioCache;
			boolean changed = false;

			if (playlist != null && audioCache != null) {
				// Storage availability and download permission are read once per run, so a change
				// mid-run is picked up by the next sync.
				boolean avail = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				AudioItem playingItem;
				boolean playingThis;

				if (audioService != null) {
					// When the service plays another list, playingItem is the empty item, so no
					// entry here matches it and no item is treated as playing.
					playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

					int len = playlist.size();
					for (int i = 0; i < len; ++i) {
						// Checked on every item so cancel(true) from onStop or a newer sync ends
						// the loop early; the changes made so far are still reported.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean itemIsPlaying = item.isSameAs(playingItem);

						// Only uris the cache already knows are reconciled; unknown items can
						// still receive a play status in the block below.
						if (audioCache.hasItem(uri)) {
							CacheItem cacheItem = audioCache.getItem(uri);
							CacheItem.CacheStatus status = cacheItem.status;
							boolean validSave;

							// A kept item stays kept only if storage is available and its file
							// exists. A downloaded but unkept item is promoted to kept when its
							// file exists and reset to NONE when it does not, and either outcome
							// counts as a change.
							if (cacheItem.keep) {
								validSave = (avail && audioCache != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCache.getFilePath(cacheItem.fileName)).exists());
								if (!validSave) {
									// Don't save, it's no longer on external storage
									audioCache.setKeep(uri, false);
									changed = true;
								}
							} else if (status == CacheItem.CacheStatus.DOWNLOADED) {
								validSave = (avail && audioCache != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCache.getFilePath(cacheItem.fileName)).exists());
								if (validSave) {
									audioCache.setKeep(uri, true);
								} else {
									// No longer available
									audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							// Reads the status again from cacheItem so the checks below see the
							// result of the updates just made.
							status = cacheItem.status;

							// Queued items resume downloading when downloads are allowed, but only
							// for remote items that are not live streams.
							if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote()) {
									if (!item.type.isLiveStream()) {
										audioCache.download(item.uri, false);
									}
								}

							} else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
								// A PLAYING or STREAMING record for an item the service is not
								// currently playing from this list is corrected to STOPPED.
								if (!playingThis || !itemIsPlaying) {
									// it has STOPPED
									audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}

						// Mirrors the service onto the current item: STREAMING or PLAYING while
						// playing, PAUSED while paused; any other state leaves the record
						// untouched.
						if (playingThis && itemIsPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// audioService not yet ready
					int len = playlist.size();
					// Without the service only the storage checks run; play statuses are left
					// alone until a later sync has the service to compare against.
					for (int i = 0; i < len; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (audioCache.hasItem(uri)) {
							boolean validSave;
							CacheItem cacheItem = audioCache.getItem(uri);
							if (cacheItem.keep) {
								validSave = (avail && audioCache != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCache.getFilePath(cacheItem.fileName)).exists());
								if (!validSave) {
									// Don't save, it's no longer on external storage
									audioCache.setKeep(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								validSave = (avail && audioCache != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCache.getFilePath(cacheItem.fileName)).exists());
								if (validSave) {
									audioCache.setKeep(uri, true);
								} else {
									// No longer available
									audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			// True when any keep flag or status was written, which tells onPostExecute whether the
			// list must be redrawn.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled run never redraws the list, even if it made changes before stopping.
			if (isCancelled()) {
				return;
			}

			if (changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, so cache broadcasts are only handled while
	 * the activity is started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change may affect any row, so the whole list is redrawn.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast appears only when the deleted uri belongs to this playlist.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast14266.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// Only loads of the two files requested in cacheConnection restart the sync and
				// redraw; loads of other cache files are ignored.
				if (filename != null &&
					(filename.equals("audio_cache.dat") || filename.equals("Podcast14266_cache.dat"))) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors are shown only when the broadcast carries a non-empty message.
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast14266.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist, so another list's progress never moves this seek bar.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			// A state change only redraws the rows, which read their status from the cache and
			// playlist.
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Seeks and progress updates pushed by the service; a missing extra moves the
					// bar to 0.
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeText == null) {
						currentTimeText = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeText != null) {
						currentTimeText.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title text through setStatusText, which also
				// saves them for recreation.
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	};
	
	/**
	 * Registered for the ringtone-set and error actions in onStart and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};
	
	/**
	 * Receives the playlist manager's results for the load, expand and save requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// list or holds the one being replaced. Repeat mode is forced to OFF, and shuffle
				// mode is read from the old list through getShuffleMode before it is swapped out.
				boolean playingCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager exposes its result through a static current playlist; when that is
				// null the broadcast changes nothing.
				Playlist currentPlaylist = Podcast14266_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keeps the service's current track in the new list, redraws, and saves the
					// loaded list back through the manager.
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					savePlaylist();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded from its saved file is rebuilt by expansion from
				// the resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, but without saving, because expandPlaylist
				// already asked the manager to save after expanding. The refresh spinner is hidden
				// even when no playlist came back.
				boolean playingCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist currentPlaylist = Podcast14266_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must be a PlaylistStatus constant name, since valueOf throws
				// IllegalArgumentException for anything else; only ERROR_EXPANDING has an effect,
				// stopping the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	};

	/**
	 * Moves the service's current track into a freshly loaded or expanded list before it is given
	 * to the service. If the service is playing a different playlist, the method returns and
	 * leaves the service untouched.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list already equals the old playlist, no index search is
				// needed; otherwise the current track has to be located in the new list.
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the current item + preserve it
					int pos = svcPlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							pos = newPlaylist.indexOf(currentItem);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					// An index that was not found (-1) is not applied, so the new list keeps its
					// own current index.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// Copies the service's playback state so the context menu's state checks agree
				// with what is actually playing.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Parent activity class names come from a resource array the base class uses for up
	 * navigation.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast14266_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Rebuilds the playlist from four parallel resource arrays (files, titles, descriptions,
	 * types) through the manager service, which then saves it to the JSON file. The result arrives
	 * as PLAYLIST_EXPANDED or as an ERROR broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent explodeIntent = new Intent("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast14266_PlaylistManager.class);
		
		String pathName = "Podcast14266/podcast_playlist_3";
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = pathName;
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast14266_Episode";

		// The manager is seeded with an empty list that carries the name, source, modes and item
		// class before the service starts, so the expansion has that list to fill.
		Podcast14266_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		explodeIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast14266_track_files);
		explodeIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast14266_track_titles);
		explodeIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast14266_track_descriptions);
		explodeIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast14266_track_types);
		
		explodeIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
			"Podcast14266_playlist.json");
		explodeIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(explodeIntent);
		
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current list and
	 * cache. Pending autoplay runs only when the service is stopped, or paused on another list, so
	 * it never interrupts what is playing; the flags are cleared either way, so only one attempt
	 * is made here.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				audioCache, R.layout.podcast_list_row_podcast14266));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) {
					adapter.setCacheSource(audioCache);
				}
			}
		}
		restoreListScrollPosition();
		// Without a playlist or a connected service the autoplay request stays pending for
		// onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
			autoPlayFirst = false;
		} else {
			if (autoPlayFirst) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}

				autoPlayFirst = false;
			}
		}
	}
	
	private void restoreListScrollPosition() {
		// The activity's private preferences hold the first visible row, defaulting to the top of
		// the list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}
	
	private void saveListScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example during layout, so the top is stored
			// instead.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					
					// The playback state and current index are stored alongside the scroll
					// position, and commit writes them synchronously before onPause returns.
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Before Android M, writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * First stage of a ringtone request when the app cannot write system settings. The pending
	 * fields are filled first, then a dialog offers the system screen. The user's return is
	 * handled in onActivityResult, which resumes with setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Any button other than OK falls through to the negative case and drops the
					// pending request.
					switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						// Open android settings...
						Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// Opens the write-settings page for this package; the result comes back
						// under SETTINGS_REQUEST.
						i.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
						startActivityForResult(i, SETTINGS_REQUEST);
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
	
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system screen the grant is checked again; if it was given, the stored
		// request continues to the storage-permission stage, otherwise it is dropped. The result
		// is always passed on to the base class.
		if (requestCode == SETTINGS_REQUEST) {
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
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
		// The request code is the permission type, so it alone selects the ringtone kind; the
		// track comes from pendingTrackIndex. The pending fields are cleared whatever the outcome,
		// including for codes this class did not issue.
		switch (requestCode) {
        case RC_PERMISSION_SET_RINGTONE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case RC_PERMISSION_SET_NOTIFICATION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case RC_PERMISSION_SET_ALARM:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Second stage: the storage permission. When it is missing, the user either sees a rationale
	 * dialog first or is asked directly, with the permission type as request code, and
	 * onRequestPermissionsResult finishes the job. When it is already granted, the ringtone is set
	 * at once and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(final int permission, int trackIndex) {
        pendingPermissionType = permission;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast14266.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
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
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permission);
            }
        } else {
        	switch (permission) {
        	case RC_PERMISSION_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
        	case RC_PERMISSION_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
        	case RC_PERMISSION_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        	}
        	
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and phone capability for the ringtone type only. Notification and alarm sounds are
	 * still allowed on devices without telephony. The work itself goes to SetRingtoneService with
	 * the item, folder and type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCallable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent i = new Intent(this, SetRingtoneService.class);
	        		i.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
	        		i.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        		i.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
	        		startService(i);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int messageId = -1;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(messageId);
	}
	
	/**
	 * Each entry's group id selects the action and its item id carries the row position;
	 * onContextItemSelected reads both back. Items that are remote and not yet cached get
	 * download, stream and cancel entries; local or cached items get play and delete entries. Both
	 * kinds get transport entries when they are the service's current track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (audioCache != null) {
			if (selectedItem != null && selectedItem.isRemote() &&
				!selectedItem.isLocal() && !audioCache.isAvailable(selectedItem.uri)) {
				// Download entries need caching enabled and a status that allows a new download;
				// "download and play" is hidden while the item is streaming.
				if (cacheEnabled && canDownload(selectedItem.uri)) {
					if (audioCache.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					}
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (isCancelable(selectedItem.uri)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(selectedItem.uri)) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				// Pause, stop and rewind are offered only when the service plays this list and
				// this row is its current index.
				boolean isCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean enableTransport = isCurrentPlaylist && playlist.isCurrentIndex(position);
				if (enableTransport && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (enableTransport && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// For a row that is not the current track, rewind appears only if the cache
					// has a saved position greater than 0 to reset.
					if (audioCache.getProgress(selectedItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				boolean isCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean enableTransport = isCurrentPlaylist && playlist.isCurrentIndex(position);
				// The state used here is the playlist's copy, which syncWithServicePlaylist takes
				// from the service.
				AudioService.PlaybackState state = playlist.state;
				
				// Play is offered unless this exact row is the one currently playing.
				if (!enableTransport || state != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (enableTransport) {
					if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCache.getProgress(selectedItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				 
				// Delete is offered only when a local copy exists in the cache.
				if (selectedItem != null && audioCache.isAvailable(selectedItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * A missing TelephonyManager is treated as callable; only PHONE_TYPE_NONE, a device without a
	 * phone radio, blocks ringtones.
	 */
	private boolean isPhoneCallable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Priority order: the activity's playlist, then the service, then SEQUENTIAL when neither
	 * exists.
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
	 * Wraps the play intent for AudioService as a PendingIntent, handed to the cache so playback
	 * starts after a download completes. Callers pass a fresh request code so separate tracks get
	 * separate PendingIntents rather than one being reused.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist,
		int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode,
			buildPlayIntent(context, playlist, trackIndex, title), 0);
	}
	
	/**
	 * The play intent names the track index, player type 2, the playlist id and the manager's
	 * action prefix, plus a nested PendingIntent that loads the saved playlist file through the
	 * manager.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
		int trackIndex, String title) {
		Intent i = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		i.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		
		i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast14266_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			i.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}
		
		Intent playlistIntent = Podcast14266_PlaylistManager.createLoadIntent(context,
			"Podcast14266_playlist.json");
		// A fresh request code keeps this load PendingIntent distinct from any earlier one.
		i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
			RequestCodes.next(), playlistIntent, 0));
		return i;
	}

	/**
	 * Builds the share text: the title followed, in brackets, by whichever of artist, album and
	 * formatted date exist, then the uri, all inside the listening_to string. Example: title "Ep
	 * 5", artist "Ann", album "Live", no date gives "Ep 5 (Ann, Live) " followed by the uri.
	 * Without a title only the uri is used, and a null item yields listening_to around an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String musicFileText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);

				if (hasArtist || hasAlbum || hasDate) {
					Date releaseDate;

					String info = itemTitle + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasDate) {
							releaseDate = DateParser.parse(date);
							info += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						info += album;
						if (hasDate) {
							releaseDate = DateParser.parse(date);
							info += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						releaseDate = DateParser.parse(date);
						info += DateUtils.formatDateTime(this, releaseDate.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					info += ")";

					itemTitle = info;
				}

				if (itemTitle.length() > 0) {
					musicFileText = itemTitle + " ";
				}
				musicFileText += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					musicFileText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, musicFileText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dismiss paths clear the flag so the dialog is not shown again after
						// recreation.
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
		case DIALOG_WAIT_AUDIO_METADATA:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the wait dialog stops the fetch and clears pendingTrackItem so
					// the abandoned fetch is not saved or restored.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAIT_AUDIO_METADATA);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its value is non-empty and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Show the info
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the new text has been laid out.
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_WAIT_AUDIO_METADATA:
			// Preparing the wait dialog starts the fetch. Live streams use StreamInfoTask unless
			// their url equals lastBadHtml, in which case info is shown at once with empty data.
			// Asset files use AssetInfoTask and other items RemoteInfoTask. With no pending item a
			// toast is posted instead.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(Podcast14266.this, R.string.cannot_get_track_info,
								Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}
			if (item.type.isLiveStream()) {
				if (!isDifferentFromLastBad(item.uri)) {
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					
					@Override
					public void onTrackInfo(StreamInfo result) {
						showTrackInfo(item, result);
					}
				};
				StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
				metadataTask = streamInfoTask;
				streamInfoTask.execute(item.uri);
			} else {
				pendingTrackItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					
					@Override
					public void onTrackInfo(final TrackInfo result) {
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									removeDialog(DIALOG_WAIT_AUDIO_METADATA);
									trackInfoTitle = (result != null && result.title != null &&
										result.title.length() > 0) ? result.title : item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					metadataTask = assetInfoTask;
					try {
						String filename = item.uri;
						// Asset paths are prefixed with the playlist folder, or with
						// "Podcast14266" when there is no playlist. Example: "ep1.mp3" in folder
						// "Podcast14266" becomes "Podcast14266/ep1.mp3"; a null or empty folder
						// leaves the name as is.
						String subdir = playlist != null ? playlist.folder : "Podcast14266";
						if (subdir != null && !"".equals(subdir)) {
							filename = subdir + "/" + filename;
						}
						assetInfoTask.execute(getAssets().openFd(filename));
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(Podcast14266.this, R.string.cannot_get_track_info,
										Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					metadataTask = remoteInfoTask;
					remoteInfoTask.execute(item.uri);
				}
			}
			break;
		}
	}
	
	/**
	 * False for a null url or one equal to lastBadHtml, which makes onPrepareDialog skip the
	 * network fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Shared completion for stream metadata: it clears the fetch fields, then on the main thread
	 * replaces the wait dialog with the filled track-info dialog.
	 */
	void showTrackInfo(AudioItem item, StreamInfo result) {
		metadataTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			final AudioItem lastItem = item;
			final StreamInfo info = result;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_AUDIO_METADATA);
					
					// The info is compared by reference with StreamInfo.empty(), so only that
					// exact object counts as having no data.
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");

						// The stream's current song, when present, is appended to the item title
						// after a blank line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = lastItem.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = lastItem.title;
						}
						
						StringBuilder builder = new StringBuilder();
						// A non-zero status is reported as online; the listener, peak, maximum and
						// bitrate lines follow, one per line.
						builder.append(getString(info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline))
							.append(separator);
						builder.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
							.append(separator);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
							.append(separator);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners))
							.append(separator);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = lastItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = lastItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(lastItem.uri);
				}
			});
		}
	}

	/**
	 * Stores the text for the saved state and shows it in the track title view, looking the view
	 * up lazily since onStop and playTrack clear the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * The share action is kept only when showShareAction is set, and the refresh item only when
	 * needRefreshAction is set. A spinner requested before the menu existed is started here, once
	 * refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else { 
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears a pending request so a later menu build does not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		
		startProgressWhenReady = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that open a screen only set i; the launch happens once at the end, and result
		// tells the base class whether the item was handled.
		boolean result = false;
		
		Intent i = null;
		switch (item.getItemId()) {
		case R.id.preferences: {
			i = new Intent(this, PodcastPreferences.class);
		}break;
		
		// Opens the episode screen only when the service plays this list and it has a current
		// index; the manager's current playlist is set so that screen sees the same list.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPos = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentPos != -1) {
					i = new Intent(this, Podcast14266_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", currentPos);
					Podcast14266_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (i == null) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;
			
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		}break;
		
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}break;
		
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}break;
		
		// Shuffle changes only the playlist object; it reaches the service when the list is handed
		// over again.
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				result = true;
			}
		}break;
			
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				result = true;
			}
		}break;

		case R.id.share: {
			String shareMessage = "";

			// Prefers the service's now-playing text, skipping the no_track placeholder, followed
			// by the playing uri; otherwise the list's current item; and finally the app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, title);
				}

				AudioItem svcItem = audioService.getCurrentItem();
				if (svcItem != null) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}

					shareMessage += svcItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem listItem = playlist.getCurrentItem();
					shareMessage = buildNowPlayingText(listItem);
				}
			}

			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, analyticsId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);
			result = true;
		}break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
			
		// Saves the scroll position first so the list returns to the same place once the expanded
		// playlist is shown.
		case R.id.refresh:
			saveListScrollPosition();
			expandPlaylist();
		
			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast14266");
			result = true;
			break;
			
		default:
			break;
		}
		
		if (i != null) {
			startActivity(i);
			result = true;
		}
		
		return result || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPos = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentPos != -1) {
					enabled = true;
				}
			}
			
			menuItem.setVisible(enabled);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set in onCreateItemContextMenu; -1 marks an entry
		// that did not come from that menu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		switch (groupId) {
		// Ringtone groups first need the system write-settings grant and then the storage
		// permission; each stage hands the request to the next.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(RC_PERMISSION_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(RC_PERMISSION_SET_RINGTONE, trackIndex);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(RC_PERMISSION_SET_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(RC_PERMISSION_SET_NOTIFICATION, trackIndex);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(RC_PERMISSION_SET_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(RC_PERMISSION_SET_ALARM, trackIndex);
				}
			}
			break;
			
		case 4: {
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String shareMessage = buildNowPlayingText(selectedItem);
						if (shareMessage.length() == 0) {
							shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, analyticsId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
		}break;

		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_WAIT_AUDIO_METADATA);
				}
			}
			break;

		// A fresh request code makes this play PendingIntent unique. The cache starts the download
		// with autoplay when bound; otherwise the same request is sent to AudioCacheService as an
		// intent with AUTOPLAY extras.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isRemote() &&
					!selectedItem.type.isLiveStream()) {
					// Download and play it
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = createPlayIntent(this, playlist, trackIndex,
						selectedItem.title, requestCode);
					if (playIntent != null) {
						if (audioCache != null) {
							audioCache.startDownload(selectedItem.uri, false, true, playIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}

						eventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast14266");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isRemote() &&
					!selectedItem.type.isLiveStream()) {
					// Downloads without autoplay, through the bound cache or a start intent when
					// the cache is not bound.
					if (audioCache != null) {
						audioCache.download(selectedItem.uri, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && audioCache != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					audioCache.cancelDownload(selectedItem.uri);
				}
			}
			break;

		// Streaming and playing both go through playTrack; the service decides how to play the
		// item.
		case 14: // Stream + Play are the same thing
		case 15:
			playTrack(trackIndex);

			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast14266");
			break;

		// Pause and stop act only on the current row of the playlist the service is playing,
		// matching what the menu offered.
		case 16:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean enableTransport = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (enableTransport) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent i = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					
					startService(i);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean enableTransport = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (enableTransport) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					
					startService(i);
				}
			}
			break;
			
		// For the current track the service seeks to 0 and the saved position is reset; for any
		// other row only the saved position is reset, so the next playTrack sends no stale
		// SEEK_TO.
		case 18:
			if (audioService != null && playlist != null) {
				boolean updateView = false;
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean enabledTransport = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (enabledTransport) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);

					if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(trackIndex), 0);
					}
					updateView = true;
				} else {
					if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(trackIndex), 0);
						updateView = true;
					}
				}
				if (updateView) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes through the bound cache or, when unbound, through a DELETE intent to
		// AudioCacheService.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					if (audioCache != null) {
						audioCache.deleteDownload(selectedItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Makes the row current, hands the list to the service and sends PLAY with the track index.
	 * The adapter supplies the item, and nothing is sent when either the item or the service is
	 * missing. When the service is not bound yet, the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent i = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			i.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			
			if (audioCache != null) {
				int pos = audioCache.getProgress(selectedItem.uri);
				// A saved position of 0 or more is sent as SEEK_TO, so playback resumes where it
				// stopped; a negative value means none was stored and the extra is omitted.
				if (pos >= 0) { // Was set
					i.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", pos);
				}
			}

			startService(i);
			
			// Clears the cached title view so the next status update looks it up again.
			trackTitleView = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores it under REPEAT_MODE in a shared
	 * preferences file. The toast is created once and reused, so rapid taps replace the message
	 * instead of queueing; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message == null || message.length() <= 0) {
			message = null;
		}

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
	
	@Override
	protected void onToolbarSwatchReady(int colorBackground, int colorBody) {
		// -1 means the swatch provided no background colour, so the previous toolbar colour is
		// kept.
		if (colorBackground != -1) {
			toolbarColor = colorBackground;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast14266_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean configurationChanged = false;
		
		// Restores the dialog, fetch and refresh state saved in onSaveInstanceState; a restored
		// pendingTrackItem means a metadata fetch was interrupted by recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				configurationChanged = true;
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
				setStatusText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent i = getIntent();
		if (i != null) {
			// Autoplay is taken from the intent only on a fresh start, so recreation does not
			// replay the track.
			autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		
		// When the manager is idle, an expandable list is loaded from its saved file and a plain
		// list is built directly from the resource arrays. When the manager is busy, its result
		// will arrive by broadcast, and the spinner is shown only if it is expanding.
		if (!Podcast14266_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14266_track_types,
				R.array.Podcast14266_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 milliseconds is 24 hours; 0 is passed instead when the activity is
				// recreated with a dialog showing or a fetch in progress.
				long maxAge = 86400000L;
				if (showingTrackInfo || configurationChanged) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander =
					new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Podcast14266/podcast_playlist_3";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
					R.array.Podcast14266_track_files, R.array.Podcast14266_track_titles,
					R.array.Podcast14266_track_descriptions, R.array.Podcast14266_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast14266_Episode";
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14266_track_types,
					R.array.Podcast14266_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast14266_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expansion;
	 * the max age is passed through to the manager.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.action.LOAD",
			null, this, Podcast14266_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast14266_playlist.json");
		loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is refreshed on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent i = new Intent("com.mivorio.dev430593.app476307.audio.action.START",
				null, this, AudioService.class);
			i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent i = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's visibility.
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (audioCacheBound && audioCache != null) {
			// When the cache is still bound, it is pointed at this screen's cache files again.
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast14266_cache.dat");
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers exactly once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// After returning from the background, an expandable list is brought up to date with the
		// manager: a list last expanded is expanded again, and a saved one is reloaded with the
		// 24-hour limit.
		if (playlistExpandable) {
			AdLoader.reset();
			
			PlaylistStatus status = Podcast14266_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Scroll position and playback state are written each time the screen loses focus.
		saveListScrollPosition();
		retainingConfiguration = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate; the dialog scroll offset is captured
		// from the live view at save time.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Flag set when the activity is recreated for a configuration change; onPause clears it.
		retainingConfiguration = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Podcast14266_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Teardown order: cancel the sync, unbind audio, detach the cache from the adapter,
		// request a cache save while audioCache is still set, then unbind and drop the cache.
		// Receivers are unregistered and view references cleared last.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource)null);
		}
		
		AudioCacheService.requestCacheSave(this, audioCache);
		
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}
		
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
	
		hideRefreshAction();
	}
	
	@Override
	public void onDestroy() {
		// Stops any metadata fetch so its callback does not run against a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Transport buttons. Play hands over the list and starts at its current index, or 0
		// without a list. Previous and next go to the service when it plays this list and
		// otherwise only move the local index and redraw.
		switch (view.getId()) {
		case R.id.pause:
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(i);
			}
			break;
			
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent i = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				i.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				startService(i);

				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast14266");
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(i);
			}
			break;
			
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode; only the playlist
		// object is changed, and the toast reports the new mode.
		case R.id.indicator_shuffle: {
			boolean isOn = true;
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				isOn = true;
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				isOn = false;
			}
			String message = isOn ?
				getString(R.string.audio_shuffle_is_on) :
				getString(R.string.audio_shuffle_is_off);
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

		}break;

		case R.id.indicator_repeat: {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
			// starts from OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}break;
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Opens the episode screen for the row through an interstitial ad launcher; the manager's
	 * current playlist is set first so that screen reads this list.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(Podcast14266.this, Podcast14266_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast14266_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(Podcast14266.this, new ActivityLauncher(Podcast14266.this, intent));
	}

	/**
	 * The manager saves its static current playlist, so it is set to this list before the service
	 * starts.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev430593.app476307.Podcast14266.PlaylistManager.action.SAVE",
			null, this, Podcast14266_PlaylistManager.class);
		i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast14266_playlist.json");
		Podcast14266_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(i);
	}
	
	/**
	 * True only when both exist and the service's playlist is the same list as this activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (playingThisList) {
				return true;
			}
		}
		
		return false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * A download is allowed unless the item is queued, downloading, downloaded or playing; false
	 * whenever the cache is not bound.
	 */
	private boolean canDownload(String uri) {
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(uri);
			return status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING;
		}
		return false;
	}

	/**
	 * Streaming is allowed unless the item is already streaming, downloading, downloaded or
	 * playing.
	 */
	private boolean canStream(String uri) {
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(uri);
			return status != CacheItem.CacheStatus.STREAMING &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING;
		}
		return false;
	}

	/**
	 * Only an item that is downloading can be cancelled.
	 */
	private boolean isCancelable(String uri) {
		if (audioCache != null) {
			return audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String eventName() {
		return ("Podcast").toLowerCase() + "_event";
	}
}
