/*
 * Shows a podcast episode list and drives playback and downloads for it through two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloaded files and saved
 * progress. The playlist is either built at once from resource arrays or requested from
 * Podcast12441_PlaylistManager, whose local broadcasts land in PlaylistManagerReceiver, which
 * swaps in the new list, hands it to the player and redraws the rows. onStart binds both services
 * and registers four local receivers, and onStop saves, unbinds and unregisters them, so service
 * and broadcast callbacks only act between those two calls. CacheSyncTask reconciles each track's
 * cache entry with the files on disk and the player's state after either service connects or a
 * cache file finishes loading. Row taps, context menus, toolbar items and transport buttons become
 * intents to the services, and ringtone requests pass through a permission flow that parks the
 * request in pendingRingtoneType and pendingTrackIndex.
 */
package com.mivorio.dev430593.app476307;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Receives row clicks and row context-menu requests from PlaylistAdapter, and transport button
 * clicks, so every user action on the list funnels through this activity.
 */
public class Podcast12441 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * File the playlist manager loads the playlist from and saves it to; buildPlayIntent also
	 * gives it to the service's load PendingIntent, so the activity and the service read the same
	 * saved list.
	 */
	private static final String FAVORITES_FILENAME = "Podcast12441_playlist.json";

	/**
	 * Cache file names handed to AudioCacheService each time it connects or the activity restarts;
	 * a LOADED broadcast naming either of them reruns CacheSyncTask.
	 */
	private static final String AUDIO_CACHE_PLAYLIST_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_CACHE_FILENAME = "Podcast12441_cache.dat";

	/**
	 * Prefix shared by the actions sent to Podcast12441_PlaylistManager and by the broadcasts it
	 * sends back; the receiver filter in onStart is built from the same prefix, so both sides
	 * change together.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev430593.app476307.Podcast12441.PlaylistManager.";

	/**
	 * Context menu groups: onCreateItemContextMenu adds each entry with one of these groups and
	 * the track index as its item id, and onContextItemSelected switches on the group to pick the
	 * action.
	 */
	final static int GROUP_PLAY = 15;
	final static int GROUP_STREAM = 14;
	final static int GROUP_DOWNLOAD_AND_PLAY = 11;
	final static int GROUP_DOWNLOAD = 12;
	final static int GROUP_CANCEL_DOWNLOAD = 13;
	final static int GROUP_PAUSE = 16;
	final static int GROUP_STOP = 17;
	final static int GROUP_REWIND = 18;
	final static int GROUP_DELETE = 19;

	/**
	 * Share entries use group 4, which onContextItemSelected checks before the ringtone groups 1
	 * to 3 and the info group 6.
	 */
	private static final int GROUP_SHARE = 4;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Gates the Download and Download-and-play entries in onCreateItemContextMenu; it is private
	 * and starts false.
	 */
	private static boolean downloadEnabled;

	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private CacheSource playlistData;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * This value marks the theme color as unresolved; onCreate replaces it with the theme's color,
	 * and share fallbacks pass it to AppUtils.getAppName.
	 */
	int themeColor = 0xFFFFFFFF;
	private int toolbarColor;
	private String statusText;

	private AudioService audioService;

	/**
	 * Ringtone request waiting on a permission answer: the type (1 ringtone, 2 notification, 3
	 * alarm) and the track. -1 means nothing is pending, and every path out of the permission flow
	 * sets both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Toast statusToast = null;

	private int lastSeekA = -536870913;
	private int lastSeekB = -536870913;

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;

	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	private boolean timeVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; it is played once, either
	 * when the audio service connects or when updateList runs with the service present, and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	// Fields saved and restored for trackInfo in onSaveInstanceState() / onCreate()
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isHtmlChanged to decide whether live-stream info must be fetched again; it is
	 * saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastHtml;

	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager broadcastManager;

	private boolean playlistExpandable;

	/**
	 * When true, the first track is played once the service and playlist are both available; it is
	 * cleared after that attempt.
	 */
	private boolean playFirstOnLoad;

	/**
	 * refreshAnimating records a refresh animation requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; refreshVisible decides whether the refresh item
	 * stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshVisible;

	private AudioCacheService audioCache;

	/**
	 * On connect, adopts the service's playlist when it is the same list, so the shown current
	 * track and state match what is playing; if the service has no playlist, ours is handed over
	 * instead. If the service holds a different non-empty playlist, neither side changes. Then
	 * cache statuses are resynced and any pending auto play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder wrapping a reference to the service;
			// the reference can yield null, which the check below handles.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				// See if service already was set up with a playlist. If so, use that so position matches up
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Playlist is set, see if it's our playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The local field now points at the service's own object, so index and
						// state changes on either side are seen by both.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Playlist not set.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Rerun now that the player is known, so the current track's cache status reflects
				// whether it is playing, streaming or paused.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();
				// An explicit auto-play track wins over playFirstOnLoad; both are cleared so the
				// play request happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrackAt(0);
					playFirstOnLoad = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide
			// goto_current_track against the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at this screen's cache files, reactivates the player if
	 * it already holds our playlist, gives the adapter the cache so rows can show download state,
	 * and resyncs statuses.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The preload finishes with a LOADED broadcast for this file name, which
			// AudioCacheServiceReceiver answers with another sync and row refresh.
			audioCache.setCurrentFile(AUDIO_CACHE_PLAYLIST_FILENAME);
			audioCache.preloadFile(PLAYLIST_CACHE_FILENAME);
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCache);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistData = null;
			// The adapter drops its cache source so rows stop querying a service that has gone
			// away.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible; timeVisible is inverted
	 * after use, so successive runs alternate.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the player once a second while it plays: the seek bar and time label take the current
	 * position, or the bar gets -1 and the label "0:00" when the service reports -1. It stops
	 * rescheduling itself as soon as the player is not playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				if (timeCurrentView == null) {
					timeCurrentView = (TextView) findViewById(R.id.time_current);
				}
				if (timeCurrentView != null) {
					String timeString = formatTimeForDisplay(position);
					timeCurrentView.setText(timeString);
				}
			} else {
				seekBar.setProgress(position);
				if (timeCurrentView == null) {
					timeCurrentView = (TextView) findViewById(R.id.time_current);
				}
				if (timeCurrentView != null) {
					String timeString = "0:00";
					timeCurrentView.setText(timeString);
				}
			}

			// Don't keep repeating if player is paused
			if (audioService.isPlaying()) {
				// Posts the same runnable instance again through the seek bar, so the loop lasts
				// only while the bar is attached and the player keeps playing.
				seekBar.postDelayed(Podcast12441.this.progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Wraps buildPlayIntent for later delivery to AudioService; onContextItemSelected gives it to
	 * the cache as the autoplay callback once a download finishes. With flags 0 a matching
	 * PendingIntent with the same request code would be reused with its old extras, so callers
	 * pass a fresh code.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds a PLAY intent carrying the track index, player type 2, the playlist id when there is
	 * a playlist, the manager's action prefix, the title when it is non-empty, and a PendingIntent
	 * that asks the manager to load FAVORITES_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the same value the activity writes to audioService.playerType.
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12441_PlaylistManager.getActionPrefix());

		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", trackTitle);
		}

		// Lets the service load the saved playlist
		Intent loadIntent = Podcast12441_PlaylistManager.createLoadIntent(context, FAVORITES_FILENAME);
		// A new request code per call keeps this PendingIntent distinct, so each play intent
		// carries its own load request.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Builds share text as "title (artist, album, date) uri", including each part only when
	 * non-empty; for example title "Ep 1", artist "Ann", album "Live" and no date give "Ep 1 (Ann,
	 * Live) " followed by the uri. With no title only the uri is used, and with neither the text
	 * is empty. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The year field is parsed into a Date and shown with the device's
							// abbreviated date format, not as the raw stored text.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
				// The title is non-empty in this branch, so a single space always separates it
				// from the uri.
				if (title.length() > 0) title += " ";
				text = title + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a ringtone only once external-storage write permission is held. The ringtone type (1, 2
	 * or 3) is used as the permission request code, so onRequestPermissionsResult can tell which
	 * type was asked for. When permission is already granted, the type maps to a RingtoneManager
	 * constant and setAsRingtone runs at once; any other type does nothing but clear the pending
	 * request.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							// The request code must stay equal to the ringtone type, because
							// onRequestPermissionsResult switches on it to choose the
							// RingtoneManager type.
							int permissionRequestCode = pendingRingtoneType;
							ActivityCompat.requestPermissions(Podcast12441.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							return;
						}
						}
						// Reached only for a button other than OK or Cancel; the pending request
						// is dropped.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// We can request the permission.
				ActivityCompat.requestPermissions(this,
						new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the allowed age
	 * through unchanged. The answer comes back as PLAYLIST_LOADED, which installs the list, or
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(PLAYLIST_MANAGER_BROADCAST_PREFIX + "action.LOAD", null, this, Podcast12441_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", FAVORITES_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Show the dialog with info about the track
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss progress
					removeDialog(3);
					// StreamInfo.empty() is compared by reference, so only that shared empty
					// instance counts as having no stream info.
					if (info != null && info != StreamInfo.empty()) {
						String line = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero status is shown as online, zero as offline, followed by
						// listener counts, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + line
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + line
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for every track shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	// Set repeat mode on service and notify user
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			// One toast is created lazily and reused, so rapid taps replace its text instead of
			// queuing several toasts.
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The same click listener serves both OK and Cancel, so callers switch on the button id to
	 * tell them apart.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * True only when the cache is bound, the name is non-empty and the cache's file path for it
	 * exists on disk.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCache, String fileName) {
		return audioCache != null && fileName != null && fileName.length() > 0
				&& new File(audioCache.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null value that differs from lastHtml and false for null; dialog 3 fetches
	 * live-stream info only when this returns true.
	 */
	private boolean isHtmlChanged(String html) {
		if (html == null || html.equals(lastHtml)) return false;
		return true;
	}

	static String formatTimeForDisplay(int ms) {
		return TimeFormatter.formatTime(ms);
	}

	/**
	 * Asks the user to allow modifying system settings; OK opens the system write-settings screen
	 * with request code 50, and onActivityResult resumes the stored ringtone request when the user
	 * comes back. Cancel, dismissal or any other button drops the request.
	 */
	protected void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI selects whose write-settings switch the system screen opens.
					intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
					// onActivityResult() will fire after this
					startActivityForResult(intent, 50);
					return;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					return;
				}
				}
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Carries the current track and playback state over from the service's playlist
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied whenever the service had a playlist, including the case
				// where the index search was skipped.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Kept in statusText so onSaveInstanceState can restore it; the view is looked up again when
	 * missing, because onStop and playTrackAt clear the cached reference.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the local current index, then, only when the adapter has an item there and the service
	 * is connected, hands the playlist to the service and sends a play intent for that index. If
	 * the cache has saved progress for the item the intent also asks for a seek, and the service
	 * is bound if it is not already.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
			if (audioCache != null) {
				// A negative progress means nothing is saved, so playback starts from the
				// beginning.
				int seekTo = audioCache.getProgress(item.uri);
				if (seekTo >= 0) {
					audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
				}
			}
			startService(audioServiceIntent);
			// Cleared so the next setStatusText looks the title view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when the track is a live stream,
	 * or when a ringtone is requested on a device without a phone radio; otherwise it hands the
	 * item, playlist folder and type to SetRingtoneService, whose result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int track, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(track)) {
				item = playlist.getItem(track);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager type constants are accepted; any other value throws
	 * IllegalArgumentException, so callers must convert ringtone types 1 to 3 before building
	 * messages.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Yields "podcast_event", the lowercased type name plus a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Hands the manager a template playlist (name, modes, episode class) through its static
	 * current playlist, then asks it to fill the template from the four resource arrays and save
	 * the result to FAVORITES_FILENAME. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and
	 * either stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_BROADCAST_PREFIX + "action.EXPAND", null, getApplicationContext(), Podcast12441_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast12441/podcast_playlist_5";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12441_Episode";
		// The template is set before the service is started, so it is in place by the time the
		// EXPAND intent is handled.
		Podcast12441_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12441_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12441_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12441_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12441_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", FAVORITES_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only pushes the new playlist and cache
	 * into it, then restores the saved scroll position. With a playlist and a connected service it
	 * runs a pending auto play, but only when the player is stopped, or is paused on another
	 * playlist, so active playback is never interrupted.
	 */
	private void updateList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast12441));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) adapter.setCacheSource(audioCache);
			}
		}
		// Scroll position comes from the "listIndex" preference that saveScrollState writes on
		// pause and before a refresh.
		restoreScrollPosition();

		if (playlist == null || audioService == null) return;

		// If autoplay track, determines whether to interrupt playback
		boolean isSource;
		if (autoPlayTrack >= 0) {
			isSource = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||, so this reads: stopped, or (paused and not on this
			// playlist).
			if (audioService.isStopped() || audioService.isPaused() && !isSource) {
				playTrackAt(autoPlayTrack);
			}
			// The auto-play request is consumed even when playback was not started, so it never
			// fires later.
			autoPlayTrack = -1;
		}
		else if (playFirstOnLoad) {
			isSource = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isSource) {
				playTrackAt(0);
			}
		}
		else {
			return;
		}
		// Reached only when one of the auto-play branches ran; the bare else returned earlier.
		playFirstOnLoad = false;
	}

	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's state name and current index.
	 */
	private void saveScrollState() {
		if (layoutManager == null) return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service's playlist is the same list as ours, whether it is playing, paused
	 * or stopped; AudioServiceReceiver and the prev/next buttons depend on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no separate write-settings permission, so it reports true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// With no TelephonyManager the device is treated as having a phone, so ringtone setting is
		// not blocked.
		return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present the animation starts at once by expanding its action view;
	 * without it the request is remembered so onCreateOptionsMenu can start it once the menu is
	 * built.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshAnimating = false;
	}

	/**
	 * The playlist travels through the manager's static current playlist, not the intent; the
	 * PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_BROADCAST_PREFIX + "action.SAVE", null, this, Podcast12441_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", FAVORITES_FILENAME);
		Podcast12441_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;

		Intent intent = new Intent(this, Podcast12441_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast12441_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCache != null) {
			boolean isCurrentTrack = true;
			// Remote-only branch: Download entries need downloadEnabled and a status that is not
			// queued, downloading, downloaded or playing; Download-and-play is further left out
			// while streaming.
			if (item != null && item.isRemote() && !item.isLocal() && !audioCache.isAvailable(item.uri)) {
				if (downloadEnabled) {
					boolean addItems = false;
					String id = item.uri;
					if (audioCache != null) {
						CacheItem.CacheStatus status = audioCache.getStatus(id);
						if (status != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING) {
							addItems = true;
						}
					}
					if (addItems) {
						boolean playDownloading = audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING;
						if (playDownloading) menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
						menu.add(GROUP_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				boolean cancelDownload = false;
				String id = item.uri;
				if (audioCache != null) {
					CacheItem.CacheStatus status = audioCache.getStatus(id);
					if (status == CacheItem.CacheStatus.DOWNLOADING) cancelDownload = true;
				}
				// Cancel appears only while a download is actually running.
				if (cancelDownload) menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
				boolean stream = false;
				String uri = item.uri;
				if (audioCache != null) {
					CacheItem.CacheStatus status = audioCache.getStatus(uri);
					if (status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING) {
						stream = true;
					}
				}
				if (stream) menu.add(GROUP_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
				// The track counts as current only when the service holds this playlist and this
				// index is the playlist's current one, so a true value also means audioService is
				// non-null.
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
					isCurrentTrack = false;
				}
				// Pause, Stop and Rewind follow the player's live state for the current track; for
				// any other track Rewind is offered when the cache has saved progress greater than
				// zero.
				if (isCurrentTrack && audioService.isPlaying()) menu.add(GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
				} else if (audioCache.getProgress(item.uri) > 0) {
					menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
					isCurrentTrack = false;
				}
				// This branch reads the playlist's stored state instead of querying the player:
				// Play is shown unless this track is current and Playing, Pause while Playing or
				// Preparing, and Stop unless Stopped.
				AudioService.PlaybackState state = playlist.state;
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) menu.add(GROUP_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
				if (isCurrentTrack) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) menu.add(GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					if (state != AudioService.PlaybackState.Stopped) menu.add(GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
				} else if (audioCache.getProgress(item.uri) > 0) {
					menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for tracks whose file the cache reports as available.
				if (item != null && audioCache.isAvailable(item.uri)) menu.add(GROUP_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
		// Share is added independently of the cache, so it appears even when the cache service is
		// not bound.
		if (shareEnabled) menu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12441_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		// The "material" key is passed to the shared navigation checker to decide whether up
		// navigation has a reachable parent.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Write settings permission
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the write-settings screen opened by
		// requestWriteSettingsPermission. With the permission granted, the stored request
		// continues through setRingtoneWithPermission, which then checks storage permission;
		// otherwise it is dropped.
		if (requestCode == 50/*ACTION_MANAGE_WRITE_SETTINGS permission*/) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					// pendingRingtoneType and pendingTrackIndex get cleared
					// inside setRingtoneWithPermission()
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast12441");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;
			// The current mode comes from getShuffleMode, so without a playlist the service's mode
			// or SEQUENTIAL decides which way the toggle goes.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index
		int trackIndex = item.getItemId();
		// Items added without an id carry -1 and go to the base class.
		if (trackIndex == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();

		Intent intent = null;
		boolean isSource;

		switch (groupId) {
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					// showDialog(3) leads to onPrepareDialog(3), which starts the info fetch for
					// trackInfoItem, so the field must be set before this call.
					showDialog(3);
				}
			}
			break;

		case 1:
			// Ringtone groups act only when the matching permission flag is set; they then check
			// write-settings permission before storage permission, parking the request when either
			// is missing.
			if (ringtonePermissionPending) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationPermissionPending) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmPermissionPending) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		case GROUP_SHARE:
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String shareText = describeTrack(audioItem);
						// When the description is empty, the share text falls back to the app
						// name.
						if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Download-and-play applies only to remote, non-live tracks. A PendingIntent that will
		// play this track is given to the cache, either directly when bound or inside a DOWNLOAD
		// intent that also starts the cache service, so playback begins once the download
		// completes.
		case GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// A fresh request code keeps this track's PendingIntent separate from earlier
					// ones, so its extras are not replaced by a reused intent.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (pendingIntent != null) {
						if (audioCache != null) audioCache.startDownload(audioItem.uri, false, true, pendingIntent);
						else {
							intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast12441");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				// Plain download follows the same two routes as download-and-play but with
				// autoplay off and no callback.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCache != null) {
						audioCache.download(audioItem.uri, false);
					} else {
						intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case GROUP_CANCEL_DOWNLOAD:
			if (playlist != null) {
				if (audioCache != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
		case GROUP_STREAM:
		case GROUP_PLAY:
			// Stream and Play both go through playTrackAt.
			playTrackAt(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast12441");
			break;
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				isSource = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isTrack = playlist.isCurrentIndex(trackIndex);
				// Pause and Stop act only when the service holds this playlist and the chosen row
				// is its current track; otherwise the selection changes nothing. The player type
				// and active flag are reasserted before the intent goes out.
				if (isSource && isTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				isSource = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isTrack = playlist.isCurrentIndex(trackIndex);
				if (isSource && isTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_REWIND:
			boolean changedPos = false;
			if (audioService != null && playlist != null) {
				isSource = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isTrack = playlist.isCurrentIndex(trackIndex);
				// For the playing track the player seeks to 0 and the saved progress is cleared;
				// for other tracks only the saved progress is cleared, which needs the cache. Rows
				// redraw so progress indicators update.
				if (isSource && isTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCache != null) audioCache.setProgress(playlist.getUri(trackIndex), 0);
					changedPos = true;
				} else {
					if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(trackIndex), 0);
						changedPos = true;
					}
				}
				if (changedPos) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Deletion goes to the bound cache directly, or through a DELETE intent that
					// starts the cache service; the resulting DELETED broadcast produces the toast
					// in AudioCacheServiceReceiver.
					if (audioCache != null) {
						audioCache.deleteDownload(audioItem.uri);
					} else {
						intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports true, even when its checks meant nothing happened.
		return true;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast12441_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so layout can skip measuring it again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == 0xFFFFFFFF) {
			themeColor = AppUtils.getThemeColor(this);
		}

		// Set when track info was showing or being fetched; forces a fresh playlist load
		boolean showingTrackInfo = false;

		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastHtml = state.getString("LastBad7Html");
			trackInfoItem = state.getParcelable("GettingTrackInfo");
			// A pending info fetch in the bundle also counts as track info showing, which forces a
			// fresh playlist load below.
			if (trackInfoItem != null) showingTrackInfo = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) setStatusText(statusText);

			refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
			refreshVisible = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh launch reads AutoPlayTrack; recreations ignore it so a rotation does
			// not restart playback.
			autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// reaches the receiver registered in onStart. A fresh launch still recomputes refresh
		// visibility, and an expansion in progress resumes the refresh animation.
		if (!Podcast12441_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12441_track_types, R.array.Podcast12441_track_files);
			if (playlistExpandable) {
				refreshVisible = true;
				// A 24-hour maximum age is used normally (86400000 ms); 0 is passed when track
				// info was showing or being fetched.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays; the service receives it later in onServiceConnected.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast12441/podcast_playlist_5";
				expander = expander.addTracks(this,
						R.array.Podcast12441_track_files,
						R.array.Podcast12441_track_titles,
						R.array.Podcast12441_track_descriptions,
						R.array.Podcast12441_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12441_Episode";
				playlist = expander.build();
				updateList();
			}
		}
		else {
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12441_track_types, R.array.Podcast12441_track_files);
				refreshVisible = playlistExpandable;
			}
			if (Podcast12441_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = null;
		Dialog dialog = null;
		switch (id) {
		case 2:
			inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface alertDialog, int which) {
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
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						Podcast12441.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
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
		if (refreshVisible) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Ends with the base class's three-argument overload rather than the platform's
		// one-argument version.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped here; unbinding has already
		// happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {

		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isSource = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isSource && trackIndex != -1) {
					intent = new Intent(this, Podcast12441_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast12441_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					// Breaking here skips the "no current track" toast below.
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.refresh: {
			// The scroll position is saved first so updateList can return to it after the expanded
			// playlist arrives.
			saveScrollState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast12441");
			break;
		}

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		// Shares the player's now-playing text unless it equals the no_track string, followed by
		// the item's uri; without a player track it describes the local current item, and with
		// nothing at all it falls back to the app name.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}

		case R.id.shuffle_mode_off:
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			} else {
				handled = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and player state are written every time the screen leaves the
		// foreground.
		saveScrollState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View v;
				TextView tv;
				v = trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					tv = (TextView) v;
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out,
							// restoring the position saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when isHtmlChanged reports a change; otherwise
					// the dialog opens at once without stream details.
					boolean changed = isHtmlChanged(item.uri);
					if (changed) {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String source = item.uri;
							// Assets sit under the playlist's folder, or under "Podcast12441"
							// without a playlist; for example folder "Podcast12441" and uri
							// "ep1.mp3" open "Podcast12441/ep1.mp3", and an empty folder opens the
							// uri alone.
							String folder = playlist != null ? playlist.folder : "Podcast12441";
							if (folder != null && !"".equals(folder)) {
								source = folder + "/" + source;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(source);
							task.execute(assetFd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog is still shown without details, so the progress dialog gets
							// dismissed.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With no item to fetch, an empty info dialog is posted so the progress dialog
				// still closes.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showTrackInfo(AudioItem.empty(), StreamInfo.empty());
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean show = false;
			if (playlist != null && audioService != null) {
				boolean isSource = playlist.isSamePlaylist(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				if (isSource && track != -1) show = true;
			}
			item.setVisible(show);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast12441_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being recreated for a configuration change and cleared again
		// in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		// Connect to or start audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while this screen is bound.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCache != null) {
			// When the cache is already bound no connection callback follows, so the file setup
			// that onServiceConnected performs is repeated here.
			audioCache.setCurrentFile(AUDIO_CACHE_PLAYLIST_FILENAME);
			audioCache.preloadFile(PLAYLIST_CACHE_FILENAME);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED");
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast12441_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter loses its cache source before the cache reference is cleared below, so rows
		// do not read from an unbound service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// A cache save is requested before unbinding, while the cache reference is still set.
		AudioCacheService.requestCacheSave(this, audioCache);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
		// -1 means no swatch color was found, in which case the previous toolbar color is kept.
		if (toolbarSwatchColor != -1) this.toolbarColor = toolbarSwatchColor;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives both outcomes of SetRingtoneService; each returns without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			} else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * LOADED installs the manager's playlist with repeat OFF and the current shuffle mode, syncs
	 * it with the player, redraws, and saves it back. NOT_LOADED falls back to expanding from
	 * resources. EXPANDED installs the list the same way without saving and always stops the
	 * refresh animation. ERROR stops the animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed before the playlist field is replaced, since it compares against the
				// old list; a service with no playlist counts as playing ours.
				boolean isPlayingThisPlaylist = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap so the previous playlist's shuffle mode carries over to the
				// new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Podcast12441_PlaylistManager.getCurrentPlaylist();
				if (newList == null) return;

				playlist = newList;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylistWithService(playlist);

				updateList();
				// Saving right after loading writes back the list with the repeat and shuffle
				// modes and player state just applied.
				savePlaylist();

				if (isPlayingThisPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Update share action
				supportInvalidateOptionsMenu();
			} else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean isPlayingThisPlaylist = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Podcast12441_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					updateList();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.ERROR").equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The extra must hold the exact name of a PlaylistStatus constant, because
					// valueOf throws IllegalArgumentException for any other text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws every row; DELETED shows a toast only for uris in this playlist;
	 * LOADED for either of this screen's cache files reruns the sync and redraws; ERROR shows the
	 * message when it is non-empty. The other handled actions change nothing on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
				return;
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(uri);
						if (index != -1) {
							Toast.makeText(Podcast12441.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
				return;
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null && (filename.equals(AUDIO_CACHE_PLAYLIST_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast12441.this, message, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	/**
	 * Every player broadcast is ignored unless the service holds this playlist. State changes
	 * redraw the rows, position changes move the seek bar and time label when the bar exists, and
	 * errors go to the title view through setStatusText so they survive recreation.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) return;
				int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
				if (timeCurrentView != null) {
					String timeString = formatTimeForDisplay(position);
					timeCurrentView.setText(timeString);
				}
				return;
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null) setStatusText(message);
				return;
			}
		}
	}

	/**
	 * Runs off the main thread and walks every playlist entry, fixing its cache record against the
	 * files on disk and the player's state. It reads the activity's fields directly. It returns
	 * true when any record changed, and onPostExecute then redraws the rows.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... dummy) {
			AudioCacheService audioCache = Podcast12441.this.audioCache;
			boolean changed = false;

			if (playlist == null || audioCache == null) {
				return changed;
			}

			// keepFiles decides whether downloaded files may be kept at all, and autoDownload
			// whether queued items may start downloading now.
			boolean keepFiles = StorageUtils.isStorageAvailable();
			boolean autoDownload = StorageUtils.isDownloadAllowed();
			if (audioService != null) {
				boolean isSource = playlist.isSamePlaylist(audioService.getPlaylist());
				// When another playlist is playing, an empty item is used, so no entry of this
				// list matches as current.
				AudioItem item = isSource ? audioService.getCurrentItem() : AudioItem.empty();
				int n = playlist.size();
				for (int i=0; i<n && !isCancelled(); ++i) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null) continue;

					String id = audioItem.uri;
					boolean isCurrent = audioItem.isSameAs(item);

					if (audioCache.hasItem(id)) {
						CacheItem cacheItem = audioCache.getItem(id);
						// A kept entry loses its keep flag when its file is missing or storage is
						// unavailable. A downloaded but not kept entry becomes kept when its file
						// exists and is reset to NONE otherwise; for example, a DOWNLOADED item
						// whose file was removed from disk ends up as NONE.
						if (cacheItem.keep) {
							if (!(keepFiles && isCachedFilePresent(audioCache, cacheItem.fileName))) {
								audioCache.setKeep(id, false);
								changed = true;
							}
						} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							if (keepFiles && isCachedFilePresent(audioCache, cacheItem.fileName)) {
								audioCache.setKeep(id, true);
							} else {
								audioCache.setStatus(id, CacheItem.CacheStatus.NONE);
							}
							changed = true;
						}
						CacheItem.CacheStatus status = cacheItem.status;
						// Queued remote, non-live items start downloading when auto download is
						// allowed; an entry still marked playing or streaming that is not the
						// player's current track is set to STOPPED.
						if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								audioCache.download(audioItem.uri, false);
							}
						}
						else if ((status == CacheItem.CacheStatus.PLAYING ||
								status == CacheItem.CacheStatus.STREAMING) && (!isSource || !isCurrent)) {
							// Not expecting item to be playing
							audioCache.setStatus(id, CacheItem.CacheStatus.STOPPED);
							changed = true;
						}
					}

					// The current track's status follows the player: playing becomes STREAMING or
					// PLAYING, paused becomes PAUSED, and any other state leaves the record
					// untouched.
					if (isSource && isCurrent) {
						// Update status for current track
						CacheItem.CacheStatus status;
						if (audioService.isPlaying()) {
							status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
						} else {
							if (!audioService.isPaused()) continue;
							status = CacheItem.CacheStatus.PAUSED;
						}
						audioCache.setStatus(id, status);
						changed = true;
					}
				}
			} else {
				// Without a player only the keep and downloaded checks run; every entry that
				// passes the early continues counts as a change.
				int n = playlist.size();
				for (int i=0; i<n && !isCancelled(); ++i) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null) continue;
					String id = audioItem.uri;

					if (audioCache.hasItem(id)) {
						CacheItem cacheItem = audioCache.getItem(id);
						if (cacheItem.keep) {
							if (keepFiles && isCachedFilePresent(audioCache, cacheItem.fileName)) continue;
							audioCache.setKeep(id, false);
						} else {
							if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;
							if (keepFiles && isCachedFilePresent(audioCache, cacheItem.fileName)) {
								audioCache.setKeep(id, true);
							} else {
								audioCache.setStatus(id, CacheItem.CacheStatus.NONE);
							}
						}
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Nothing is redrawn when the task was cancelled, when no record changed, or when the
			// list view is gone.
			if (isCancelled() || !result || recyclerView == null) return;
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
