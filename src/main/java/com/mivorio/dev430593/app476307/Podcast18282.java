/*
 * An activity that lists podcast episodes in a RecyclerView and drives playback through a bound
 * AudioService and a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or requested from the Podcast18282_PlaylistManager service, which loads, expands and
 * saves it in the background and reports back by local broadcast to PlaylistManagerReceiver.
 * onStart binds both services and registers the four local receivers, and onStop saves the
 * playlist, cancels the cache task, unbinds and unregisters, so every service and receiver
 * reference is valid only between those two calls. The playlist field is shared by the adapter,
 * the context menus, the broadcast receivers and the background PlaylistCacheTask. That task
 * brings per-track cache states in line with storage and the player. Long-press menus encode the
 * action in the group id and the row in the item id, and onContextItemSelected decodes both.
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
import android.content.res.Resources;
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
 * The activity registers itself as the click, item-click and context-menu listener, so the
 * PlaylistAdapter built in refreshList sends row taps and long presses back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast18282 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The three ringtone codes serve both as permission request codes and as the type that
	 * requestWritePermission and onRequestPermissionsResult switch on. They must stay distinct
	 * from each other and from WRITE_SETTINGS_PERMISSION, which is the activity-result code for
	 * the system write-settings screen.
	 */
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	private static final int WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Gates the download entries in onCreateItemContextMenu. Because it is static, its value is
	 * shared by every instance of this activity.
	 */
	private static boolean showDownloadOptions;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous, so
	 * nearly every caller checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound becomes true only in cacheConnection. cacheBindRequested stops onStart from
	 * issuing a second bind while one is still pending, and onStop clears both together.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the most recent PlaylistCacheTask so that onStop can cancel it. startCacheTask
	 * replaces the reference on every call.
	 */
	private PlaylistCacheTask cacheTask;
	private View infoView;
	/**
	 * The track-info fields hold the text for dialog 2. They are written by showTrackInfo or the
	 * tag listener, saved in onSaveInstanceState and restored in onCreate, so onPrepareDialog can
	 * refill the dialog after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while dialog 3 is fetching info for this item. onPrepareDialog reads it to choose a
	 * task. It is saved under GettingTrackInfo, and a non-null restored value makes onCreate treat
	 * the info dialog as showing.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under LastBad7Html. When it equals a live stream's uri, onPrepareDialog
	 * shows empty stream info at once instead of starting a StreamInfoTask.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager service. In that case
	 * the playlist arrives later through PlaylistManagerReceiver, and onStop and onRestart save or
	 * reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the audio service exist. The
	 * service connection and refreshList clear it after acting.
	 */
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * showRefreshButton can run before the options menu exists. startProgressWhenReady remembers
	 * that request, onCreateOptionsMenu expands the refresh item once it finds it, and both flags
	 * are saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSource pendingLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Kept so onCreate can put the last error or status text back into the track_title view after
	 * recreation.
	 */
	private String statusText;
	/**
	 * -1 marks the theme colour as not yet read. onCreate fills it from AppUtils, and it is passed
	 * to AppUtils.getAppName when building fallback share text.
	 */
	int themeColor = -1;
	/**
	 * -1 means no ringtone request is in flight. These two fields carry the request type and track
	 * index across the rationale dialog, the write-settings screen and the permission callback,
	 * and each of those paths resets them to -1 when it finishes or is refused.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by setRepeatMode, so repeated taps on the repeat control change the text
	 * of a single toast instead of queuing several.
	 */
	private Toast toast = null;
	private int defaultColor = 0xDFFFFFFF;
	private int defaultIconColor = 0xDFFFFFFF;
	/**
	 * audioServiceRequested blocks a second bind from onStart or playTrack while the first is
	 * pending. onStop clears both flags after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the framework constructs the activity on the main thread, so runnables posted
	 * here run on the UI thread even when a track-info task calls back from elsewhere.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * A track index from the AutoPlayTrack extra, read only on a fresh launch; -1 means none.
	 * Whichever of audioConnection or refreshList first has both the playlist and the service
	 * plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService instance through the ServiceBinder's reference. It then either
	 * adopts the service's playlist or hands over this screen's one, and starts any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this screen's one. A
				// different, non-empty playlist is left alone, so playback started from another
				// playlist keeps running.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Taking the service's own instance means the list and the player share
						// one current index and state, and the adapter is switched to the same
						// object.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The cache task needs both services. It is started here and also when the cache
				// service connects, so it runs whichever connection completes last.
				startCacheTask();
				// An explicit auto-play track wins over pendingRefresh, and both are cleared so
				// refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Rebuilding the menu lets onPrepareOptionsMenu show goto_current_track now that the
			// service can be queried.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Connects the cache service. It selects the shared cache file, preloads the one for this
	 * screen, gives the adapter its cache source and starts reconciling cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The LOADED broadcast for either of these two file names makes
			// AudioCacheServiceReceiver rerun the cache task once the data is in memory.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast18282_cache.dat");
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			startCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The adapter loses its cache source on disconnect so rows stop querying a service
			// that is gone. audioCacheService itself is cleared only in onStop.
			cacheBound = false;
			pendingLoadTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};

	// Toggles the visibility of the current time view.
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkVisible holds the visibility to apply on this tick. Flipping it afterwards
				// makes successive ticks alternate between visible and invisible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position. It schedules itself again after
	 * 1000 ms only while the service is playing, so it stops on pause or stop and has to be posted
	 * again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is passed to the seek bar unchanged, and the label shows
					// 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Used for download-and-play: the cache service is given this PendingIntent to fire when the
	 * download finishes. The system treats PendingIntents that differ only in extras as the same
	 * one, so each call needs a distinct requestCode to keep the track index of one download from
	 * overwriting another's.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService. It carries the track index, player type,
	 * playlist id and the manager's action prefix, plus a nested PendingIntent that asks the
	 * playlist manager to load the saved playlist file, which the service can fire without this
	 * activity.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast18282_PlaylistManager.getActionPrefix());
		// The title extra is left out when the title is null or empty.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}
		Intent loadIntent = Podcast18282_PlaylistManager.createLoadIntent(context, "Podcast18282_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(),
				loadIntent, 0));
		return intent;
	}

	/**
	 * Lower-cases the event prefix and appends the suffix, so "Podcast" becomes "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		String gtmEvent = "Podcast";
		return gtmEvent.toLowerCase() + "" + "_event";
	}

	/**
	 * Builds the share text for one item, wrapped in the listening_to string. With no title the
	 * text is just the uri. Otherwise it is the title, then an optional parenthesis of artist,
	 * album and an abbreviated date joined by ", ", then a space and the uri. For example, title
	 * "T", artist "A", album "B" and uri "u" give "T (A, B) u". A null item gives listening_to
	 * with empty text.
	 */
	private String buildTrackDescription(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.title;
			if (trackDescription == null || trackDescription.length() <= 0) {
				trackDescription = "";
				String itemFileName = item.uri;
				if (itemFileName != null && itemFileName.length() > 0) {
					trackDescription = item.uri;
				}
			}
			else {
				String itemYear = item.date;
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				if (hasYear || hasAlbum || hasArtist) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += itemArtist;
						if (hasAlbum) {
							trackDescription += ", " + itemAlbum;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and formatted for the device
							// locale with abbreviated month and weekday names.
							Date date = DateParser.parse(itemYear);
							trackDescription += ", " + DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						trackDescription += itemAlbum;
						if (hasYear) {
							Date date = DateParser.parse(itemYear);
							trackDescription += ", " + DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						Date date = DateParser.parse(itemYear);
						trackDescription += DateUtils.formatDateTime(this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}
					trackDescription += ")";
				}
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += item.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * The second step of setting a ringtone, after system-settings write access is confirmed. If
	 * storage write permission is already held, setAsRingtone runs at once. Otherwise the ringtone
	 * type is used as the permission request code, so onRequestPermissionsResult can tell
	 * ringtone, notification and alarm apart and read the track from pendingPermissionItem.
	 */
	private void requestWritePermission(final int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the user first confirms in a dialog.
			// OK sends the real permission request, and Cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int itemId) {
							switch (itemId) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast18282.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		}
		else {
			// Maps each request type to its RingtoneManager type. The pending fields are cleared
			// because no callback will follow on this path.
			switch (ringtoneType) {
				case RINGTONE_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent =
			new Intent("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.action.LOAD", null, this,
				Podcast18282_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18282_playlist.json");
		loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the info-dialog fields for a live stream and swaps the progress dialog for the info
	 * dialog. The work is posted to the handler so dialogs are only touched on the UI thread,
	 * whatever thread the stream task calls back on.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo
		info) {
		// The task references are cleared first, so the progress dialog's cancel listener no
		// longer cancels a task that has already finished.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by identity, so the empty result counts as
					// "no info" just like null.
					boolean hasInfo = info != null && info != StreamInfo.empty();
					if (hasInfo) {
						final String newLine = System.getProperty("line.separator");
						// When the stream reports a song, the title becomes the item title, a
						// blank line and then the song title; otherwise it is the item title
						// alone.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
						// A non-zero status reads as online. Each further line adds the listener
						// counts and the bitrate from the stream info.
						String shoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						shoutcast += newLine + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no artist, album or year, so these are emptied to keep
					// values from a previously shown track out of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and to the local playlist, then stores it under
	 * REPEAT_MODE in a private preferences file. commit writes synchronously. A null or empty
	 * message changes the mode silently, which is how the options-menu items call it.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final
	String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity",
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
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
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE values. Back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Resolves the cache file name to a path through the service and checks that the file is on
	 * storage. A missing service or an empty name gives false without touching the file system.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns true for any non-null value that differs from lastBadHtml; null always gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when the app cannot yet write system settings. OK opens the system screen for this
	 * package, and the answer comes back in onActivityResult under WRITE_SETTINGS_PERMISSION,
	 * which continues with requestWritePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	// Brings the given playlist in line with the track and state of the audio service.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this exact playlist object, no index remapping is
				// needed.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing a different playlist is left untouched: the method returns
					// before setPlaylist, so loading this screen's list never replaces another
					// list's playback.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when the item at that index in the new
					// list is the service's current item. Otherwise the item is found by identity,
					// then by uri. For example, if an expansion moved the playing episode from
					// index 3 to index 5, the lookup finds 5. An index of -1 leaves the new list's
					// current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so that context menus reading
				// playlist.state match the player.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service has no playlist yet, so a freshly loaded list is
			// always handed to an idle service.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The title view is looked up lazily because playTrack and onStop clear the cached reference.
	 * If the view cannot be found, only the field keeps the text.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The item is taken from the adapter, so nothing plays before refreshList has created one. The
	 * PLAY intent carries the track index and, when the cache service has saved progress (0 or
	 * more) for the uri, a SEEK_TO so playback resumes there. If the service is not bound yet,
	 * binding with the same intent makes audioConnection run when it connects.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Each refusal shows its own toast, checked in this order: external storage not mounted, no
	 * playlist, invalid index or missing item, a live stream, or a device without telephony asking
	 * for a phone ringtone. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the ringtone type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Podcast18282.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtone are accepted. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	/**
	 * Hands an empty playlist template to the manager through its static setCurrentPlaylist, then
	 * asks the manager to fill it from the four resource arrays and save it to the JSON file. The
	 * template must be set before startService. The finished list arrives as PLAYLIST_EXPANDED,
	 * which hides the refresh progress shown here; ERROR_EXPANDING hides it too.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
			new Intent("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast18282_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast18282/podcast_playlist_31";
		expander.source = Playlist.PlaylistSource.MANUAL;
		// The new list keeps the current shuffle mode from currentPlayMode, but repeat always
		// starts OFF.
		expander.shuffleMode =
			currentPlayMode();
		expander.repeatMode =
			Playlist.RepeatMode.OFF;
		expander.itemClassName =
			"com.mivorio.dev430593.app476307.Podcast18282_Episode";
		Podcast18282_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast18282_track_files);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast18282_track_titles);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast18282_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast18282_track_types);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
			"Podcast18282_playlist.json");
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		showRefreshButton();
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners and the podcast row
	 * layout. Later calls only swap in the current playlist and cache source. The saved scroll
	 * position is then restored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				audioCacheService,
				R.layout.podcast_list_row_podcast18282));
		}
		else {
			PlaylistAdapter sbAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (sbAdapter != null) {
				sbAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					sbAdapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it never interrupts playback already running. autoPlayTrack is reset
			// even when it does not play.
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
					!playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingRefresh) {
				boolean playingCurrentPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
					!playingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending, the method returns here and pendingRefresh is left
				// unchanged.
				return;
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Reads the shuffle mode from the local playlist first, then from the service, and falls back
	 * to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode currentPlayMode() {
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the listIndex saved by savePlaylistState in the activity's own preferences, or to
	 * row 0 if nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Stores the first fully visible row as listIndex. NO_POSITION, which happens for an empty
	 * list or a row taller than the screen, is stored as 0. When a playlist exists, its player
	 * state and current track are stored with it in one commit.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(
				MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, including when it is paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime grant is needed for system settings, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * A new PlaylistCacheTask is made on every call because an AsyncTask instance can be executed
	 * only once.
	 */
	private void startCacheTask() {
		cacheTask = new PlaylistCacheTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, makes setAsRingtone refuse a phone ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expanding the refresh item's action view shows progress while the manager works. If the menu
	 * does not exist yet, startProgressWhenReady defers the request to onCreateOptionsMenu.
	 */
	private void showRefreshButton() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			needProgress = false;
		}
		startProgressWhenReady = needProgress;
	}

	/**
	 * Also clears any deferred request, so a rebuilt menu does not restart the progress view.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Passes the current playlist to the manager through its static holder, then asks it to write
	 * the list to the JSON file; the holder must be set before the intent is sent.
	 */
	private void savePlaylistFile() {
		Intent saveIntent =
			new Intent("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.action.SAVE",
				null, this, Podcast18282_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
			"Podcast18282_playlist.json");
		Podcast18282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative positions, such as NO_POSITION from a row being removed, are ignored. The episode
	 * screen gets the row index, while the playlist itself travels through the manager's static
	 * holder. The launch is handed to AdLoader.showInterstitial inside an ActivityLauncher instead
	 * of being started directly.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast18282_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast18282_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Each menu entry's group id names the action and its item id is the row, which
	 * onContextItemSelected decodes. The ids are 11 download and play, 12 download, 13 cancel
	 * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4 share. Rows
	 * without a valid playlist index get no menu entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			// The first branch is for remote items that are neither local nor already in the
			// cache. Every other item takes the second branch, which reads playback state from
			// playlist.state.
			if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
				if (showDownloadOptions) {
					boolean canDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
						// Don't allow download if already downloaded or downloading.
						canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED &&
							cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
							cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
							cacheStatus != CacheItem.CacheStatus.PLAYING;
					}
					if (canDownload) {
						// Download-and-play is not offered while the item is already streaming,
						// but a plain download still is.
						if (audioCacheService.getStatus(item.uri) !=
							CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, 0,
								R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean downloading =
					audioCacheService != null &&
						audioCacheService.getStatus(item.uri) ==
							CacheItem.CacheStatus.DOWNLOADING;
				if (downloading) {
					menu.add(13, position, 0,
						R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
					// Don't allow streaming if already streaming, downloading, downloaded or playing.
					canStream = cacheStatus != CacheItem.CacheStatus.STREAMING &&
						cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
						cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
						cacheStatus != CacheItem.CacheStatus.PLAYING;
				}
				if (canStream) {
					menu.add(14, position, 0,
						R.string.audio_context_menu_stream);
				}
				// A row counts as current only when the service holds this playlist and this row
				// is its current index.
				boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop is offered while the current track is playing or paused, and rewind only
				// once playback has moved past 0. A row that is not current can still be rewound
				// when the cache service has saved progress for it.
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
				// Playback state is taken from playlist.state, which syncPlaylistWithService
				// copies from the service.
				AudioService.PlaybackState status = playlist.state;
				// Play is offered on every row except the current one while it is playing.
				if (!isCurrent || status != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrent) {
					// Preparing counts as playing, so pause can be chosen before audio has
					// started.
					boolean isPlaying = status == AudioService.PlaybackState.Playing ||
						status == AudioService.PlaybackState.Preparing;
					if (isPlaying) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (status != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the cache service reports the uri as available.
				if (item != null &&
					audioCacheService.isAvailable(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18282_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from a string-array resource instead of being hard-coded.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a still-pending ringtone request moves on to the
	 * storage-permission step if access was granted. If it was refused, the request is dropped.
	 * Every result is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 &&
						pendingPermissionItem != -1) {
						requestWritePermission(pendingPermissionType,
							pendingPermissionItem);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport controls. Play sends the playlist's current index, or 0 when there is no playlist.
	 * Previous and next go to the service only while it holds this playlist; otherwise they just
	 * move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
						2);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast18282");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// The new shuffle mode is stored only on the local playlist; the service is not told
			// here.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode newMode;
				if(currentPlayMode() ==
					Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				}
				else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
				// playlist is treated as OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
				break;
		}
	}

	/**
	 * Decodes entries made by onCreateItemContextMenu: the group id picks the action and the item
	 * id is the track index. An item id of -1 is passed to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound, each gated by its allowed
			// flag. System-settings write access is checked first; if it is missing, the user is
			// sent to that screen before the storage permission is asked for.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(RINGTONE_PERMISSION,
							trackIndex);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION,
							trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(NOTIFICATION_PERMISSION,
							trackIndex);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION,
							trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(ALARM_PERMISSION,
							trackIndex);
					}
					else {
						requestWriteSettingsPermission(ALARM_PERMISSION,
							trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					String trackDescription = "";
					if (playlist != null) {
						AudioItem selectedAudio = playlist.getItem(trackIndex);
						if (selectedAudio != null) {
							trackDescription = buildTrackDescription(selectedAudio);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return true;
					}
					// If the description turns out empty, the share text falls back to
					// listening_to with the app name.
					if (trackDescription.length() == 0) {
						trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					startActivity(shareIntent);
				}
				break;
			// Group 6 only records the item and shows dialog 3. onPrepareDialog then starts the
			// task that fills the info dialog.
			case 6:
				if (playlist != null) {
					AudioItem selectedAudio = playlist.getItem(trackIndex);
					if (selectedAudio != null) {
						pendingTrackInfoItem = selectedAudio;
						showDialog(3);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast18282");
				break;
			// Download-and-play: the cache service gets a play PendingIntent with a fresh request
			// code. It is called directly when bound, or sent the same request as a DOWNLOAD
			// intent with AUTOPLAY when not. Live streams and items that are not remote are
			// ignored.
			case 11:
				if (playlist != null) {
					AudioItem selectedAudio = playlist.getItem(trackIndex);
					if (selectedAudio != null && selectedAudio.isRemote() && !selectedAudio.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this,
							playlist, trackIndex, selectedAudio.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedAudio.uri, false,
									true, pendingIntent);
							}
							else {
								Intent controlIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								controlIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
									selectedAudio.uri);
								controlIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
								controlIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(controlIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast18282");
						}
						else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedAudio = playlist.getItem(trackIndex);
					if (selectedAudio != null && selectedAudio.isRemote() &&
						!selectedAudio.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedAudio.uri, false);
						}
						else {
							Intent controlIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							controlIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
								selectedAudio.uri);
							controlIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
							startService(controlIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedAudio = playlist.getItem(trackIndex);
					if (selectedAudio != null) {
						audioCacheService.cancelDownload(selectedAudio.uri);
					}
				}
				break;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds. Other rows are ignored silently.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentPlaylist =
						playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (currentPlaylist) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentPlaylist =
						playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (currentPlaylist) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					}
				}
				break;
			// Rewind seeks the playing track to 0. For any track it also resets the cache
			// service's saved progress to 0, so the next play starts from the beginning. The list
			// redraws only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					boolean playingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentPlaylist =
						playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (currentPlaylist) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						updateList = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							updateList = true;
						}
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes straight to the bound cache service, or through a DELETE intent when
			// it is not bound. The DELETED broadcast then shows the toast.
			case 19:
				if (playlist != null) {
					AudioItem selectedAudio = playlist.getItem(trackIndex);
					if (selectedAudio != null) {
						if (audioCacheService == null) {
							Intent controlIntent =
								new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							controlIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
								selectedAudio.uri);
							startService(controlIntent);
						}
						else {
							audioCacheService.deleteDownload(selectedAudio.uri);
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
	 * Restores dialog, status and refresh state, and takes autoPlayTrack only on a fresh launch so
	 * rotation does not replay. If the manager is idle, an expandable list is loaded with a
	 * one-day maximum age (1000 × 60 × 60 × 24 = 86,400,000 ms), or 0 when the info dialog or an
	 * info lookup was active. A list that does not need expanding is built at once. If the manager
	 * is busy, its broadcast will deliver the list after onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast18282_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending lookup also counts as showing track info, which changes the
			// maximum age passed to loadPlaylist below.
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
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
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",
				-1) : -1;
			intent.getBooleanExtra("fromNotification",
				false);
		}
		pendingRefresh = false;
		if (!Podcast18282_PlaylistManager.isLoadingOrExpanding(
			this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Podcast18282_track_types,
					R.array.Podcast18282_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
					1000 * 60 * 60 * 24 :
					0);
			}
			else {
				// A list that needs no expansion is built synchronously from the four resource
				// arrays, and refreshList shows it before any service has connected.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.name = "Podcast18282/podcast_playlist_31";
				expander = expander.addTracks(this,
					R.array.Podcast18282_track_files,
					R.array.Podcast18282_track_titles,
					R.array.Podcast18282_track_descriptions,
					R.array.Podcast18282_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode =
					currentPlayMode();
				expander.repeatMode =
					Playlist.RepeatMode.OFF;
				expander.itemClassName =
					"com.mivorio.dev430593.app476307.Podcast18282_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// On a fresh launch while the manager is busy, expandability is worked out here
			// because no saved flags exist. The refresh progress shows only if an expansion is
			// running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Podcast18282_track_types,
						R.array.Podcast18282_track_files);
			}
			if (Podcast18282_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog built around infoView, and 3 is an indeterminate
	 * progress dialog shown while info is fetched. Both close paths of dialog 2 clear
	 * showingTrackInfo. Cancelling dialog 3 cancels the running task and removes the dialog so it
	 * is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog prog = new ProgressDialog(this);
				dialog = prog;
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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

	/**
	 * The refresh item is kept only when needRefreshAction is set. A refresh request made before
	 * the menu existed is carried out here through startProgressWhenReady. The super overload
	 * receives the inflater and the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running info task is cancelled so it cannot post dialog changes to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding, so restoreScrollPosition can return to
	 * it once PLAYLIST_EXPANDED arrives. The repeat and shuffle items fall through to super when
	 * there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playingCurrentPlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast18282_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast18282_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast18282");
				return true;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			// Share text comes from the service's now-playing text, unless it equals the no_track
			// string, followed by the current item's uri. Without a current track in the service,
			// buildTrackDescription of the playlist's current item is used. If the text is still
			// empty, listening_to with the app name is shared instead.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackDescription(playlist.getCurrentItem());
				}
				String text = shareText.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = newMode;
					return true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = newMode;
					return true;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and player state every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section of title, artist, album, year, stream info and description is
	 * shown only when its text is non-empty and hidden otherwise, so a reused dialog does not keep
	 * sections from an earlier track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
						// The scroll position is applied in a posted runnable because the
						// ScrollView has not laid out the new text yet at this point.
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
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
				return;
			}
		}
		else if (id == 3) {
			// A live stream is queried with StreamInfoTask unless its uri equals lastBadHtml,
			// in which case empty info is shown at once. Assets use AssetInfoTask and other items
			// use RemoteInfoTask. The task is stored so the cancel listener and onDestroy can
			// cancel it.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(trackItem, info);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrackInfoItem = trackItem;
				TrackInfoListener tagListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo tags) {
						// Tags from the file replace the title only when they have a non-empty
						// one. Stream info is emptied, and the dialog swap is posted to the
						// handler.
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						String title = tags != null ? tags.title : null;
						trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
						trackInfoAlbum = tags != null ? tags.album : null;
						trackInfoArtist = tags != null ? tags.artist : null;
						trackInfoYear = tags != null ? tags.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String fileName = trackItem.uri;
						// An asset path is the playlist folder, a slash and the uri, so folder "a"
						// and uri "b.mp3" give "a/b.mp3". Without a playlist the folder
						// "Podcast18282" is used, and an empty folder leaves the uri alone.
						String folder = playlist != null ? playlist.folder : "Podcast18282";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask tagTask = new RemoteInfoTask(tagListener);
				trackInfoTask = tagTask;
				tagTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending item, for example when dialog 3 is prepared again after recreation,
			// the progress dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			Playlist current = this.playlist;
			boolean visible = false;
			if (current != null && audioService != null) {
				boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (playingCurrentPlaylist && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone type stored by requestWritePermission. On a grant, the
	 * track saved in pendingPermissionItem is set. The pending fields are reset afterwards whether
	 * or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * When the screen returns from the background, an expandable playlist is refreshed from the
	 * manager's status. An EXPANDED status triggers a new expansion, and SAVED reloads the file
	 * with a one-day maximum age (86,400,000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast18282_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from the live view here, so a dialog shown again
	 * after recreation opens at the same spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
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

	/**
	 * Binds AudioService with a START action, and starts as well as binds the cache service. If
	 * the cache service is still bound from before, its cache files are selected again. Each
	 * receiver is registered only when its field is null; onStop unregisters and clears them, so
	 * they are registered exactly once per visible period.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!audioServiceBound && !audioServiceRequested) {
			audioServiceRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it can keep running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast18282_cache.dat");
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart in reverse. An expandable playlist is saved unless the manager is already
	 * saving or expanding, the cache task is cancelled, and the audio service is unbound. The
	 * adapter drops its cache source before the service reference is cleared. Broadcasts sent
	 * while the activity is stopped are not received.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast18282_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}
		// requestCacheSave receives the cache service before the reference is nulled further down.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * A colour of -1 leaves toolbarColor unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int i) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. updateService is worked out before the local playlist is
	 * replaced. It is true when the service is bound and either has no playlist or holds the same
	 * playlist this screen had, so a service playing another list is never switched over.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// currentPlayMode runs before the field is replaced, so the shuffle mode of the
				// previous list carries over to the loaded one while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = currentPlayMode();
				Playlist loaded = Podcast18282_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// A loaded list is saved straight back to its file. An expanded list is not
					// saved here, because the expand request asked the manager to save after
					// expanding.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// When no saved playlist can be loaded, the list is expanded from the resource arrays
			// instead.
			if ("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlayMode();
				Playlist expanded = Podcast18282_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshButton();
				return;
			}
			if (!"com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR broadcast reaches this point; PLAYLIST_SAVED needs no action.
				// Enum.valueOf throws IllegalArgumentException for a status name PlaylistStatus
				// does not define. Only ERROR_EXPANDING changes the UI, by hiding the refresh
				// progress.
				String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. A status change redraws the list. A deletion shows a
	 * toast only for a uri in this playlist, and an error message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// DOWNLOADED and ALREADY_IN_CACHE skip this block; each of the other actions is
			// handled inside it and returns.
			if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
				&& !"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && playlist != null
						&& playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast18282.this,
							R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// Once either of this screen's two cache files has loaded, the cache task runs
				// again against the fresh data and the list redraws.
				if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
					if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18282_cache.dat"))) {
						startCacheTask();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
				if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast18282.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && playlist != null) {
				playlist.indexOfUri(uri);
			}
		}
	}

	/**
	 * Service broadcasts are ignored unless the service holds this screen's playlist, so playback
	 * of another list does not change this view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek bar and time label follow the position pushed by the service, with 0 when
			// the extra is missing.
			if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			// Only an ERROR broadcast with a message changes the status text; TRACK_CHANGED and
			// NOW_PLAYING_TEXT_CHANGED cause no change here.
			if (!"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on storage and the player.
	final class PlaylistCacheTask extends AsyncTask {
		public PlaylistCacheTask() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The task reads the playlist and cache service once, on a background thread. The
			// Boolean it returns tells onPostExecute whether any cache state changed.
			Playlist current = playlist;
			AudioCacheService audioCacheService = Podcast18282.this.audioCacheService;
			boolean changed = false;
			if (current != null && audioCacheService != null) {
				// Storage availability and download permission are read once per run and applied
				// to every track.
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// The service's current item is used only when it holds this playlist.
					// Otherwise AudioItem.empty() is used for comparison, and the play-status
					// block further down is skipped for every track.
					boolean isCurrentPlaylist = current.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = current.size();
					changed = false;
					// The loop checks isCancelled on every track, so onStop's cancel(true) ends a
					// long run early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = current.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A kept item whose file is gone, or whose storage is unavailable,
								// loses its keep flag.
								if (cacheItem.keep) {
									if (!(storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setKeep(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are downloaded when downloading is allowed, but
								// only remote, non-live tracks.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (track.isRemote() && !track.type.isLiveStream()) {
										audioCacheService.download(track.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status is taken from the live player: STREAMING
							// or PLAYING while playing, PAUSED while paused. A stopped player
							// leaves the status as it is, through continue.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					int count = current.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = current.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.keep) {
									if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setKeep(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// changed is boxed to a Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the UI thread. The list redraws only when the task was not cancelled and changed
		 * some cache state.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
