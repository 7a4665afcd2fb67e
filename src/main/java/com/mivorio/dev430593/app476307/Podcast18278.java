/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays a Playlist, and AudioCacheService tracks downloads and saved
 * progress for each uri. When the playlist is expandable, Podcast18278_PlaylistManager builds it
 * in the background and replies by local broadcast, and PlaylistManagerReceiver then adopts it,
 * reconciles it with the playlist the audio service holds and refreshes the adapter. Otherwise
 * onCreate builds the playlist straight from resource arrays. onStart binds both services and
 * registers four receivers, and onStop undoes each step, so every service call is guarded by a
 * null or bound check. Setting a track as a ringtone can pass through a system write-settings
 * screen and a storage permission prompt, and the chosen action and index are parked in fields
 * until those answers come back.
 */
package com.mivorio.dev430593.app476307;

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
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Podcast18278 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids. showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog, and
	 * preparing it starts the info fetch. DIALOG_TRACK_INFO then shows whatever the fetch left in
	 * the trackInfo fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while the item id
	 * carries the track index. Values 1 to 3 also serve as permission request codes in
	 * requestStoragePermissionAndSet, so they must differ from each other and from
	 * REQUEST_WRITE_SETTINGS.
	 */
	private static final int MENU_ITEM_AS_RINGTONE = 1;
	private static final int MENU_ITEM_AS_NOTIFICATION = 2;
	private static final int MENU_ITEM_AS_ALARM = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;
	/**
	 * Ringtone kinds sent to SetRingtoneService and named by getRingtoneTypeName, which throws for
	 * any other value. The menu ids above map to them as 1 to 1, 2 to 2 and 3 to 4.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Item whose info is being fetched. It is written to the saved state, so recreating the
	 * activity mid-fetch shows the progress dialog again and restarts the fetch for the same item.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Action and track index held across the permission prompts; -1 means nothing is pending. They
	 * are reset on every decline, cancel and permission result.
	 */
	private int pendingRingtoneType = -1,
	    pendingTrackIndex = -1;
	/**
	 * Last status or error line, restored from saved state and pushed into the track title view.
	 */
	private String statusText;
	/**
	 * Filled once in onCreate from AppUtils.getThemeColor and later passed to AppUtils.getAppName
	 * to build the fallback share text.
	 */
	int analyticsId = -1;
	/**
	 * Track to play once both the playlist and the audio service are ready; -1 means none. It is
	 * read from the launch intent only on a fresh start and is cleared by whichever of
	 * onServiceConnected or refreshAdapter acts on it first.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records a refresh animation that was requested before the refresh menu
	 * item existed. needRefreshAction decides whether that item is kept. playlistExpandable
	 * selects the playlist-manager path. autoPlayPending asks for track 0 to play once the service
	 * is ready. retainedForConfigChange is set while a configuration change retains state and is
	 * cleared in onPause.
	 */
	private boolean refreshInProgress,
	                needRefreshAction,
	                playlistExpandable,
	        autoPlayPending,
	        retainedForConfigChange;
	/**
	 * Uri compared by isNewBadHtml. A live stream whose uri equals it skips the network fetch and
	 * shows empty stream info. It is carried across recreation in the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Info task now running. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask currentTask;
	boolean showingTrackInfo;
	/**
	 * Text shown by the track info dialog. It is kept in fields and saved state so the dialog can
	 * be rebuilt with the same content after recreation.
	 */
	String trackInfoTitle,
	       trackInfoAlbum,
	       trackInfoArtist,
	       trackInfoYear,
	       trackInfoShoutcast,
	       trackInfoDescription;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read in
	 * onPrepareDialog and onSaveInstanceState to fill its sections and capture its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	private int toolbarColor;
	private TextView trackTitleView;
	private Toast toast = null;
	private int previousColor = -536870913,
	            previousTint = -536870913;
	/**
	 * Static switch that gates the download and download-and-play items in the context menu.
	 */
	static private boolean downloadEnabled;
	static private ParentChecker parentChecker = new ParentChecker();
	/**
	 * Created when the activity is constructed, so its posts run on the main thread. Info-task
	 * callbacks use it to touch dialogs from there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Wraps the play intent as a service PendingIntent for the cache service to fire when a
	 * download finishes. With flags 0, an existing PendingIntent whose intent matches apart from
	 * extras is returned unchanged, so callers pass a fresh request code from RequestCodes.next()
	 * to keep each track's index and title.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
												 int trackIndex, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY command for AudioService. The playlist id is added only for a non-null
	 * playlist, and the title only when it is non-empty. A second PendingIntent, built from the
	 * manager's load intent for the saved playlist file, travels inside it under the
	 * PLAYLIST_LOAD_INTENT extra.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast18278_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		Intent loadIntent = Podcast18278_PlaylistManager.createLoadIntent(context, "Podcast18278_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	private AudioService audioService;
	private boolean audioServiceBound = false,
            audioServiceStarting = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound,
	        cacheStarted;
	private boolean ringtoneEnabled = false,
	                notificationEnabled = false,
	                alarmEnabled = false,
	                showShare = false,
	                showShareMenu = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Binding callback for AudioService. The service keeps its playlist only when it already holds
	 * a different non-empty one. If it holds the same playlist, the activity adopts the service's
	 * copy, so the current index and state match what is playing. If it holds none or an empty
	 * one, it is given the activity's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Since we have an explicit service, cast the IBinder object.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The binder's reference may yield null, which is why the playlist block below checks
			// audioService again.
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				// Compare the existing playlist with the playlist in the service
				Playlist playlistFromService = audioService.getPlaylist();
				// A non-empty service playlist that is not the same playlist falls through
				// untouched, and playback of the other playlist continues.
				if (playlistFromService != null && playlistFromService.size() != 0) {
					if (playlist.isSamePlaylist(playlistFromService)) {
						// From here on the activity and the service share one Playlist object, so
						// index, shuffle and repeat changes made here are visible to the service.
						playlist = playlistFromService;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(playlistFromService);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Cache records are reconciled now that the service's playing state can be
				// compared with each item.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();
				// An explicit track from the launch intent wins over autoPlayPending. Both flags
				// are cleared so refreshAdapter does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs whether or not a playlist exists, so onPrepareOptionsMenu can re-evaluate the
			// go-to-current-track item once the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, so later
			// calls still go through its null checks.
			audioServiceBound = false;
		}
	};
	private CacheSyncTask cacheSyncTask;
	/**
	 * Binding callback for AudioCacheService. It selects the cache files, gives the adapter its
	 * cache source and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The same two calls are repeated in onStart when the binding already exists. A LOADED
			// broadcast naming either file triggers another sync in AudioCacheServiceReceiver.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast18278_cache.dat");
			// The audio service is reactivated only when it holds this activity's playlist.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheSource(audioCacheService);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter's cache source is removed so rows stop reading from a disconnected
			// service. audioCacheService itself is kept until onStop.
			cacheBound = false;
			pendingLoadTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheSource((CacheSource) null);
		}
	};
	private CacheSource pendingLoadTask;
	/**
	 * Flipped on each blinker tick. The time text is made visible when the flag was true before
	 * the flip, so visibility alternates from tick to tick.
	 */
	private boolean blinkVisible = false;
	// Toggles the visibility of the current time text
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Each run reschedules itself one second later only while the service reports playing,
			// so a single post starts the loop and a pause ends it. Clearing seekBar in onStop
			// also stops it at the next tick.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 is passed to the seek bar unchanged, and the time text is reset
				// to "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Builds the share text: title, then album, artist and date in parentheses, then the uri, all
	 * inserted into the listening_to string. Example: title "Ep 1", no album, artist "Ann" and a
	 * date give "Ep 1 (Ann, <date>) <uri>". With no title the description is just the uri, and
	 * with neither it is empty.
	 */
	private String getTrackDescription(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album,
						artist = audioItem.artist,
						year = audioItem.date;
				boolean hasAlbum = (album != null && album.length() > 0),
						hasArtist = (artist != null && artist.length() > 0),
						hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of album, artist or date is
				// present; the entries are comma-separated in that order.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) {
							// The stored date string is parsed and reformatted in the abbreviated
							// locale date style before it is appended.
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date releaseDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, releaseDate.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				description = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Parks the action and index first so the permission and dialog callbacks can find them later.
	 * With storage permission already granted, it sets the sound at once and clears the pending
	 * values. Otherwise it prompts, using the menu group id as the request code, which
	 * onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void requestStoragePermissionAndSet(final int ringtoneType, final int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;
		int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the app's own dialog comes first,
			// and only its OK button leads to the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast18278.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									// Cancel, and any other button, drop the pending request, as
									// does dismissing the dialog through the cancel listener
									// below.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Maps the menu group id to the ringtone type: AS_RINGTONE to 1, AS_NOTIFICATION to 2
			// and AS_ALARM to 4.
			switch (ringtoneType) {
				case MENU_ITEM_AS_RINGTONE:
					setAsRingtoneOrSound(index, RINGTONE_TYPE_RINGTONE);
					break;

				case MENU_ITEM_AS_NOTIFICATION:
					setAsRingtoneOrSound(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;

				case MENU_ITEM_AS_ALARM:
					setAsRingtoneOrSound(index, RINGTONE_TYPE_ALARM_SOUND);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.action.LOAD",
				null, this, Podcast18278_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18278_playlist.json");
		loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Finishes a stream info fetch. The task and pending item are cleared at once, while the
	 * dialog work is posted to the main-thread handler, because it touches dialogs and views. A
	 * non-empty stream song title is appended to the episode title after a blank line.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo jsonInfo) {
		// Done getting track info. Clean up, and update the dialog for the track if necessary.
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// StreamInfo.empty() is compared by reference, so only that exact object or
					// null counts as no info, and both leave the title alone and the status text
					// empty.
					if (jsonInfo != null && jsonInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (jsonInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + jsonInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Status lines are joined with the platform line separator: online or
						// offline, then current and unique listeners, peak, maximum and bitrate.
						shoutcastInfo += ((jsonInfo.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								newline +
								getString(R.string.metadata_current_listeners,
										jsonInfo.currentListeners, jsonInfo.uniqueListeners);
						shoutcastInfo += newline +
								getString(R.string.metadata_peak_listeners, jsonInfo.peakListeners);
						shoutcastInfo += newline +
								getString(R.string.metadata_max_listeners, jsonInfo.maxListeners);
						shoutcastInfo += newline +
								getString(R.string.metadata_bitrate, jsonInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Streams carry no tags, so album, artist and year are blanked, and their
					// sections hide in onPrepareDialog.
					trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the
					// sections rather than leaving the dialog as it was.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If writing is now allowed and a request is
		// still parked, the flow continues to the storage permission step; otherwise the parked
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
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
	public void onClick(View v) {
		// Handles the transport buttons. Play always hands the activity's playlist to the service,
		// while previous and next go through the service only when it holds this playlist, and
		// otherwise just move the local cursor.
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast18278");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				// With the service on another playlist, previous and next only move the local
				// cursor and redraw the list; nothing plays.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles SEQUENTIAL to SHUFFLE and every other mode to SEQUENTIAL. The toast appears
			// even without a playlist, and only the playlist is changed, not the service.
			Playlist.ShuffleMode currentMode = getShuffleMode(),
					newMode = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ?
							Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
			}
			if (playlist != null) {
				playlist.shuffleMode = newMode;
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is
			// no playlist. setRepeatMode also updates the service and the stored preference.
			Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF,
					newMode = null;
			switch (currentMode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, because onCreateItemContextMenu adds every entry with
		// the index as its id. An id of -1, or an unknown group, goes to the superclass; every
		// handled group returns true even when its guards stop it from doing anything.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		PendingIntent pendingIntent;
		Intent intent;
		switch (groupId) {
			// Setting a sound takes up to three steps: the write-settings grant, which
			// canWriteSettings checks only on Android M and later, then storage permission, then
			// setAsRingtoneOrSound. The enabled flags gate each kind.
			case MENU_ITEM_AS_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_ITEM_AS_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(MENU_ITEM_AS_RINGTONE, index);
					}
				}
				break;

			case MENU_ITEM_AS_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_ITEM_AS_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(MENU_ITEM_AS_NOTIFICATION, index);
					}
				}
				break;

			case MENU_ITEM_AS_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_ITEM_AS_ALARM, index);
					} else {
						requestWriteSettingsPermission(MENU_ITEM_AS_ALARM, index);
					}
				}
				break;

			// Shares the tapped track's description as plain text. When there is no playlist or
			// the item is missing, a toast is shown and nothing is started.
			case MENU_ITEM_SHARE:
				if (showShare) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String shareString = getTrackDescription(selectedItem);
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to, AppUtils.getAppName(
										this, analyticsId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) startActivity(sendIntent);
				}
				break;

			// Only parks the item and shows the progress dialog; onPrepareDialog starts the actual
			// fetch.
			case MENU_ITEM_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingTrackItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Only remote, non-live items can be downloaded. The cache service receives a
			// PendingIntent that plays this index, for it to fire once the download completes.
			case MENU_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()) {
						if (audioItem.type.isLiveStream()) break;
						// A fresh request code keeps this PendingIntent from being merged with one
						// made for another track, since the intents differ only in extras.
						int requestCode = RequestCodes.next();
						pendingIntent = createPlayPendingIntent(this, playlist,
								index, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true, pendingIntent);
							} else {
								// Fall back onto sending an Intent, in case the Service
								// got garbage collected
								intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								// The fallback intent carries the same uri, autoplay flag and
								// PendingIntent that the direct call passes.
								intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
										pendingIntent);
								this.startService(intent);
							}
							// Log an event
							getEventCategory();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast18278");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same as download-and-play, but with no autoplay and no PendingIntent.
			case MENU_ITEM_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()) {
						if (audioItem.type.isLiveStream()) break;
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case MENU_ITEM_CANCEL_DOWNLOAD:
				// Cancelling works only through a bound cache service; unlike download and delete,
				// there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case MENU_ITEM_STREAM:
				// Do the same as "play track"
			case MENU_ITEM_PLAY:
				// playTrack sets the index, hands the playlist to the service and resumes from the
				// saved progress when the cache service knows it.
				playTrack(index);
				// Log an event
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast18278");
				break;

			case MENU_ITEM_PAUSE:
				// Pause and stop act only when the service holds this playlist and is on the
				// tapped index; any other row is ignored.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_ITEM_STOP:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_ITEM_REWIND:
				// Rewinding needs a bound audio service even for a track that isn't current. For
				// the current track it seeks to 0; for any track it resets the cache's saved
				// progress, so playTrack's next SEEK_TO starts at 0.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						refresh = true;
					}
					// The list is redrawn only when something was actually reset, so rows showing
					// saved progress update.
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_ITEM_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletes the downloaded copy, directly or through a DELETE intent to the
						// cache service. AudioCacheServiceReceiver toasts when the DELETED
						// broadcast names a uri in this playlist.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The RecyclerView and its layout manager are set up before any playlist work, because
		// refreshAdapter and restoreScrollPosition both use them.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast18278_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// analyticsId starts at -1 and is filled here once.
		if (analyticsId == -1) analyticsId = AppUtils.getThemeColor(this);
		boolean needToGetPlaylist = false;
		if (savedInstanceState != null) {
			// Resume state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch cut off by recreation forces a fresh playlist load below, so the
			// restored item can be looked up again.
			if (pendingTrackItem != null) needToGetPlaylist = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status line is pushed to the view right away.
			if (statusText != null) setStatusText(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Check for autoplay
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Auto-play is read only when there is no saved state, so recreating the activity
			// doesn't start the track again.
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle: an expandable playlist is loaded, or expanded, through the
		// manager; a fixed one is built here from resource arrays. When the manager is busy, the
		// result arrives later by broadcast, so only the flags and the animation are set.
		if (!Podcast18278_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast18278_track_types,
					R.array.Podcast18278_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a max age of 0 rather than DateUtils.DAY_IN_MILLIS when track info was
				// showing or being fetched before recreation.
				loadPlaylist((showingTrackInfo || needToGetPlaylist) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Four parallel resource arrays supply file, title, description and type for each
				// track. The item class name is set to the episode activity's class name.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Podcast18278/podcast_playlist_20";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Podcast18278_track_files,
						R.array.Podcast18278_track_titles,
						R.array.Podcast18278_track_descriptions,
						R.array.Podcast18278_track_types);
				playlistExpander.source = Playlist.PlaylistSource.MANUAL;
				// In onCreate both playlist and audioService are still null, because binding
				// starts in onStart, so this yields SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				playlistExpander.shuffleMode = shuffleMode;
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.itemClassName =
						"com.mivorio.dev430593.app476307.Podcast18278_Episode";
				playlist = playlistExpander.build();
				// audioCacheService is still null here, so the adapter gets its cache source
				// later, from cacheConnection.
				refreshAdapter();
			}
		} else {
			// After recreation, the saved value of playlistExpandable is kept; it is recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast18278_track_types,
						R.array.Podcast18278_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast18278_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adViewLayout);
		// Reads the display rotation at creation into displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs. Cancelling the progress dialog cancels the fetch and
		// calls removeDialog, so the next showDialog runs onCreateDialog and onPrepareDialog again
		// and starts a new fetch.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel with no running task leaves the dialog to close by itself and
						// keeps pendingTrackItem.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
				dialog = builder
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing by OK or cancel clears showingTrackInfo, so the saved
								// state doesn't reopen the dialog.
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
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar only when showShareMenu is set and removed
		// otherwise. The refresh item's reference is kept only while it is needed, for the start
		// and stop animation calls.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Change icon if shown in the toolbar
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a refresh animation that was requested before this menu existed.
			if (refreshInProgress) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands off to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the banner into the same layout used in onCreate.
		super.onDelayedAdLoad();
		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adViewLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch and drops the service reference; unbinding has already happened
		// in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns consumed, or the superclass result when nothing here handled the item. The
		// shuffle and repeat items fall back to the superclass when there is no playlist.
		boolean consumed = true;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			// Store the scroll position before resetting the adapter
			savePlaybackState();
			expandPlaylist();
			// Log an event
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast18278");
		} else if (itemId == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		} else if (itemId == R.id.share) {
			// Share text prefers what the service reports: its now-playing text, unless it equals
			// the no_track placeholder, followed by the current item's uri. Failing that it uses
			// the playlist's current item, and finally an app-name line.
			String shareString = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareString += getString(R.string.listening_to, title);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null) {
					if (shareString.length() > 0) shareString += " ";
					shareString += nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Used only when the service has no current track and the playlist has a current
				// index.
				shareString = getTrackDescription(playlist.getCurrentItem());
			}
			if (shareString.length() == 0) {
				shareString = getString(R.string.listening_to, AppUtils.getAppName(
						this, analyticsId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(sendIntent);
		} else if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = mode;
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = mode;
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.goto_current_track) {
			Intent episodeIntent = null;
			if (playlist != null && audioService != null) {
				// The episode screen opens only when the service holds this playlist and a current
				// index exists. This is the same test onPrepareOptionsMenu uses to show the item.
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isServicePlaylist && currentTrack != -1) {
					episodeIntent = new Intent(this, Podcast18278_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", currentTrack);
					// The playlist is passed to the episode activity through the manager's static
					// holder; only the index travels in the intent.
					Podcast18278_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (episodeIntent != null) {
				startActivity(episodeIntent);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
		} else {
			consumed = false;
		}
		return (consumed || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		// Saves the scroll position and the playlist state on every pause, so
		// restoreScrollPosition can return to the same row.
		super.onPause();
		savePlaybackState();
		// Cleared here, after any earlier retention, so the flag reflects only a retention that
		// follows this pause.
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For the info dialog it fills each section and hides heading,
		// rule and text together when a value is empty. For the progress dialog it starts the
		// right fetch for the pending item.
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView, lineView;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Without showingTrackInfo set, or before the view exists, the dialog is left as
				// it was.
				if (!showingTrackInfo || trackInfoView == null) break;
				// An empty or null title shows the track_has_no_title string instead.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? (trackInfoTitle) : getString(R.string.track_has_no_title));
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is 0 for fresh info and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = pendingTrackItem;
				// With no pending item, for example when the fetch finished before recreation, the
				// progress dialog is removed on a later message rather than here during
				// preparation.
				if (audioItem == null) {
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
					break;
				}
				if (audioItem.type.isLiveStream()) {
					// A live stream whose uri matches lastBadHtml is shown at once with empty
					// stream info, and no task is started.
					boolean isNew = isNewBadHtml(audioItem.uri);
					if (!isNew) {
						showTrackInfo(audioItem, StreamInfo.empty());
					} else {
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}
						};
						// Re-parked so a save during the fetch still records the item;
						// showTrackInfo clears it on completion.
						pendingTrackItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						currentTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				} else {
					// Files and assets are read through an info task. The callback below clears
					// the task and dialog, then fills the fields from the tags.
					pendingTrackItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The task is cleared and the progress dialog removed before the
							// result is shown. An empty title falls back to the playlist item's
							// title; tags that can't be read leave album, artist and year empty.
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							String title = info != null ? info.title : null;
							trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						currentTask = assetInfoTask;
						try {
							String path = audioItem.uri;
							// Asset paths are prefixed with the playlist's folder, or with
							// "Podcast18278" when there is no playlist. Example: uri "ep1.mp3"
							// with folder "Podcast18278" opens "Podcast18278/ep1.mp3", while an
							// empty or null folder leaves the uri as it is.
							String assetFolder = (playlist != null) ? playlist.folder : "Podcast18278";
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + path;
							}
							assetInfoTask.execute(getAssets().openFd(path));
						} catch (IOException assetEx) {
							// When the asset can't be opened, the fetch is abandoned and the
							// dialog shows the playlist item's title and description alone.
							assetEx.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						// Any other item is fetched by uri through RemoteInfoTask, with the same
						// callback.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						currentTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only while the service holds this playlist and a
		// current index exists; onServiceConnected and the playlist receiver invalidate the menu
		// so this runs again.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isServicePlaylist && currentTrack != -1) {
					enabled = true;
				}
			}
			gotoItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The request code is the menu group id passed by requestStoragePermissionAndSet, and it
		// picks the ringtone type. An empty result array counts as a denial.
		switch (requestCode) {
			case MENU_ITEM_AS_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex,
							RINGTONE_TYPE_RINGTONE);
				}
			}
			break;

			case MENU_ITEM_AS_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex,
							RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
			}
			break;

			case MENU_ITEM_AS_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex,
							RINGTONE_TYPE_ALARM_SOUND);
				}
			}
			break;

			// Codes that aren't ours go to the superclass.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The parked request is cleared after every result, including codes handled by the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED manager status
		// re-expands, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast18278_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being retained for a configuration change; onPause clears the flag
		// again.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Keys here must match those read in onCreate. The pending item is written only when a
		// fetch is under way.
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		// refreshInProgress is stored under this key so onCreate can replay a refresh animation
		// that hadn't started.
		savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the play-mode preference into the playerType field.
		playerType = PodcastPreferences.getPlayMode(this);
		// audioServiceStarting stops a second bind while the first is in flight; playTrack sets it
		// too. onStop resets both flags.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after unbindService
		// in onStop. If it is already bound, only the cache files are reselected.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast18278_cache.dat");
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so each start registers it once.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast18278_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stop the cache sync task if running
		if (cacheSyncTask != null) {
			// The sync task is cancelled before audioCacheService is released below.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		// The adapter drops its cache source before the cache service is unbound, so rows stop
		// reading from it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheSource((CacheSource) null);
		// Tell the cache service to save its state
		AudioCacheService.requestCacheSave(this, audioCacheService);
		// requestCacheSave has already received the current reference, which may be null if the
		// cache service never connected. The service and its flags are reset here so the next
		// onStart binds again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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
		// Clearing these views makes setStatusText look its view up again, and stops
		// progressUpdater and position broadcasts from writing to a detached seek bar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tint) {
		// A colour of -1 leaves the previous toolbar colour in place.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int index) {
		// Opens the episode screen for the tapped row once the interstitial has been handled;
		// negative indices are ignored.
		if (index < 0) return;
		Intent intent = new Intent(this, Podcast18278_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode activity gets the playlist from the manager's static holder, so it must be
		// set before launching.
		Podcast18278_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityLauncher launcher = new ActivityLauncher(this, intent);
		AdLoader.showInterstitial(this, launcher);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Builds the long-press menu. Each entry has the action as its group and the track index
		// as its id. Uncached remote items get download and stream options; local, asset and
		// cached items get play, pause, stop and delete. All of these need a bound cache service,
		// while share depends only on showShare.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem audioItem = playlist.getItem(index);
		// Update the header
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			if (audioItem != null &&
					(audioItem.isRemote() && !audioItem.isLocal()) &&
					!audioCacheService.isAvailable(audioItem.uri)) {
				// Download options (only for tracks from a cacheable source)
				if (downloadEnabled) {
					CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.uri);
					// Download entries are offered only when the item is not queued, downloading,
					// downloaded or playing. Download-and-play is also hidden while the item
					// streams.
					if (downloadStatus != CacheItem.CacheStatus.QUEUED &&
							downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
							downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
							downloadStatus != CacheItem.CacheStatus.PLAYING) {
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, index, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_ITEM_DOWNLOAD, index, 0,
								R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only while the item is downloading.
				if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(MENU_ITEM_CANCEL_DOWNLOAD, index, 0,
							R.string.audio_context_menu_cancel_download);
				}
				// Allow streaming when the track isn't downloaded or in use
				CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
				// Stream is offered unless the item is streaming, downloading, downloaded or
				// playing.
				if (streamStatus != CacheItem.CacheStatus.STREAMING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
						streamStatus != CacheItem.CacheStatus.PLAYING) {
					menu.add(MENU_ITEM_STREAM, index, 0,
							R.string.audio_context_menu_stream);
				}
				// True only when the service holds this playlist and the row is its current index,
				// so the audioService calls below run only on a bound service.
				boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(index);
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(MENU_ITEM_PAUSE, index, 0,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_ITEM_STOP, index, 0,
							R.string.audio_context_menu_stop);
					// Rewind appears when the service position is past 0, or, for a row that isn't
					// current, when the cache holds saved progress above 0.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_ITEM_REWIND, index, 0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(MENU_ITEM_REWIND, index, 0,
							R.string.audio_context_menu_rewind);
				}
			} else {
				boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(index);
				// Here the state comes from playlist.state, which syncWithServicePlaylist copies
				// from the service, rather than from direct service calls.
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this exact row is current and playing. Pause is offered
				// while it is playing or preparing, and stop in any state but stopped.
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(MENU_ITEM_PLAY, index, 0,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_ITEM_PAUSE, index, 0,
								R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_ITEM_STOP, index, 0,
								R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_ITEM_REWIND, index, 0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(MENU_ITEM_REWIND, index, 0,
							R.string.audio_context_menu_rewind);
				}
				// Delete is offered only when the cache reports a stored copy.
				if (audioItem != null &&
						audioCacheService.isAvailable(audioItem.uri)) {
					menu.add(MENU_ITEM_DELETE, index, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}
		if (showShare) {
			menu.add(MENU_ITEM_SHARE, index, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18278_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		// Reachability of the parent screen is decided by the shared static checker with the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its name in shared preferences
	 * under REPEAT_MODE. One toast is reused, so rapid taps replace its text instead of queueing
	 * toasts. Passing null, as the menu items do, skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String titleText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				editor.commit();
			}
		}
		if (titleText != null && titleText.length() > 0) {
			if (titleText != null && titleText.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(titleText);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener okCancelListener,
									   DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okCancelListener)
				.setNegativeButton(android.R.string.cancel, okCancelListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void savePlaybackState() {
		if (layoutManager == null) return;
		// Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
		// playlist's state name and current index. restoreScrollPosition reads listIndex back.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) position = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void setStatusText(String text) {
		statusText = text;
		// The view is looked up once and cached; onStop clears the cache so a recreated layout is
		// found again.
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * False for a missing service or an empty name; otherwise it checks that the file exists at
	 * the path the cache service gives.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True whenever the service holds a playlist that is the same as this one, whether or not
	 * anything is playing.
	 */
	private boolean isServicePlayingPlaylist() {
		// audioService should always be non-null under these conditions
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * False for a null uri, and also when the uri equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
		// Parks the request before the dialog. OK opens the system write-settings screen for this
		// package, and its result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse(
										"package:com.mivorio.dev430593.app476307"));
								startActivityForResult(writeSettingsIntent,
										REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void playTrack(int trackIndex) {
		// The playlist's index is set before the item is looked up, so the service starts from
		// this track.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		// The item comes from the adapter. Without an adapter or a bound service nothing plays,
		// although the index has already moved.
		if (playlistAdapter != null) selectedItem = (AudioItem) playlistAdapter.getItem(trackIndex);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(selectedItem.uri);
				// Saved progress of 0 or more is sent as SEEK_TO, so a rewound track starts at 0.
				// A negative value adds no seek extra.
				if (progress >= 0) {
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}
			}
			startService(playIntent);
			// The title view is looked up again on its next update.
			trackTitleView = null;
			// If the service isn't bound yet, the play intent doubles as the bind intent, and
			// audioServiceStarting keeps onStart from binding again.
			if (!audioServiceBound) {
				audioServiceStarting = true;
				bindService(playIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setAsRingtoneOrSound(int index, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for ringtones. The first failure shows a toast and stops. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// hasTelephony returns true when no TelephonyManager is available, so this check only
		// blocks devices whose phone type is NONE.
		if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Accepts only the three RINGTONE_TYPE values; every caller in this class passes one of those
	 * constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				return getString(R.string.notification_sound);
			case RINGTONE_TYPE_ALARM_SOUND:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static String getEventCategory() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Podcast18278_PlaylistManager.class);
		// We set a few properties now that will be stored in the expander
		// and used if the playlist is saved
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The playlist shell built here carries name, source, shuffle, repeat and item class, and
		// it is parked in the manager before the EXPAND request goes out.
		playlistExpander.name = "Podcast18278/podcast_playlist_20";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName =
				"com.mivorio.dev430593.app476307.Podcast18278_Episode";
		// Store the playlist in the Playlist Manager
		Podcast18278_PlaylistManager.setCurrentPlaylist(
				playlistExpander.build());
		// The manager is sent the ids of the four parallel arrays, the playlist file name and a
		// request to save after expanding.
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast18278_track_files);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast18278_track_titles);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast18278_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast18278_track_types);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18278_playlist.json");
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	private void refreshAdapter() {
		if (recyclerView == null) return;
		// Creates the adapter once and afterwards only swaps its playlist and cache source, then
		// restores the saved scroll row.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast18278));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
			}
		}
		restoreScrollPosition();
		// Auto-play waits until both the playlist and the service exist; otherwise
		// onServiceConnected handles it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Play a track
				boolean makesSense = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different playlist.
				// Example: autoPlayTrack 3 with the service paused on this same playlist plays
				// nothing, and the request is still cleared.
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && !makesSense)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// With no specific track, track 0 plays under the same stopped or paused-elsewhere
				// rule, and the pending flag is cleared below.
				boolean makesSense = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && !makesSense)) {
					playTrack(0);
				}
			} else return;
			// We've handled the pending auto-play
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode sm = null;
		// sm is always null at this check, so the mode comes from the playlist, then the service,
		// then SEQUENTIAL.
		if (sm == null) {
			if (playlist != null) sm = playlist.shuffleMode;
			else if (audioService != null) sm = audioService.getShuffleMode();
			else sm = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return sm;
	}

	/**
	 * Scrolls to the row stored by savePlaybackState, defaulting to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M no grant is needed, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			result = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, the action view expands and the flag is cleared. Without it,
	 * only refreshInProgress is set, and onCreateOptionsMenu starts the animation once the item
	 * exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshInProgress = false;
	}

	/**
	 * The playlist reaches the manager through its static holder, set just before the SAVE intent
	 * names the file to write.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.action.SAVE",
				null, this, Podcast18278_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18278_playlist.json");
		Podcast18278_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Takes over the current track and state of the service's playlist, then hands the playlist to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Only called after the field playlist has been set to newPlaylist. If the service holds a
		// different playlist, it returns before handing over, so the service keeps playing its
		// own.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Check that the current track matches. If it
					// doesn't, see if we can match the currently
					// playing track
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if that slot in the new list holds the
					// item actually playing; otherwise the item is found by identity, then by uri.
					// Example: service index 4 while the playing item now sits at 6 gives indexOf
					// 6, and the index is set to 6.
					if (currentTrack == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							// Fall back to matching the Uri
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// When no match is found, currentTrack stays -1 and the new playlist's index
					// is left unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// In any case, copy the service's player state
				newPlaylist.state = audioService.getState();
			}
			// Reached when the service had no playlist or holds the same one; the service is then
			// given the new object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Runs off the main thread and reconciles the cache service's record for every playlist item
	 * with the files on storage and with what the service is playing. It reads the activity's
	 * fields directly, except the cache service, which it copies once at the start; onStop still
	 * cancels it before audioCacheService is released. The loop checks isCancelled on each item.
	 * The result is a Boolean saying whether any record changed.
	 */
	private final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			AudioCacheService audioCacheService = Podcast18278.this.audioCacheService;
			boolean notify = false;
			CacheItem cacheItem;
			AudioItem currentItem;
			int len;
			if (playlist != null && audioCacheService != null) {
				// Storage and download availability are read once per run, not per item.
				boolean isExternalStorageMounted = StorageUtils.isStorageAvailable();
				boolean isDownloadAllowed = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean serviceIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// A placeholder from AudioItem.empty() stands in when the service holds
					// another playlist.
					currentItem = (serviceIsPlaylist) ? audioService.getCurrentItem() :
							AudioItem.empty();
					len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String fromUri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if (audioCacheService.hasItem(fromUri)) {
							cacheItem = audioCacheService.getItem(fromUri);
							// A kept record loses its keep flag once its file is gone or storage
							// is unmounted. A DOWNLOADED record without keep is marked kept if its
							// file exists, or reset to NONE if not.
							if (cacheItem.keep) {
								// The kept file is no longer there
								if (!(isExternalStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setKeep(fromUri, false);
									notify = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (isExternalStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setKeep(fromUri, true);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
								notify = true;
							}
							CacheItem.CacheStatus itemStatus = cacheItem.status;
							// Resume queued downloads
							if (isDownloadAllowed && itemStatus == CacheItem.CacheStatus.QUEUED) {
								// Queued downloads resume only for remote, non-live items and only
								// when downloads are allowed.
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									audioCacheService.download(audioItem.uri, false);
								}
							} else if ((itemStatus == CacheItem.CacheStatus.PLAYING ||
									itemStatus == CacheItem.CacheStatus.STREAMING) &&
									(!serviceIsPlaylist || !isCurrentItem)) {
								// A PLAYING or STREAMING record for an item the service isn't on
								// is set to STOPPED.
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
								notify = true;
							}
						}
						// The service's current item is set from the live player even when the
						// cache had no record for it: STREAMING or PLAYING while it plays, PAUSED
						// while paused. A stopped service leaves the record unchanged.
						if (serviceIsPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(fromUri,
											CacheItem.CacheStatus.STREAMING);
								} else {
									audioCacheService.setStatus(fromUri,
											CacheItem.CacheStatus.PLAYING);
								}
								notify = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(fromUri,
										CacheItem.CacheStatus.PAUSED);
								notify = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; play states are left
					// untouched.
					len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String fromUri = audioItem.uri;
						if (audioCacheService.hasItem(fromUri)) {
							cacheItem = audioCacheService.getItem(fromUri);
							if (cacheItem.keep) {
								// The kept file is no longer there
								if (!(isExternalStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setKeep(fromUri, false);
									notify = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (isExternalStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setKeep(fromUri, true);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
								notify = true;
							}
						}
					}
				}
			}
			return notify;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the run wasn't cancelled and changed at least one
			// record.
			if (!isCancelled() && ((Boolean) result) &&
					recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String errorMessage, fromUri;
			// STATUS_CHANGE redraws every row, because the broadcast is not matched to a single
			// row here.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The toast appears only when the deleted uri belongs to this playlist.
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast18278.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// A load of either cache file selected in onStart or cacheConnection starts a
				// fresh CacheSyncTask and redraws the list.
				if (fromFile != null &&
						(fromFile.equals("audio_cache.dat") ||
								fromFile.equals("Podcast18278_cache.dat"))) {
					// (Re-)sync data (e.g. after startup)
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty or missing error messages are dropped.
				errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast18278.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String errorMessage;
			// Every broadcast is ignored unless the service holds this playlist.
			if (!isServicePlayingPlaylist()) return;
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while a seek bar is attached; onStop clears
				// it.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// The error text replaces the status line and is saved with it across recreation.
				errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// makesSense is computed against the old playlist, before it is replaced, and is
				// true when the service has none or holds the same one.
				boolean makesSense = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Shuffle is read before the playlist is replaced, so the new playlist keeps the
				// old playlist's mode, or the service's, or SEQUENTIAL. Repeat is always reset to
				// OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager =
						Podcast18278_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync, adapter refresh and save run in that order, so auto-play in
					// refreshAdapter sees the service already carrying the adopted playlist.
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (makesSense) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start from scratch with a new playlist
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, but without saving, since the expand request
				// already asked the manager to save, and it also ends the refresh animation.
				boolean makesSense = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager =
						Podcast18278_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (makesSense) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				// valueOf throws IllegalArgumentException for a name outside PlaylistStatus; only
				// ERROR_EXPANDING gets special handling, which stops the animation.
				if (statusName != null) status = PlaylistStatus.valueOf(statusName);
				if (status != null) {
					// Deal with any status conditions that need special handling
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

}
