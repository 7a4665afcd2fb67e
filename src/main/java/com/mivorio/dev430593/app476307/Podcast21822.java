/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView, drives playback
 * through a bound AudioService, and tracks downloads and saved play positions through a bound
 * AudioCacheService. The playlist either is built straight from resource arrays in onCreate or
 * comes from the playlist manager service. The manager's LOAD and EXPAND results arrive as local
 * broadcasts at PlaylistManagerReceiver, replace the shared playlist field, and are then handed to
 * the audio service. Both services are bound and the four broadcast receivers are registered in
 * onStart, and all are released in onStop, so most methods check audioService and
 * audioCacheService for null first. A CacheSyncTask reconciles cache entries with files on disk
 * and with what the service is playing, while track-info dialogs keep their contents in fields
 * that are saved with the instance state so they survive recreation.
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
 * The list screen itself. It is the RecyclerView adapter's item-click and context-menu listener,
 * and it is the click listener for the transport and mode buttons, so row taps, long-press menus
 * and button presses all land in this class.
 */
public class Podcast21822 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Operation codes for the set-as-sound flow. Each code is stored in pendingRequestCode and is
	 * passed as the request code to requestPermissions, so onRequestPermissionsResult can map the
	 * answer back to the right RingtoneManager type.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	/**
	 * Request code for startActivityForResult on the system write-settings screen;
	 * onActivityResult matches on it to resume the pending set-as-sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onCreateItemContextMenu stores the row position as each entry's item
	 * id, and onContextItemSelected switches on the group id to pick the action for that position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_OFFLINE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// Ringtone request that waits for a permission answer
	private int pendingRequestCode = -1;
	/**
	 * Both pending fields are set together before any permission prompt and are reset to -1
	 * together once the flow ends by grant, denial, cancel or direct success, so -1 means nothing
	 * is waiting.
	 */
	private int pendingRequestTrack = -1;

	/**
	 * Obtained in onCreate; every receiver below is registered and unregistered through it, so
	 * they hear only broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null whenever it is not registered; onStart registers a new one only when null and onStop
	 * sets it back to null, which keeps registrations paired with unregistrations.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED falls back to expanding the list from resources, and ERROR hides the
	 * refresh progress when the status is ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncService = true;
				// Decided before the playlist field is replaced, so it compares against the old
				// list. It stays true when the service has no playlist or holds the same playlist,
				// and becomes false when the service is unbound or is holding a different list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager hands its result over through this static getter rather than in the
				// intent; a null result leaves the screen unchanged, and the options menu is not
				// refreshed either.
				Playlist loaded = Podcast21822_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lets the new list keep the service's current track index when the service is
					// already playing an equivalent list, before the adapter is redrawn from it.
					setCurrentPlaylistFromService(playlist);
					refreshList();
					// The loaded list is written back with its reset modes. The EXPANDED branch
					// below does not save, because expandPlaylist already asks the manager to save
					// after expanding.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Triggers onPrepareOptionsMenu again, which recomputes whether the
					// go-to-current-track item is visible for the new list.
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// No saved list was loaded, so the list is rebuilt from the resource arrays;
			// expandPlaylist shows the refresh progress until PLAYLIST_EXPANDED or ERROR arrives.
			if ("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expanded = Podcast21822_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistFromService(playlist);
					refreshList();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager had no expanded list to hand over, so
				// the spinner never stays on after an expansion reply.
				hideRefreshProgress();
				return;
			}
			// Only the ERROR action passes this test, because an ERROR action is never equal to
			// PLAYLIST_SAVED; a PLAYLIST_SAVED broadcast therefore falls through with nothing to
			// do.
			if (!"com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException when the status text names no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Reacts to playback broadcasts from the audio service, but only while the service is playing
	 * this screen's playlist; broadcasts about any other list are dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				// A state change can alter every row's playing or paused marker, so the whole
				// adapter is redrawn rather than one row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same millisecond value feeds the seek bar and the elapsed-time label.
					// Nothing is updated while seekBar is null, which onStop sets.
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					// The time view is looked up lazily and kept, so later updates skip the
					// findViewById call.
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// Errors go to the track title line through setStatusText, which also keeps the
				// text in statusText so it is saved and shown again after recreation.
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Keeps the list in step with the cache service: status changes redraw rows, deletions of this
	 * list's files raise a toast, a finished cache file load re-runs the cache sync, and errors
	 * with text are toasted.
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
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted uri belongs to a track in this playlist;
				// indexOfUri returns -1 for uris of other lists.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fromUri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast21822.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this screen selects and preloads in cacheConnection
				// trigger a new sync and redraw; loads of any other cache file are ignored.
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21822_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty or missing messages are skipped so no blank toast is shown.
				String msg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast21822.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Static, so one value is shared by every instance of this screen; while false the context
	 * menu adds no download entries for remote tracks.
	 */
	private static boolean downloadEnabled;

	//
	// MivorioActivity overrides
	//
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21822_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundRGB, int foregroundRGB) {
		if (backgroundRGB != -1) {
			toolbarColor = backgroundRGB;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected boolean isParentReachable() {
		// Asks the shared static parentChecker whether the parent screen can be reached from here.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means unset; onCreate fills it once from AppUtils, and the share fallback passes it when
	 * looking up the app name.
	 */
	int themeColor = -1;

	/**
	 * Builds the share text for one track as the listening_to string wrapped around a label.
	 * Example: title "Ep 1", artist "Ann", album "Talks", no date, uri "ep1.mp3" gives "Ep 1 (Ann,
	 * Talks) ep1.mp3". A track with no title uses the uri alone, and a null item or one with
	 * neither title nor uri gives an empty label.
	 */
	private String buildTrackLabel(AudioItem trackItem) {
		// Build formatted track description
		String track = "";
		String title = "";
		if (trackItem != null) {
			title = trackItem.title;
			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of artist, album or date is present,
				// and the pieces are joined with ", " in that order; a date alone goes straight
				// inside the brackets with no leading comma.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The date text is parsed and then shown as an abbreviated date
							// through DateUtils, formatted for this context's locale.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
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
				// This test always passes here, because this branch requires a non-empty title, so
				// a single space always separates the label from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += trackItem.uri;
				track = title;
			} else {
				title = trackItem.uri;
				if (title != null && title.length() > 0) {
					track = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Set-as-sound step that needs external storage write access. The operation and track are
	 * stored first, so the result callback can finish the job. Without the permission it either
	 * shows a rationale dialog whose OK button asks the system, or it asks the system directly,
	 * and the answer comes back in onRequestPermissionsResult. With the permission it sets the
	 * sound immediately.
	 */
	private void requestStoragePermissionAndSet(int operation, int trackIndex) {
		pendingRequestCode = operation;
		pendingRequestTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending operation code doubles as the request code,
										// which is how onRequestPermissionsResult knows which
										// sound type to set.
										ActivityCompat.requestPermissions(Podcast21822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or any other button ends the flow, so the
										// pending values are reset.
										pendingRequestCode = -1;
										pendingRequestTrack = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						});
				return;
			}
			// Returns without resetting the pending values, because onRequestPermissionsResult
			// still needs pendingRequestTrack when the system answers.
			ActivityCompat.requestPermissions(Podcast21822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
			return;
		}
		// Have permissions
		switch (operation) {
			case REQUEST_PERMISSION_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's saved playlist file, passing the
	 * maximum age it accepts. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.action.LOAD", null, this, Podcast21822_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21822_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Created with the activity on the main thread; track-info callbacks that may run on a
	 * background task post their UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll view to save the description's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what the track-info dialog shows. They are saved in onSaveInstanceState
	 * and restored in onCreate, so the dialog can be refilled after recreation without a new
	 * lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched. It is saved as GettingTrackInfo, and a non-null
	 * value restored in onCreate marks track info as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when results arrive.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * Compared in hasNewHtml against a live stream's uri and saved in the instance state. Volatile
	 * because track-info listeners may read it off the main thread.
	 */
	volatile String lastShownHtml;

	/**
	 * Shows stream information for a live stream item. Pending lookup state is cleared at once,
	 * and the dialog work is posted to the main thread. A non-empty song title is added under the
	 * item title after two line separators, for example "Station", blank line, "Live Set". A null
	 * or empty result shows the item title alone with an empty statistics section.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// The empty check compares by reference against StreamInfo.empty(), so only
					// that exact instance counts as no data.
					if (result != null && result != StreamInfo.empty()) {
						String lf = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lf + lf + result.getSongTitle() : item.title;
						// A non-zero status is shown as online and zero as offline, followed by
						// listener counts, peak, maximum and bitrate, each on its own line.
						shoutcast += getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += lf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcast += lf + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast += lf + getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcast += lf + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// These are cleared so onPrepareDialog hides the artist, album and year
					// sections, which a stream lookup does not fill.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener, whose switch on the button id tells OK from Cancel;
	 * the cancel listener handles back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onContinue, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onContinue)
				.setNegativeButton(android.R.string.cancel, onContinue)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * True when the uri is non-null and differs from lastShownHtml, so while lastShownHtml is null
	 * any non-null uri counts as new.
	 */
	private boolean hasNewHtml(String htmlSource) {
		return htmlSource != null && !htmlSource.equals(lastShownHtml);
	}

	/**
	 * Keeps the text in statusText for onSaveInstanceState. The title view is found lazily, and
	 * playTrackAt and onStop null it, so the next call finds it again.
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
	 * Set-as-sound step for writing system settings. After storing the pending request, OK opens
	 * the system write-settings screen for this package, and onActivityResult continues with the
	 * storage-permission step once the settings permission has been granted.
	 */
	private void requestWriteSettingsPermission(int operation, int trackIndex) {
		pendingRequestCode = operation;
		pendingRequestTrack = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri tells the settings screen which app's permission
								// to show.
								intent.setData(Uri.parse("package:" + "com.mivorio.dev430593.app476307"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded or expanded list to the audio service, keeping the service's place in
	 * it. If the service holds a list that is not equal to the playlist field but is the same
	 * playlist, the current track is found by its index, then by item, then by uri. Example: the
	 * service is on index 3 playing item X, and the new list has X at 5, so index 3 does not
	 * match, indexOf finds 5, and 5 becomes current. The service's playback state is copied into
	 * the new list.
	 */
	private void setCurrentPlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.ensureInitialized();
				if (!p.isEqualTo(playlist)) {
					if (!p.isSamePlaylist(newPlaylist)) {
						// The service is playing a different playlist, so it keeps that list and
						// nothing is handed over.
						return;
					}
					int trackIndex = p.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one past the new list's end, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the state lets onCreateItemContextMenu decide on Play, Pause and Stop
				// from playlist.state without asking the service.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service has no playlist yet, in which case the new list is
			// handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * True only when the cache service and a non-empty file name are given and the file exists at
	 * the path the service reports; null or empty input gives false without touching the disk.
	 */
	private static boolean canAccessCacheFile(AudioCacheService audioCacheService, String fileName) {
		boolean canAccess = false;
		if (audioCacheService != null && fileName != null && fileName.length() > 0) {
			File fptr = new File(audioCacheService.getFilePath(fileName));
			canAccess = fptr.exists();
		}
		return canAccess;
	}

	/**
	 * Starts playback of one row. The index is set as current, the item is read from the adapter,
	 * and the list is handed to the service. The play intent carries the index plus the cache's
	 * saved position as SEEK_TO. Nothing plays while audioService is null, which is why autoplay
	 * is retried in audioConnection once the service connects.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(index);
		}
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
			// A negative progress means no saved position, so playback starts from the service's
			// default; 0 and above are passed as the seek target.
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(trackItem.uri);
				if (position >= 0) {
					playTrackIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
				}
			}
			startService(playTrackIntent);
			// The service may change the title line, so the cached view is dropped and looked up
			// again by setStatusText.
			trackTitleView = null;
			// Binds only when no connection exists; serviceBinding also stops onStart from issuing
			// a second bind while this one is pending.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound, after checks
	 * that each stop with a toast in this order: external storage is mounted, a playlist exists,
	 * the index is valid, the track is not a live stream, and, for ringtones only, the device has
	 * telephony.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem selected = null;
			if (playlist.isValidIndex(trackIndex)) {
				selected = playlist.getItem(trackIndex);
			}
			if (selected != null) {
				if (selected.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are allowed on devices without a phone; only the
				// ringtone type needs telephony.
				if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The item, the playlist's folder and the sound type travel as extras; the result
				// comes back as a SetRingtoneService broadcast.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", selected);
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
	 * Gives the localised name of a RingtoneManager sound type for toast messages; any type other
	 * than alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private static String analyticsEventName() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner into the content ad layout after the base class's delayed ad work has
		// run.
		super.onDelayedAdLoad();
		AdLoader.loadBanner(Podcast21822.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Set when audioConnection connects and nulled in onDestroy; because binding is asynchronous,
	 * most callers must check it for null first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true from connection until onStop or disconnection. serviceBinding is true
	 * from a bind request until onStop. Together they keep onStart and playTrackAt from binding
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The cache service's counterparts to the two flags above. cacheStartRequested stops onStart
	 * from starting and binding again before the first connection arrives, and both are reset in
	 * onStop.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	/**
	 * While these four flags are false, the matching context menu actions do nothing. shareEnabled
	 * also decides whether the Share entry is added to the context menu at all.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareOptionVisible = false;
	private boolean blinkVisible = false;
	/**
	 * Whether the list is built by the playlist manager rather than directly from resources. It is
	 * saved across recreation, decides whether onStop saves the list and whether onRestart reloads
	 * it, and sets whether the refresh action appears.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start track 0 once both the list and the service are ready. onCreate resets it,
	 * and audioConnection and refreshList clear it after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when progress must be shown before the options menu exists; onCreateOptionsMenu starts
	 * the progress once it has the refresh item. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true only for lists built by the playlist
	 * manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; it is saved and restored, and the
	 * dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingConfig;
	private int toolbarColor;
	/**
	 * The last status line, restored in onCreate so an error message survives recreation.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * The list this screen shows. It may be the same object the audio service holds, after
	 * audioConnection adopts the service's list, so index and state changes made by the service
	 * show up here.
	 */
	private Playlist playlist;
	private CacheSource cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * These views are looked up lazily and dropped in onStop, so a later update never writes to a
	 * view from a destroyed layout.
	 */
	private TextView trackTitleView;

	private int cachedSeekFlags = -536870913;
	private int lastSeekFlags = -536870913;

	/**
	 * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
	 * removeDialog discards a built dialog so the next showDialog builds it afresh.
	 */
	protected static final int TRACK_INFO_DIALOG = 2;
	protected static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused by setRepeatMode, so repeated repeat-mode changes replace its text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * On connection, the service's non-empty list is adopted when it is the same playlist as this
	 * screen's, so both share one object. When the service has no list, this screen's list is
	 * handed over. A different non-empty list is left alone. Cache sync then starts, followed by
	 * any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						// Adopting the service's instance keeps its current index and state, and
						// the adapter is pointed at the same object.
						playlist = p;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// The service has no list yet, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				startCacheSync();
				// The track requested through the AutoPlayTrack intent extra takes priority and is
				// played once, then cleared; otherwise a pending autoplay starts track 0. If the
				// playlist is still null here, refreshList performs the autoplay once the list
				// arrives.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * True only when the service is bound, this screen has a list, and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * On connection, this screen's cache files are selected and preloaded. The service is marked
	 * active when it is playing this list, the adapter gets the cache as its source, and a cache
	 * sync starts. A LOADED broadcast for either file later triggers another sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast21822_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The adapter stops reading cache status, but audioCacheService itself is kept until
			// onStop unbinds.
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * The most recent sync task, kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * An AsyncTask runs only once, so each call builds a fresh task; the field keeps only the
	 * newest for onStop to cancel.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Background pass that reconciles every playlist item with its cache entry. Missing files lose
	 * their keep flag. Downloaded files found on disk gain it, and those not found return to NONE.
	 * Queued downloads start when allowed. The playing item's status follows the service. It
	 * returns whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args) {
			AudioCacheService audioCacheService = Podcast21822.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Storage availability gates the file checks, and download permission gates
				// starting queued downloads; when storage is unreadable, every kept file counts as
				// missing.
				boolean readable = StorageUtils.isStorageAvailable();
				boolean writable = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the comparison item does not matter,
					// because every later use of playingThisItem is paired with
					// playingThisPlaylist.
					AudioItem currentItem = (playingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean playingThisItem = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								// A kept entry whose file is gone, or cannot be checked because
								// storage is unreadable, loses its keep flag.
								if (cacheItem.keep) {
									boolean found = (readable) ? canAccessCacheFile(audioCacheService, cacheItem.fileName) : false;
									if (!found) {
										audioCacheService.setKeep(fromUri, false);
										changed = true;
									}
								} else {
									// Discover if a file hit is possible
									boolean found = false;
									// An entry marked downloaded but not kept is kept when its
									// file exists; otherwise its status is reset to NONE. Either
									// way the list must be redrawn.
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										found = (readable) ? canAccessCacheFile(audioCacheService, cacheItem.fileName) : false;
										if (found) {
											audioCacheService.setKeep(fromUri, true);
										} else {
											audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheStatus oldStatus = cacheItem.status;
								// Queued entries start downloading only when downloads are
								// allowed, and only for remote tracks that are not live streams.
								if (writable && oldStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										// Start download
										audioCacheService.download(item.uri, false);
									}
								} else if ((oldStatus == CacheItem.CacheStatus.PLAYING || oldStatus == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !playingThisItem)) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING when
							// streaming, otherwise PLAYING while playing, or PAUSED; any other
							// service state leaves it untouched.
							if (playingThisPlaylist && playingThisItem) {
								if (audioService.isPlaying()) {
									CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
									audioCacheService.setStatus(fromUri, status);
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Just validate files and reset list
					int count = playlist.size();
					// Without a bound audio service only file presence is checked; no playback
					// statuses are changed and no downloads are started.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.keep) {
									boolean found = false;
									if (readable) {
										found = canAccessCacheFile(audioCacheService, cacheItem.fileName);
									}
									if (!found) {
										audioCacheService.setKeep(fromUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean found = false;
										if (readable) {
											found = canAccessCacheFile(audioCacheService, cacheItem.fileName);
										}
										if (found) {
											audioCacheService.setKeep(fromUri, true);
										} else {
											audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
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
			// A cancelled task, or one that changed nothing, skips the redraw.
			if (!isCancelled() && result && recyclerView != null) {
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
	 * Each run flips the elapsed-time label between visible and invisible, and does nothing while
	 * the label has not been looked up.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label. A position of -1 means none,
	 * and the label then reads "0:00". The runnable re-posts itself on the seek bar every 1000 ms
	 * only while the service is playing, so it stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				} else {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	//
	// Click handling
	//
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21822");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When another list is playing, previous and next only move this list's selection;
				// nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode;
				// SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL. The toast
				// appears even without a playlist, though the mode is then stored nowhere.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
				// A missing playlist or repeat mode counts as OFF, so the first press always
				// selects ONE_TRACK.
				Playlist.RepeatMode currentRepeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String toast = null;
				switch (currentRepeat) {
					case OFF:
						toast = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
						break;
					case ALL_TRACKS:
						toast = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toast);
						break;
					case ONE_TRACK:
						toast = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Wraps the play intent in a service PendingIntent. Android treats intents that differ only in
	 * extras as the same PendingIntent, so callers pass a fresh request code, as
	 * MENU_GROUP_DOWNLOAD does with RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent serviceIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, serviceIntent, 0);
	}

	//
	// Builds the intent that starts playback of a track in the audio service
	//
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast21822_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}

		Intent loadIntent = Podcast21822_PlaylistManager.createLoadIntent(context, "Podcast21822_playlist.json");
		// A fresh request code keeps this load PendingIntent separate from the play intents built
		// around it.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(Podcast21822.this, Podcast21822_Episode.class);
		// CLEAR_TOP reuses an episode screen already in the back stack and removes the activities
		// above it, instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast21822_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(Podcast21822.this, new ActivityLauncher(Podcast21822.this, intent));
	}

	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state; a read-only mount does not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
		// Counts the phone as available when no telephony service is returned, or when the device
		// reports a phone type other than NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//
	// Shows the refresh progress now, or once the refresh action exists
	//
	private void showRefreshProgress() {
		// Expanding the refresh item's action view shows the progress. Without the item, the flag
		// defers it until onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		// The deferred flag is cleared too, so a menu rebuilt later does not start the progress
		// again.
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to save this screen's list to its playlist file. The list is
	 * published through the static setter before the service is started, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.action.SAVE", null, Podcast21822.this, Podcast21822_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21822_playlist.json");
		Podcast21822_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean playingThisPlaylist = isPlayingThisPlaylist();
				// This branch covers remote tracks that are not local and not yet available in the
				// cache; everything else goes to the branch below.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						// Downloading is offered unless the track is already queued, downloading,
						// downloaded or playing. "Download and play" is also hidden while the
						// track is streaming, but plain "Download" is not.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD_OFFLINE, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only while a download is running.
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// A row is active only when the service plays this list and the row is the
					// list's current index.
					boolean active = false;
					if (playingThisPlaylist) {
						if (playlist.isCurrentIndex(position)) {
							active = true;
						}
					}
					// For the active row, Pause appears while playing, and Stop while playing or
					// paused, with Rewind added when the service position is past 0. Any other row
					// gets Rewind when the cache holds a saved position past 0.
					if (active && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (active && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// If in cache or cannot download
					boolean active = false;
					if (playingThisPlaylist) {
						if (playlist.isCurrentIndex(position)) {
							active = true;
						}
					}
					// Here the state comes from playlist.state, which
					// setCurrentPlaylistFromService copies from the service, rather than from the
					// service directly.
					AudioService.PlaybackState playlistState = playlist.state;
					// Play is shown for every row except the active one while it is playing. Pause
					// is shown for the active row while playing or preparing, and Stop unless it
					// is stopped.
					if (!active || playlistState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (active) {
						if (playlistState == AudioService.PlaybackState.Playing || playlistState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playlistState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only when the cache holds a copy of the track.
					if (item != null && audioCacheService.isAvailable(item.uri)) {
						menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid row, even when the cache service is not bound.
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// The set-as-sound groups act only when their flag is enabled. The flow first
				// secures the system write-settings permission, then the storage permission, then
				// sets the sound.
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_PERMISSION_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_PERMISSION_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
						}
					}
					break;
				case MENU_GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_PERMISSION_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
						}
					}
					break;
				// Shares the track label as plain text. When the label is empty, the listening_to
				// text with the app name is used instead.
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(position);
							if (selected != null) {
								String selectedTitle = buildTrackLabel(selected);
								if (selectedTitle.length() == 0) {
									selectedTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, selectedTitle);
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
				// Stores the item and opens the progress dialog; onPrepareDialog starts the lookup
				// for pendingTrackItem.
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							pendingTrackItem = selected;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				// Download and play: the cache service receives a play PendingIntent to fire once
				// the download completes. When the cache is not bound, the same request goes out
				// as a DOWNLOAD start intent with AUTOPLAY set. Live streams and non-remote items
				// are skipped.
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent intent = createPlayPendingIntent(this, playlist, position, selected.title, requestCode);
							if (intent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selected.uri, false, true, intent);
								} else {
									Intent download = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
									download.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", intent);
									startService(download);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast21822");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download for offline use starts no playback afterwards, whether it goes through
				// the bound service or a DOWNLOAD intent with AUTOPLAY false.
				case MENU_GROUP_DOWNLOAD_OFFLINE:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent download = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
								download.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
								startService(download);
							} else {
								audioCacheService.download(selected.uri, false);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							audioCacheService.cancelDownload(selected.uri);
						}
					}
					break;
				// Streaming and playing both go through playTrackAt; whether the track streams or
				// plays from cache is decided outside this class.
				case MENU_GROUP_STREAM:
				case MENU_GROUP_PLAY:
					playTrackAt(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21822");
					break;
				// Pause and stop act only when the row is the current item of the list the service
				// is playing; otherwise the selection is ignored.
				case MENU_GROUP_PAUSE:
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				// Rewind on the active row seeks the service to 0 and also clears the cache's
				// saved position. On any other row it only clears the saved position, which
				// requires the cache service. A redraw follows only when something was reset.
				case MENU_GROUP_REWIND:
					if (audioService != null) {
						if (playlist != null) {
							boolean reset = false;
							boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
								reset = true;
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
									reset = true;
								}
							}
							if (reset) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound service when available or by a DELETE
				// intent otherwise.
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							if (audioCacheService == null) {
								Intent delete = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
								startService(delete);
							} else {
								audioCacheService.deleteDownload(selected.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21822_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastShownHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was in progress when the state was saved, which
			// also counts as track info pending when picking the load age below.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreation after rotation does not
		// request autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		if (!Podcast21822_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21822_track_types, R.array.Podcast21822_track_files);
			if (playlistExpandable) {
				// The age limit passed to the manager is 86400000 ms (24 hours) normally, and 0
				// while a track-info dialog is showing or being fetched.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				needRefreshAction = true;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// A non-expandable list is built here from the four resource arrays, with MANUAL
				// source, the current shuffle mode, repeat OFF, and the episode screen as the item
				// class. refreshList shows it at once with no trip through the manager service.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast21822/podcast_playlist_46";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast21822_track_files, R.array.Podcast21822_track_titles,
						R.array.Podcast21822_track_descriptions, R.array.Podcast21822_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.mivorio.dev430593.app476307.Podcast21822_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start works out whether the list is expandable. A
			// recreated screen keeps the restored flag. The refresh action is kept only for
			// expandable lists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21822_track_types, R.array.Podcast21822_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast21822_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bottomAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bottomAdLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel the task
						if (pendingTrackTask != null) {
							// cancel(true) lets the running lookup be interrupted, not only
							// skipped if it had not started.
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareOptionVisible) {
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
		if (needRefreshAction) {
			// showRefreshProgress and hideRefreshProgress work only through this reference, which
			// is null when the refresh item is removed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDestroy() {
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means no autoplay is pending.
	 */
	private int autoPlayTrack = -1;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent preferenceIntent = new Intent(Podcast21822.this, PodcastPreferences.class);
				startActivity(preferenceIntent);
				break;
			// Menu changes to repeat go through setRepeatMode with no toast.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
			// Menu shuffle choices are stored on this list only.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				} else {
					handled = false;
				}
				break;
			}
			// Opens the episode screen at the current track only when the service plays this list
			// and an index is set; the inner break skips the toast, which covers every other case.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (activePlaylist && index != -1) {
						Intent intent = new Intent(Podcast21822.this, Podcast21822_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast21822_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the expanded list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast21822");
				break;
			// Share text prefers the service's now-playing text, unless it equals the no_track
			// text, followed by the current item's uri. Without a current service track, the label
			// of this list's current item is used. If both give nothing, the listening_to text
			// with the app name is shared.
			case R.id.share:
				String shareTitle = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							shareTitle = buildTrackLabel(currentItem);
						}
					}
				}
				if (shareTitle.length() == 0) {
					shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		return (handled) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position, the player state and the current track each time the screen
		// leaves the foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;
				View artistHeadingLine;
				TextView artistText;
				View albumHeadingLine;
				TextView albumText;
				View yearHeadingLine;
				TextView yearText;
				View descriptionHeadingLine;
				TextView descriptionText;
				View shoutcastHeadingLine;
				TextView shoutcastText;
				View headingLine;
				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				// Artist
				headingLine = trackInfoView.findViewById(R.id.artist_heading);
				artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Album
				headingLine = trackInfoView.findViewById(R.id.album_heading);
				albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Year
				headingLine = trackInfoView.findViewById(R.id.year_heading);
				yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// ShoutCast
				headingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Description
				headingLine = trackInfoView.findViewById(R.id.description_heading);
				descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted to the scroll view's queue rather than applied at
						// once, so the restored offset trackInfoScrollY is applied once the new
						// text is in place.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// Picks the lookup. Live streams use StreamInfoTask, and only when the uri differs
			// from lastShownHtml. Assets use AssetInfoTask, and everything else uses
			// RemoteInfoTask.
			final AudioItem prepareItem = pendingTrackItem;
			if (prepareItem != null) {
				if (prepareItem.type.isLiveStream()) {
					// A live stream whose uri counts as new gets a StreamInfoTask. Otherwise the
					// info dialog opens at once with empty stream data.
					if (hasNewHtml(prepareItem.uri)) {
						pendingTrackItem = prepareItem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(prepareItem, info);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						pendingTrackTask = streamTask;
						streamTask.execute(prepareItem.uri);
						return;
					}
					showTrackInfo(prepareItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = prepareItem;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// The task gives null when the tags could not be read.
						if (info == null) {
							onError(null);
							return;
						}
						// Pending state is cleared before posting, so a save during the hand-off
						// does not record a lookup that has already finished.
						pendingTrackTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The progress dialog is replaced by the info dialog. The
									// title and description come from the item, and artist, album
									// and year come from the tags, with missing values set to
									// empty so their sections hide.
									removeDialog(GET_TRACK_INFO_DIALOG);
									trackInfoTitle = prepareItem.title;
									trackInfoDescription = prepareItem.description;
									trackInfoArtist = (info.artist != null) ? info.artist : "";
									trackInfoAlbum = (info.album != null) ? info.album : "";
									trackInfoYear = (info.year != null) ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}

					// Falls back to the item's own artist, album and date; any error message is
					// shown in the stream statistics section.
					void onError(final String errorMessage) {
						pendingTrackTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GET_TRACK_INFO_DIALOG);
									trackInfoTitle = prepareItem.title;
									trackInfoArtist = (prepareItem.artist != null) ? prepareItem.artist : "";
									trackInfoAlbum = (prepareItem.album != null) ? prepareItem.album : "";
									trackInfoYear = (prepareItem.date != null) ? prepareItem.date : "";
									trackInfoShoutcast = (errorMessage != null) ? errorMessage : "";
									trackInfoDescription = prepareItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				// Assets are read through a file descriptor from the app's assets. When the file
				// cannot be opened, the IOException path shows the item's own metadata with no
				// message, like onError.
				if (prepareItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTrackTask = assetTask;
					try {
						String uri = prepareItem.uri;
						// The playlist may still be loading; then this screen's folder is used.
						// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
						// null or empty folder uses the uri alone.
						String folder = (playlist != null) ? playlist.folder : "Podcast21822";
						String assetPath;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + uri;
						} else {
							assetPath = uri;
						}
						assetTask.execute(getAssets().openFd(assetPath));
					} catch (IOException e) {
						e.printStackTrace();
						pendingTrackTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GET_TRACK_INFO_DIALOG);
									trackInfoTitle = prepareItem.title;
									trackInfoDescription = prepareItem.description;
									trackInfoArtist = (prepareItem.artist != null) ? prepareItem.artist : "";
									trackInfoAlbum = (prepareItem.album != null) ? prepareItem.album : "";
									trackInfoYear = (prepareItem.date != null) ? prepareItem.date : "";
									trackInfoShoutcast = "";
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
					return;
				}
				// Every other item is looked up by its uri with a RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				pendingTrackTask = remoteTask;
				remoteTask.execute(prepareItem.uri);
			} else {
				// With no pending item, for example after recreation once the lookup had finished,
				// the progress dialog is removed on the next main-thread turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoMenu = menu.findItem(R.id.goto_current_track);
		if (gotoMenu != null) {
			boolean hasCurrentTrack = false;
			if (playlist != null && audioService != null) {
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (activePlaylist && index != -1) {
					hasCurrentTrack = true;
				}
			}
			gotoMenu.setVisible(hasCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast21822_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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

	/**
	 * Set when cacheConnection connects and cleared in onStop after the cache save request.
	 */
	private AudioCacheService audioCacheService;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastShownHtml);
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

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds,
			// since a started service is not destroyed when its last client leaves.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast21822_cache.dat");
				}
			}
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
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// If we have a list to save, save it
		if (playlistExpandable) {
			if (!Podcast21822_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// Called before audioCacheService is set to null below, so the request still has the bound
		// service when one is connected.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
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
		hideRefreshProgress();
	}

	/**
	 * The playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Creates the adapter the first time with this screen's row layout, and afterwards swaps in
	 * the current list and cache source; the saved scroll position is then restored. With a list
	 * and a bound service, a requested autoplay track plays only when the service is stopped, or
	 * paused on another list, and the request is cleared either way. A pending autoplay of track 0
	 * follows the same rule.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21822);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private void restoreListPosition() {
		// Reads the row index saved by saveListState from this activity's private preferences; the
		// default is 0, the top of the list.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		// Stores the first fully visible row, or 0 when none is fully visible, plus the list's
		// player state name and current track, and commits synchronously.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						AudioService.PlaybackState playerState = playlist.state;
						editor.putString("playerState", playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * From API 23, writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; below that no runtime check applies, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Applies a repeat mode to the service and to this list, then stores its name under
	 * REPEAT_MODE in the named shared preferences file. A non-empty message is shown through the
	 * single reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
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

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays. A template
	 * playlist with this screen's name, MANUAL source, the current shuffle mode, repeat OFF and
	 * the episode item class is published first, and the manager is told to save the result to the
	 * playlist file. Progress shows until PLAYLIST_EXPANDED or an expanding error reaches
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21822_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast21822/podcast_playlist_46";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast21822_Episode";
		Podcast21822_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21822_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21822_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21822_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21822_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21822_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
}
