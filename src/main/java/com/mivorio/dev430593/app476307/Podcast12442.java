/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, caching, sharing,
 * track-info dialogs and ringtone setting for its items. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop unbinds both and
 * unregisters the receivers, so service references and receivers are meant to live only between
 * those two calls. The playlist is built straight from resource arrays or obtained through
 * Podcast12442_PlaylistManager, which returns it through its static loaded-playlist slot together
 * with a broadcast. When a service connects or a playlist arrives, the activity reconciles its
 * playlist with the one the audio service holds and runs CacheSyncTask to update per-item cache
 * states before redrawing the rows.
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
 * Implements the adapter's row-click and context-menu callbacks itself, so refreshAdapter passes
 * this activity as those listeners when it builds the PlaylistAdapter.
 */
public class Podcast12442
		extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Read only in onCreateItemContextMenu to decide whether the download entries are offered.
	 * Being static, one value is shared by every instance of this activity.
	 */
	private static boolean offlineEnabled;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen is reachable for
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound turns true only in onServiceConnected, while cacheStarted turns true as soon as
	 * onStart asks to bind. A second onStart before the connection arrives therefore does not bind
	 * twice; onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started CacheSyncTask; startCacheSync overwrites it and onStop cancels
	 * whichever task it holds at that moment.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2). They are filled by fillTrackInfo or the
	 * TrackInfoListener callback, read by onPrepareDialog, and saved in onSaveInstanceState so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched while the progress dialog (id 3) is up; it is
	 * cleared when a result or cancellation arrives. onSaveInstanceState stores it under
	 * "GettingTrackInfo", and onCreate treats its presence as a reason to request the saved
	 * playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackLoadTask;
	/**
	 * A live-stream URI equal to this value skips the stream-info request in onPrepareDialog and
	 * goes straight to an empty StreamInfo. It is carried across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack (a track index, -1 for none) and autoPlayPending (play the first track) are
	 * consumed by whichever of refreshAdapter or the audio service connection first finds both a
	 * playlist and a bound service.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * progressVisible records that refresh progress should show although the menu item did not
	 * exist yet, and onCreateOptionsMenu replays it. needsRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private boolean progressVisible;
	private boolean needsRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. Both of the dialog's exits clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSource trackSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Starts at -1 so onCreate fills it once from AppUtils.getThemeColor; it is later passed to
	 * AppUtils.getAppName when building the fallback share text.
	 */
	int fallbackTitleId;
	/**
	 * Ringtone request kept across the permission dialog, the system settings screen and the
	 * permission callback; -1 in either field means none. The type is this class's own code 1, 2
	 * or 3 (ringtone, notification, alarm), which also serves as the permission request code.
	 */
	private int pendingRingtoneType;
	private int pendingTrackIndex;
	/**
	 * Replaced in onStart by the play mode stored in PodcastPreferences.
	 */
	private PlayerType playerType;
	/**
	 * One Toast reused by setRepeatMode, so repeated taps update the same toast's text instead of
	 * creating a new toast each time.
	 */
	private Toast toast;
	private int cachedPosition;
	private int cachedDuration;
	/**
	 * audioServiceBound follows the connection callbacks. audioServiceStarted keeps onStart from
	 * requesting a second bind before onServiceConnected runs; onStop clears both after unbinding.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceStarted;
	/**
	 * These flags gate the ringtone, notification, alarm and share actions in
	 * onContextItemSelected; shareEnabled also gates the share entry that onCreateItemContextMenu
	 * adds.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	/**
	 * When set, onCreateOptionsMenu keeps the share item and shows it as an always-visible action
	 * with an icon; otherwise the item is removed from the menu.
	 */
	private boolean shareMenuShown;
	private boolean blinkOn;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity. Track-info
	 * callbacks post their dialog changes through it, so those changes run on that thread
	 * whichever thread the callback itself comes from.
	 */
	private final Handler mainHandler;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int screenRotation;
	private int autoPlayTrack = -1;

	/**
	 * Sets the starting values the rest of the class tests: -1 for no pending ringtone type, no
	 * pending track index and no fallback title, and the stream player type until onStart reads
	 * the preference.
	 */
	public Podcast12442() {
		fallbackTitleId = -1;
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		cachedPosition = -536870913;
		cachedDuration = -536870913;
		audioServiceBound = false;
		audioServiceStarted = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = false;
		shareMenuShown = false;
		blinkOn = false;
		mainHandler = new Handler();
		screenRotation = -1;
	}

	/**
	 * Runs once a bind requested by onStart or playTrackAt completes. It takes the service from
	 * the binder, reconciles playlists, starts a cache sync and only then performs any requested
	 * auto-play, because playTrackAt does nothing without a service reference.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is this same playlist,
				// the service's instance is adopted so index and state are shared, and the adapter
				// is pointed at it. A non-empty but different playlist is left untouched. With no
				// playlist or an empty one, the service is handed ours.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Runs after the reconciliation above, so the sync sees which playlist the service
				// now holds.
				startCacheSync();

				// An explicit track index takes precedence over the play-first request. Each flag
				// is cleared after use, so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can reconsider goto_current_track now that
			// the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this screen's own file; onStart repeats
			// both calls when the service is already bound. A LOADED broadcast naming either file
			// later triggers another cache sync.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12442_cache.dat");
			// The audio service is reactivated only when it is playing this same playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// recyclerView is set in onCreate, before onStart requests this bind, so it is not
			// null here; the adapter may be null if no playlist has been shown yet.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			// A sync that started before the cache service arrived found no service and changed
			// nothing, so this run is the one that can update cache states.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			trackSource = null;
			// Detaches the cache source from the adapter, so rows stop reading from the lost
			// service.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}

		}
	};
	/**
	 * Each run flips currentTimeView between visible and invisible. blinkOn starts false, so the
	 * first run hides the time and sets blinkOn, the second shows it again, and so on; nothing
	 * happens while the view has not been found.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}

		}
	});
	/**
	 * Copies the service position into the seek bar and time text, then reschedules itself one
	 * second later only while the service is playing, so it stops by itself after a pause or stop.
	 * A position of -1 shows "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000L);
				}

			}
		}
	};

	/**
	 * Wraps createPlayIntent in a PendingIntent for AudioService. Android matches PendingIntents
	 * by action, component and data but not extras, and with flags 0 an existing match keeps its
	 * old extras. Callers therefore pass a fresh requestCode so each track gets its own
	 * PendingIntent.
	 */
	static PendingIntent createPlayPendingIntent(Context ctx, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent nextIntent = createPlayIntent(ctx, playlist, trackIndex, trackTitle);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, requestCode, nextIntent, 0);
		return pendingIntent;
	}

	/**
	 * Builds the PLAY intent with track index, player type 2, the playlist id when a playlist
	 * exists, the manager's action prefix, and the title only when it is non-empty. It also embeds
	 * a PendingIntent that starts Podcast12442_PlaylistManager loading Podcast12442_playlist.json,
	 * using a fresh request code from RequestCodes.next().
	 */
	private static Intent createPlayIntent(Context ctx, Playlist playlist, int trackIndex, String trackTitle) {
		Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, ctx, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12442_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast12442_PlaylistManager.newLoadIntent(ctx, "Podcast12442_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}

	/**
	 * Composes the argument passed to R.string.listening_to: the title, then artist, album and
	 * date in parentheses, then the URI. With title "Ep 1", artist "Ann", no album and a date, it
	 * yields "Ep 1 (Ann, <formatted date>) <uri>". Without a title only the URI is used, and with
	 * neither the argument is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Every part after the first is preceded by ", ", so the text inside the
				// parentheses never starts with a comma. The date is parsed by DateParser and
				// shown abbreviated through DateUtils.
				if (hasArtist || hasAlbum || hasDate) {
					nowPlayingText = nowPlayingText + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}

						if (hasDate) {
							Date d = DateParser.parse(date);
							nowPlayingText = nowPlayingText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							nowPlayingText = nowPlayingText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						nowPlayingText = nowPlayingText + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					nowPlayingText = nowPlayingText + ")";
				}

				if (nowPlayingText.length() > 0) {
					nowPlayingText = nowPlayingText + " ";
				}

				nowPlayingText = nowPlayingText + audioItem.uri;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlayingText = audioItem.uri;
			}
		}

		return this.getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of setting a sound, after settings access is granted: it ensures storage write
	 * permission. Without the permission, either a rationale dialog or the system request follows,
	 * using the ringtone type as request code so onRequestPermissionsResult knows which type to
	 * apply, and the pending fields stay set for that callback. With the permission, the sound is
	 * applied at once and the pending fields are cleared.
	 */
	private void requestRingtoneSetPermission(int ringtoneType, int trackPosition) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackPosition;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Positive asks for the permission, using the stored type as request code;
						// negative or any other button abandons the request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast12442.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showPermissionDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			}
		} else {
			// Maps this class's codes to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4. Any other code sets
			// nothing.
			switch (ringtoneType) {
				case 1:
					this.setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks Podcast12442_PlaylistManager to load the saved playlist file, with maxAge given in
	 * milliseconds. onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0
	 * while track info is in play. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED replies.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent expanderLoadIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.action.LOAD", null, this, Podcast12442_PlaylistManager.class);
		expanderLoadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12442_playlist.json");
		expanderLoadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(expanderLoadIntent);
	}

	/**
	 * Stream-info callback. It clears the task and pending item at once, then posts to the main
	 * handler so the progress dialog is removed and the info dialog is shown on that handler's
	 * thread, with the scroll position reset to the top.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
		this.trackLoadTask = null;
		this.pendingTrackItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(trackItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its enum name under
	 * REPEAT_MODE; commit writes the preference synchronously. A toast appears only for non-empty
	 * text, and the menu paths pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(toastMessage);
				this.toast.show();
			}
		}

	}

	/**
	 * Fills the track-info fields from an item and its stream data; StreamInfo.empty() is compared
	 * by reference and counts as no data. With song title "Live Set", the title becomes the item
	 * title, two line separators, then "Live Set", and the status line says online when status is
	 * non-zero. Artist, album and year are cleared, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String cr = System.getProperty("line.separator");
			this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? trackItem.title + cr + cr + streamInfo.getSongTitle() : trackItem.title;
			shoutcastText = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ cr + this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
					+ cr + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
					+ cr + this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
					+ cr + this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		} else {
			this.trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = trackItem.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog with back or a touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False when there is no service or the name is null or empty; otherwise checks that a file
	 * exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URI counts as not different, so no stream request is made for it.
	 */
	private boolean isDifferentFromLastHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app cannot write system settings: it stores the
	 * request and offers to open the system screen for this package. The result arrives in
	 * onActivityResult under request code 50, which resumes the flow with
	 * requestRingtoneSetPermission.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent;
						intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		this.showPermissionDialog(message, onClickListener, cancelListener);
	}

	// Brings the given playlist in line with the one the audio service is playing.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				// Index remapping is needed only when the service holds a different instance from
				// this.playlist. If that instance is not the same playlist as newPlaylist, the
				// method returns without touching the service.
				if (!audioServicePlaylist.isEqualTo(this.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the service's index if newPlaylist has the playing item at that
					// position; otherwise it searches by item, then by URI. Example: the service
					// plays index 3 and that episode sits at index 5 in the new list, so
					// getItem(3) differs, indexOf returns 5 and 5 becomes current. A result of -1
					// leaves the new list's own index.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The playback state is copied even when no remapping was needed, so the adapter
				// and the context menu read the service's state from this playlist.
				newPlaylist.state = this.audioService.getState();
			}

			// Reached also when the service has no playlist, in which case newPlaylist becomes its
			// playlist.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in track_title. The view is looked up
	 * lazily because playTrackAt and onStop drop the cached reference.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}

	}

	/**
	 * Sets the current index, then starts the service's PLAY action for the adapter's item at that
	 * index. The item comes from the adapter, so nothing plays before an adapter exists or while
	 * no service reference is held. A saved cache progress of 0 or more is passed as SEEK_TO, so
	 * playback resumes where it stopped.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem currentItem;
		if (adapter != null) {
			currentItem = (AudioItem) adapter.getItem(trackIndex);
		} else {
			currentItem = null;
		}

		if (currentItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			if (this.audioCacheService != null) {
				int startPosition = this.audioCacheService.getProgress(currentItem.uri);
				if (startPosition >= 0) {
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", startPosition);
				}
			}

			this.startService(playIntent);
			// Forces setStatusText to look the title view up again.
			this.titleView = null;
			// Covers a service reference that outlived its connection; binding again restores the
			// connection callbacks.
			if (!this.audioServiceBound) {
				this.audioServiceStarted = true;
				this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Final step of the ringtone flow, taking a RingtoneManager type. The checks run in order:
	 * storage mounted, playlist present, index valid, item not a live stream, and for
	 * TYPE_RINGTONE a phone-capable device; each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and
	 * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					audioItem = this.playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Takes a RingtoneManager type, not this class's codes 1 to 3: TYPE_ALARM is 4, so passing the
	 * class's alarm code 3 throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return this.getString(resId);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventCategory() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from resource arrays in the manager service. An empty playlist
	 * carrying name, source, shuffle, repeat and item class is placed in the manager's static slot
	 * before EXPAND starts, and the extras name the four resource arrays and ask for a save
	 * afterwards. The refresh progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status reaches PlaylistManagerReceiver.
	 */
	private void expandPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12442_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast12442/podcast_playlist_11";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = this.getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12442_Episode";
		Podcast12442_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12442_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12442_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12442_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12442_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12442_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist and cache source, then
	 * restores the saved scroll position. If auto-play was requested and the service is bound, it
	 * plays when the service is stopped, or paused on another playlist. A request is consumed even
	 * when it does not play, so it never fires later.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12442));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					if (this.audioCacheService != null) {
						adapter.setCacheSource(this.audioCacheService);
					}
				}
			}

			this.restoreScrollPosition();
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// && binds tighter than ||, so a stopped service always qualifies and a paused
					// one only for a different playlist. A service that is playing is never
					// interrupted.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
						this.playTrackAt(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else {
					if (!this.autoPlayPending) {
						return;
					}

					boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
						this.playTrackAt(0);
					}
				}

				this.autoPlayPending = false;
			}

		}
	}

	/**
	 * Takes the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = null;
		if (playOrder == null) {
			if (this.playlist != null) {
				playOrder = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playOrder = this.audioService.getShuffleMode();
			} else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Reads the row index that savePlaylistState stored in this activity's own preferences, or 0
	 * when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus player state
	 * and current track when a playlist exists. Called from onPause and before a refresh, so
	 * restoreScrollPosition can return to the same row.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int startIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (startIndex == -1) {
				startIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", startIndex);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.state.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}

		}
	}

	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * From API level M, writing system settings needs a grant from the user through a settings
	 * screen; on older versions it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Starts a new CacheSyncTask on every call. AsyncTask.execute runs tasks one after another on
	 * a single background thread by default, so overlapping calls queue rather than run together.
	 */
	private void startCacheSync() {
		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}

	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only a device reporting PHONE_TYPE_NONE
	 * is refused a ringtone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view if the menu already exists and clears
	 * progressVisible. Otherwise progressVisible becomes true, and onCreateOptionsMenu calls this
	 * method again once the item exists.
	 */
	private void showRefreshAction() {
		boolean shouldHide = true;
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.expandActionView();
			shouldHide = false;
		}

		this.progressVisible = shouldHide;
	}

	/**
	 * Collapses the refresh item and drops any deferred request to show progress.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.collapseActionView();
		}

		this.progressVisible = false;
	}

	/**
	 * Places the current playlist in the manager's static slot, then starts SAVE into
	 * Podcast12442_playlist.json. The slot has to be filled first because the intent carries only
	 * the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.action.SAVE", null, this, Podcast12442_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12442_playlist.json");
		Podcast12442_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Opens the episode screen for a row after an interstitial ad, through ActivityLauncher. The
	 * playlist travels through the manager's static slot and only the index goes in the intent;
	 * CLEAR_TOP returns to an existing episode screen in the task by clearing the screens above
	 * it.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast12442_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12442_PlaylistManager.setLoadedPlaylist(this.playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}

	}

	/**
	 * Builds the long-press menu for one row. Each entry uses its action as group id and the track
	 * index as item id, which onContextItemSelected reads back. Remote items not yet available
	 * from the cache get download, cancel and stream entries; other rows get play, pause, stop,
	 * rewind and delete according to playback state; share is added whenever enabled.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu playlistMenu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				playlistMenu.setHeaderTitle(audioItem.title);
			} else {
				playlistMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.audioCacheService != null) {
				boolean itemIsCurrent = true;
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !this.audioCacheService.isAvailable(audioItem.uri)) {
					if (offlineEnabled) {
						CacheItem.CacheStatus status;
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing, and download-and-play is dropped as well while
						// the item is streaming.
						boolean oneTimeDownloadAllowed = this.audioCacheService != null
								&& (status = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (oneTimeDownloadAllowed) {
							if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								playlistMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							playlistMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					boolean downloading = this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (downloading) {
						playlistMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus;
					// Stream is offered in the same states except that a queued item qualifies and
					// a streaming one does not.
					boolean streamable = this.audioCacheService != null
							&& (streamStatus = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (streamable) {
						playlistMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					// itemIsCurrent stays true only when the service plays this playlist and this
					// row is its current index, so the audioService calls guarded by it always
					// have a service.
					boolean playingSamePlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (!playingSamePlaylist || !this.playlist.isCurrentIndex(trackIndex)) {
						itemIsCurrent = false;
					}

					if (itemIsCurrent && this.audioService.isPlaying()) {
						playlistMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (itemIsCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						playlistMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							playlistMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						playlistMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean playingSamePlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (!playingSamePlaylist || !this.playlist.isCurrentIndex(trackIndex)) {
						itemIsCurrent = false;
					}

					// In this branch playback state is read from the playlist rather than from the
					// service.
					AudioService.PlaybackState playbackState = this.playlist.state;
					// Play is hidden only for the current row while it is playing. Pause covers
					// Preparing as well as Playing, and stop appears in every state except
					// Stopped.
					if (!itemIsCurrent || playbackState != AudioService.PlaybackState.Playing) {
						playlistMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if (itemIsCurrent) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							playlistMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							playlistMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if (this.audioService != null && this.audioService.getPosition() > 0) {
							playlistMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						playlistMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					if (audioItem != null && this.audioCacheService.isAvailable(audioItem.uri)) {
						playlistMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (this.shareEnabled) {
				playlistMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast12442_activity_title);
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
	 * Names of the classes treated as parents of this screen, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	 * Request code 50 comes back from the system settings screen opened by
	 * requestWriteSettingsPermission. If the permission now holds and a request is pending, the
	 * flow continues with the storage check; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					this.requestRingtoneSetPermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop are sent as actions to the service and do
	 * nothing before it is bound. Previous and next go to the service only while it plays this
	 * playlist; otherwise they move the playlist's own index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays from the playlist's current index, or 0 without a playlist.
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					this.startService(playIntent);
					getAnalyticsEventCategory();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast12442");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE on the playlist only; the toast appears
				// even when no playlist exists.
				if (this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					if (this.playlist != null) {
						this.playlist.shuffleMode = shuffleMode;
					}
					Toast.makeText(this, this.getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
					return;
				}

				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, this.getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting each step through
				// setRepeatMode; having no playlist counts as OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches a context entry by group id, reading the item id as the track index. Group 6
	 * starts the track-info fetch, the other known groups go through the switch, and unknown
	 * groups or an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent;
				AudioItem audioItem;
				boolean logPlay = false;
				switch (groupId) {
					case 1:
						// The three sound groups start the two-step permission flow: system
						// settings access first, then storage write, with each step resuming the
						// next from its callback.
						if (this.ringtoneEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtoneSetPermission(1, trackIndex);
							} else {
								this.requestWriteSettingsPermission(1, trackIndex);
							}
						}
						break;
					case 2:
						if (this.notificationEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtoneSetPermission(2, trackIndex);
							} else {
								this.requestWriteSettingsPermission(2, trackIndex);
							}
						}
						break;
					case 3:
						if (this.alarmEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtoneSetPermission(3, trackIndex);
							} else {
								this.requestWriteSettingsPermission(3, trackIndex);
							}
						}
						break;
					case 4:
						if (this.shareEnabled) {
							intent = null;
							if (this.playlist != null) {
								audioItem = this.playlist.getItem(trackIndex);
								if (audioItem != null) {
									String nowPlaying = this.buildNowPlayingText(audioItem);
									if (nowPlaying.length() == 0) {
										nowPlaying = this.getString(R.string.listening_to,
												AppUtils.getAppName(this, this.fallbackTitleId));
									}

									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", nowPlaying);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								this.startActivity(intent);
							}
						}
						break;
					case 11:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// A fresh request code gives every download its own PendingIntent,
								// so one track's index and title do not replace another's.
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, trackIndex,
										audioItem.title, requestCode);
								if (pendingIntent != null) {
									// With the cache service bound, the download starts directly;
									// otherwise a DOWNLOAD intent starts the service with the same
									// URI and auto-play PendingIntent as extras.
									if (this.audioCacheService != null) {
										this.audioCacheService.startDownload(audioItem.uri, false, true,
												pendingIntent);
									} else {
										Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
										this.startService(cacheIntent);
									}

									logPlay = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// Download without auto-play, either through a DOWNLOAD intent
								// when the cache service is not bound or by calling the bound
								// service directly.
								if (this.audioCacheService == null) {
									intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
									this.startService(intent);
								} else {
									this.audioCacheService.download(audioItem.uri, false);
								}
							}
						}
						break;
					case 13:
						if (this.playlist != null && this.audioCacheService != null) {
							audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						this.playTrackAt(trackIndex);
						logPlay = true;
						break;
					case 16:
						// Pause and stop act only on the row that is current in the playlist the
						// service is playing; other rows are ignored.
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
						break;
					case 18:
						// Rewind on the current row seeks the player to 0 and clears the saved
						// progress. On another row only the saved progress is cleared, so
						// playTrackAt later starts it from 0. The rows are redrawn only when
						// something changed.
						if (this.audioService != null && this.playlist != null) {
							boolean playlistChanged = false;
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
								this.audioService.playerType = 2;
								this.audioService.setActive(true);
								this.audioService.seekTo(0);
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
								}

								playlistChanged = true;
							} else if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
								playlistChanged = true;
							}

							if (playlistChanged) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (this.audioCacheService == null) {
									// Without a bound cache service, deletion goes through a
									// DELETE intent carrying the URI.
									intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
									this.startService(intent);
								} else {
									this.audioCacheService.deleteDownload(audioItem.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}

				// Only download-and-play and the play or stream entries count as plays for
				// analytics.
				if (logPlay) {
					getAnalyticsEventCategory();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast12442");
				}
			} else if (this.playlist != null) {
				// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the fetch that fills the info dialog.
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					this.pendingTrackItem = audioItem;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores saved fields, reads any auto-play request, then obtains a
	 * playlist. If the manager is already loading, its broadcast delivers the playlist later;
	 * otherwise an expandable playlist is loaded from the saved file and a fixed one is built from
	 * resource arrays and shown at once. The services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast12442_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.fallbackTitleId == -1) {
			this.fallbackTitleId = AppUtils.getThemeColor(this);
		}

		boolean haveTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = this.pendingTrackItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}

			this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// The auto-play extra is read only on a fresh start, so recreating the activity after
			// a rotation does not start the track again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// While the manager is loading, the expandable flag is computed only on a fresh start and
		// otherwise comes from the saved state; progress is shown if the manager is expanding.
		if (Podcast12442_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12442_track_types,
						R.array.Podcast12442_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}

			if (Podcast12442_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12442_track_types,
					R.array.Podcast12442_track_files);
			if (this.playlistExpandable) {
				this.needsRefreshAction = true;
				// Max age 0 is requested while track info is shown or being fetched, and 86400000
				// ms otherwise.
				long maxAge = this.showingTrackInfo || haveTrackInfo ? 0L : 86400000L;
				this.requestPlaylistLoad(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast12442/podcast_playlist_11";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast12442_track_files,
						R.array.Podcast12442_track_titles, R.array.Podcast12442_track_descriptions,
						R.array.Podcast12442_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = this.getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12442_Episode";
				this.playlist = resourceBuilder.build();
				this.refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.screenRotation = display.getRotation();
		}

	}

	/**
	 * Managed dialogs: the activity creates each id once and calls onPrepareDialog before every
	 * showing, so their contents are filled there. Id 2 is the track-info dialog and id 3 the
	 * indeterminate progress shown while fetching; removeDialog(3) elsewhere discards the progress
	 * dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch, forgets the pending item and discards the
				// dialog; when no task is running, the dialog just closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackLoadTask != null) {
							trackLoadTask.cancel(true);
							trackLoadTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share stays as an always-visible action only when shareMenuShown is set. Refresh stays only
	 * when needsRefreshAction is set, and any progress deferred by showRefreshAction is then shown
	 * on the item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needsRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressVisible) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running track-info fetch and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.trackLoadTask != null) {
			this.trackLoadTask.cancel(true);
			this.trackLoadTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions and passes unhandled ones to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// Opens the episode screen for the current track only when the service plays this
			// playlist and an index is set; otherwise a toast says there is no current track.
			case R.id.goto_current_track:
				if (this.playlist != null && this.audioService != null) {
					boolean playingSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					int currentPlaylistIndex = this.playlist.getCurrentIndex();
					if (playingSamePlaylist && currentPlaylistIndex != -1) {
						Intent gtcIntent = new Intent(this, Podcast12442_Episode.class);
						gtcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gtcIntent.putExtra("TRACK_INDEX", currentPlaylistIndex);
						Podcast12442_PlaylistManager.setLoadedPlaylist(this.playlist);
						this.startActivity(gtcIntent);
						handled = true;
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				this.startActivity(prefsIntent);
				handled = true;
				break;
			case R.id.refresh: {
				// Saves the scroll position before rebuilding the playlist, so
				// restoreScrollPosition can return to it when the new list is shown.
				this.savePlaylistState();
				this.expandPlaylistFromResources();
				getAnalyticsEventCategory();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast12442");
				handled = true;
			}

			break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, unless it equals the no_track
				// string, followed by the current URI. Without a service track it is built from
				// the playlist's current item, and if it is still empty the app name is used.
				String shareThis = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						shareThis = this.getString(R.string.listening_to, title);
					}

					AudioItem current = this.audioService.getCurrentItem();
					if (current != null) {
						if (shareThis.length() > 0) {
							shareThis = shareThis + " ";
						}

						shareThis = shareThis + current.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareThis = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if (shareThis.length() == 0) {
					shareThis = this.getString(R.string.listening_to,
							AppUtils.getAppName(this, this.fallbackTitleId));
				}

				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareThis);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}

				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingConfig = false;
	}

	/**
	 * Fills a managed dialog before each showing. For id 2 each section is shown only when its
	 * text is non-empty, with its heading and divider hidden along with it. For id 3 it starts the
	 * fetch that suits the item: StreamInfoTask for live streams, AssetInfoTask for assets,
	 * RemoteInfoTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title string.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the dialog's layout, when the ScrollView can scroll.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
				return;
			}
		} else if (id == 3) {
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream whose URI matches lastBadHtml is not queried again and is
					// shown without stream data.
					if (this.isDifferentFromLastHtml(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						TrackInfoTask.Listener streamInfoCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								showTrackInfo(trackItem, streamInfo);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
						this.trackLoadTask = streamInfoTask;
						// The StreamInfoTask reports back through showTrackInfo, which posts its
						// dialog work to the main handler.
						streamInfoTask.execute(new String[]{trackItem.uri});
						return;
					}

					this.showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}

				this.pendingTrackItem = trackItem;
				TrackInfoListener trackInfoCallback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						// The result may arrive on another thread, so the task fields are cleared
						// here and the dialog changes are posted to the main handler. A null
						// TrackInfo leaves artist, album and year empty.
						trackLoadTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = trackItem.title;
									trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
									trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
									trackInfoYear = trackInfo != null ? trackInfo.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
					this.trackLoadTask = assetInfoTask;
					try {
						String fileName = trackItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : "Podcast12442";
						// The asset path is folder, slash, URI: folder "Podcast12442" and URI
						// "ep1.mp3" give "Podcast12442/ep1.mp3", while a null or empty folder uses
						// the URI alone. Without a playlist the folder defaults to "Podcast12442".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackLoadTask = null;
						this.pendingTrackItem = null;
						if (this.mainHandler != null) {
							this.mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									fillTrackInfo(trackItem, StreamInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
				this.trackLoadTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{trackItem.uri});
				return;
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is just
			// removed.
			if (this.mainHandler != null) {
				this.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index, the same test onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean gotoCurrentVisible = false;
			if (this.playlist != null && this.audioService != null) {
				boolean playingSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentPlaylistIndex = this.playlist.getCurrentIndex();
				if (playingSamePlaylist && currentPlaylistIndex != -1) {
					gotoCurrentVisible = true;
				}
			}

			gotoCurrentItem.setVisible(gotoCurrentVisible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by requestRingtoneSetPermission; a grant
	 * applies the matching RingtoneManager type to the pending track. The pending request is
	 * cleared afterwards whatever the outcome, including for codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, returning to the screen refreshes it according to the manager's
	 * last status: EXPANDED expands from resources again, SAVED reloads the file with a 24-hour
	 * max age, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus prevStatus = Podcast12442_PlaylistManager.readStatus(this);
			if (prevStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylistFromResources();
			} else if (prevStatus == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(86400000L);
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
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The info dialog's live scroll offset is captured
	 * only while that dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (this.pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		state.putString("LastBad7Html", this.lastBadHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.progressVisible);
		state.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the play mode, binds the audio service with a START intent, starts and binds the cache
	 * service, and registers the four local receivers. The bound and started flags and the null
	 * checks on the receivers keep a repeated onStart from binding or registering twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayMode(this);
		if (!this.audioServiceBound) {
			if (!this.audioServiceStarted) {
				this.audioServiceStarted = true;
				Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				// The audio service is only bound here, and BIND_AUTO_CREATE creates it for the
				// binding. playTrackAt later starts it as well, so it can keep running after this
				// activity unbinds.
				this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!this.cacheBound) {
			if (!this.cacheStarted) {
				this.cacheStarted = true;
				Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
				// The cache service is both started and bound, so it keeps running after onStop
				// unbinds it; BIND_IMPORTANT raises its priority while bound.
				this.startService(cacheIntent);
				this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (this.audioCacheService != null) {
			this.audioCacheService.setCurrentFile("audio_cache.dat");
			this.audioCacheService.preloadFile("Podcast12442_cache.dat");
		}

		// All receivers go through LocalBroadcastManager, so they get only broadcasts sent inside
		// this app; each filter also adds the DEFAULT category.
		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
			}
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters every receiver and drops view references. The started
	 * flags are cleared, so the next onStart binds again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Podcast12442_PlaylistManager.isSaving(this)) {
			this.savePlaylistFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.audioServiceBound) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceStarted = false;
		}

		// The adapter loses its cache source before the service is unbound, so rows stop reading
		// from a service being released.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		// The cache save is requested while audioCacheService still holds the bound instance; the
		// field is nulled just below.
		AudioCacheService.requestCacheSave(this, this.audioCacheService);
		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.cacheStarted = false;
			this.audioCacheService = null;
		}

		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		// Progress is hidden on leaving; onRestart decides whether a new refresh is needed when
		// the screen returns.
		this.hideRefreshAction();
	}

	/**
	 * A color of -1 is ignored and the previous color kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int nonContentBackgroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * onCreate looks up the recycler view right after super.onCreate, so this layout must already
	 * be in place by then.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
	 */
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
	 * Applies playlist manager results. On LOADED or EXPANDED it takes the playlist from the
	 * manager's static slot, resets repeat to OFF while keeping the shuffle mode read beforehand,
	 * reconciles it with the service and redraws. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR carrying status ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is also true when
				// the service has no playlist, and then the service is handed the new one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				// getPlayOrder is read before the playlist is replaced, so the old list's shuffle
				// choice carries over.
				Playlist.ShuffleMode currentShuffleMode = getPlayOrder();
				Playlist loadedPlaylist = Podcast12442_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					// A loaded playlist is saved back at once; the EXPANDED branch skips this
					// because the expand request already asked the manager to save.
					savePlaylistFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylistFromResources();
			} else if ("com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlayOrder();
				Playlist loadedPlaylist = Podcast12442_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshAction();
			} else if (!"com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status has to be the name of a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException for any other string.
				String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Reacts to cache broadcasts: status changes redraw every row, DELETED shows a toast only for
	 * URIs in this playlist, LOADED for either cache file used here starts a new sync, and ERROR
	 * shows its message when non-empty.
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
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (key != null && key.length() > 0 && playlist != null) {
					playlist.indexOfUri(key);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (key != null && key.length() > 0 && playlist != null && playlist.indexOfUri(key) != -1) {
					Toast.makeText(Podcast12442.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12442_cache.dat"))) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast12442.this, msg, Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	/**
	 * Service broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws
	 * the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR puts its message in
	 * the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				int position;
				if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
					intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0.
						position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
				} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					;
				} else if (!"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}

		}
	}

	// Reconciles the cache state of every playlist item with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		/**
		 * This runs on a worker thread and reads the playlist and cache service once at the start,
		 * and the loops stop at the next track once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = Podcast12442.this.playlist;
			AudioCacheService audioCacheService = Podcast12442.this.audioCacheService;
			boolean changed = false;
			// Without a playlist or a cache service nothing is checked and false is returned, so
			// onPostExecute does not redraw.
			if (currentPlaylist != null && audioCacheService != null) {
				// Storage availability and download permission are read once for the whole pass.
				boolean isExternalStorageAvailable = StorageUtils.isStorageAvailable();
				boolean isQueuedProcessingAllowed = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// With the service bound, the pass also fixes play states. When the service
					// plays another playlist, isPlaying is false and isCurrent no longer matters,
					// because every test below also requires isPlaying or is met by its absence.
					boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String trackId = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (audioCacheService.hasItem(trackId)) {
								CacheItem cacheItem = audioCacheService.getItem(trackId);
								// Kept items lose their keep flag when storage is unavailable or
								// their file is gone. Downloaded but unkept items become kept when
								// the file exists; otherwise their status drops to NONE.
								if (cacheItem.keep) {
									if (!(isExternalStorageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setKeep(trackId, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isExternalStorageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep(trackId, true);
									} else {
										audioCacheService.setStatus(trackId, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued remote, non-live items are started when downloads are
								// allowed. PLAYING or STREAMING on any row other than the
								// service's current one is reset to STOPPED.
								if (isQueuedProcessingAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!isPlaying || !isCurrent)) {
									audioCacheService.setStatus(trackId, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current row copies the service state: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other state the row is left
							// unchanged and the loop moves on.
							if (isPlaying && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}

									newStatus = CacheItem.CacheStatus.PAUSED;
								}

								audioCacheService.setStatus(trackId, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the files are reconciled; play states are
					// left alone.
					int trackCount = currentPlaylist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String trackId = audioItem.uri;
							if (audioCacheService.hasItem(trackId)) {
								CacheItem cacheItem = audioCacheService.getItem(trackId);
								if (cacheItem.keep) {
									if (isExternalStorageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setKeep(trackId, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}

									if (isExternalStorageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep(trackId, true);
									} else {
										audioCacheService.setStatus(trackId, CacheItem.CacheStatus.NONE);
									}
								}

								// A kept item whose file is gone, or a downloaded item that got
								// kept or reset, marks the pass as changed.
								changed = true;
							}
						}
					}
				}
			} else if (Podcast12442.this.playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is the Boolean from doInBackground; rows are redrawn only when the task was
		 * not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
