/*
 * Shows a podcast episode list in a RecyclerView and drives playback, caching, ringtone setting
 * and track-info dialogs for it. onCreate either builds the playlist at once from resource arrays
 * or asks Podcast20738_PlaylistManager to load or expand one, and the answer comes back through
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers four
 * local broadcast receivers; the connection callbacks hand the playlist to the audio service and
 * start SyncCacheTask, and onStop saves, unbinds and unregisters in reverse. The playlist,
 * audioService and audioCacheService fields are shared by the UI callbacks, the receivers and the
 * background SyncCacheTask. Context menu items carry the action in the group id and the list
 * position in the item id.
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

public class Podcast20738
	extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{

	/**
	 * When false, onCreateItemContextMenu adds neither the "download and play" nor the "download"
	 * entry for uncached remote tracks.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Shared by every instance; isParentReachable asks it whether a parent activity can be
	 * reached, passing "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The one file name sent to the playlist manager for LOAD, SAVE and EXPAND, and embedded in
	 * the load intent given to AudioService, so every step reads and writes the same saved
	 * playlist.
	 */
	private static final String KEY_PLAYLIST_NAME = "Podcast20738_playlist.json";

	/**
	 * Layout inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState
	 * reads the scroll offset of its scroll view.
	 */
	private View infoView;
	/**
	 * Vertical scroll offset of the track-info description; saved under "TrackInfoScrollY",
	 * restored after layout in onPrepareDialog, and reset to 0 whenever showTrackInfo opens a new
	 * item.
	 */
	int infoScrollY;
    /**
     * The info* strings are what dialog 2 shows; showTrackInfo fills them, setting artist, album
     * and year to "" so onPrepareDialog hides those three sections.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is open; it is saved as
	 * "GettingTrackInfo" so a restored activity restarts the lookup, and cleared once
	 * showTrackInfo runs or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup started by onPrepareDialog for id 3; cancelled by cancelling the progress dialog
	 * or by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile because info tasks may touch it off the UI thread. isNewHtml compares a live-stream
	 * uri with it: a match skips the network lookup and shows empty stream info instead. Persisted
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is loaded, expanded and saved through the playlist manager service
	 * rather than built in place; onStop and onRestart act only when it is set.
	 */
	private boolean playlistExpandable;

	/** Did we start playback by calling playTrack? */
	private boolean startPlaybackPending;

	/**
	 * Stays -1 until onCreate replaces it with AppUtils.getThemeColor; it is later passed to
	 * AppUtils.getAppName when share text falls back to the app name.
	 */
	int defaultNameRes = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

	/**
	 * A RecyclerView to show our list.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Used both to lay out the list and to save and restore the first visible position.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, kept only while needRefreshAction holds. refreshSpinning records a
	 * spinner request made before the menu existed, and onCreateOptionsMenu replays it; both flags
	 * survive recreation through the saved state.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
    private boolean needRefreshAction;

	/**
	 * True while dialog 2 should be showing; cleared by its OK button or by cancelling it, and
	 * saved so onCreate can ask for a fresh playlist load at once.
	 */
	boolean showingTrackInfo;

	/**
	 * The model behind the list. It can be replaced by the service's copy on bind or by the
	 * manager's playlist on a LOADED or EXPANDED broadcast, so other code must not hold on to an
	 * old reference.
	 */
	private Playlist playlist;
	/* only access this from the UI thread */
	private CacheSource adapterModel;

	/**
	 * These views are looked up on first use; titleView and seekBar are dropped in onStop
	 * (titleView also in playTrack), so the next use looks them up again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * This swatch color is determined at runtime.
	 */
	private int swatchColor;

	/**
	 * Last text passed to setStatusText, saved as "StatusText" and shown again in onCreate.
	 */
	private String statusText;

	/**
	 * Remembers which ringtone action (1 ringtone, 2 notification, 3 alarm) and which track waits
	 * on a permission dialog; -1 in both means nothing is pending. The values must survive the
	 * round trip through the system settings screen and the permission callback.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart by the play mode read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused for every repeat-mode message, so a new message replaces the text of
	 * the previous one.
	 */
	private Toast statusToast = null;

	private int sentinelA = -536870913;
    private int sentinelB = -536870913;

	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is pending;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * The first three gate context menu groups 1, 2 and 3; shareEnabled gates group 4 and the
	 * share entry; showShareItem decides whether the toolbar keeps the share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareItem = false;

	/**
	 * Visibility to apply on the next blink; the blinker flips it after each run.
	 */
	private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity, which is the main thread, so posted work can
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	private int initialRotation = -1;
	/**
	 * Track index to start once the audio service is bound and a playlist exists; taken from the
	 * launch intent only on a fresh start, and reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs at a time; startCacheSync cancels the previous one and onStop cancels
	 * and drops it.
	 */
	private SyncCacheTask syncTask;

	/**
	 * Runs on bind: takes the service instance out of the binder, then shares one playlist between
	 * activity and service and performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			final ServiceBinder realBinder = (ServiceBinder)binder;
			// The binder holds a reference to the service that may be empty, so audioService can
			// still be null here; the block below checks it.
			audioService = (AudioService)realBinder.serviceReference.get();
			serviceBound = true;
			isDebugLogging();

			if (playlist != null && audioService != null) {
				final Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					// Only when the service already holds this same playlist is its copy adopted,
					// so activity and service share one object, including its current index and
					// state. A different non-empty playlist in the service is left alone so it
					// keeps playing.
					if (playlist.isSamePlaylist(current)) {
						/*
						 * The service already holds our playlist, so adopt its
						 * copy as our model.
						 */
						playlist = current;

						// Every hand-over in this class sets this same player type value on the
						// service before activating it.
						audioService.playerType = 2;
						audioService.setActive(shouldUpdateCacheStatus());
						shouldUpdateCacheStatus();

						final PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					/*
					 * There is no current playlist loaded, or it is empty.
					 * Assign our playlist to the newly bound AudioService.
					 */
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;
					audioService.setActive(shouldUpdateCacheStatus());
				}
				shouldUpdateCacheStatus();

				// Each bind restarts the cache sync so cached statuses match the service's current
				// track.
				startCacheSync();

				// An explicit auto-play track wins over a pending start from track 0; both markers
				// are cleared so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// goto_current_track depends on the service, so the menu is rebuilt now that it
			// exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file and this podcast's own cache file, lets
	 * the audio service act when it already plays this playlist, and gives the adapter the cache
	 * so rows can show download status.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			final ServiceBinder realBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)realBinder.serviceReference.get();
			cacheBound = true;

			// The same two files are set again in onStart when the cache is already bound; a
			// LOADED broadcast for either of them triggers a resync.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20738_cache.dat");
			shouldUpdateCacheStatus();

			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			final PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			// Runs the sync here too, because either service may connect first and the sync needs
			// the cache service.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			adapterModel = null; /* AudioCacheService is no longer valid, model will be too */
			shouldUpdateCacheStatus();

			final PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter must stop reading from a cache service that is gone.
				adapter.setCacheSource(null);
			}
		}
	};

    /**
     * Each run toggles the time view: blinkOn starts false, so the first run hides it, the second
     * shows it, and so on. Nothing happens while the view has not been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * Polls the service position into the seek bar and time text, and posts itself again after
	 * 1000 ms only while the service is playing, so it stops by itself when playback stops or the
	 * seek bar is dropped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// -1 means the service reports no position; the text then reads "0:00" rather
					// than a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isDebugLogging();
			}
		}
	};

	/**
	 * Wraps buildPlayIntent in a service PendingIntent using the caller's request code; group 11
	 * gives it to the cache service so playback starts once the download finishes.
	 */
	static PendingIntent pendingPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
		final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with track index, player type, playlist id, the
	 * manager's action prefix and an optional title. It also embeds a PendingIntent for the
	 * manager's LOAD action so the service can reload this playlist on its own.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
			final String title) {
		final Intent serviceIntent =
				new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast20738_PlaylistManager.getActionPrefix());

		// The title extra is left out when it is null or empty.
		if (title != null && !title.isEmpty()) {
			serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}

		//Pass pending intent to let the service know how to ask us for the current playlist.
		final Intent loadIntent =
				Podcast20738_PlaylistManager.buildLoadIntent(context, KEY_PLAYLIST_NAME);
		// A fresh request code from RequestCodes.next() keeps this PendingIntent from matching one
		// created earlier with the same intent.
		final PendingIntent pendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return serviceIntent;
	}

	/**
	 * Builds share text "title (album, artist, date) uri" and wraps it in the listening_to string.
	 * Parts missing from the item are left out: for title "Ep 1", no album, artist "Host" and a
	 * date, the text is "Ep 1 (Host, <short date>) uri". With no title, only the uri is used, or
	 * "" when that is empty too.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
				String album = item.album;

				String artist = item.artist;

				String date = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Album, then artist, then date, comma-separated; with only a date the parentheses
                // hold just the date.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and shown as an abbreviated date
                            // without the time.
                            Date parsed = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(
                                    this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(
                                    this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        Date parsed = DateParser.parse(date);
                        title += DateUtils.formatDateTime(
                                this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty on this path, so a single space separates it from the
                // uri.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs one step of the ringtone flow: stores the pending action first so the permission
	 * callback can finish it, then asks for storage permission (through a rationale dialog when
	 * the system advises one) or, when already granted, sets the sound at once. The request code
	 * doubles as the permission request code, so onRequestPermissionsResult switches on the same
	 * 1, 2 and 3.
	 */
	private void ensureStoragePermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//Show an explanation to the user *asynchronously*. After the user
				//sees the explanation, try again to request the permission.
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// The OK and Cancel buttons share this listener; only OK goes on to the
						// system request, and any other choice drops the pending action.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals requestCode here, set at the top of
								// this method.
								ActivityCompat.requestPermissions(Podcast20738.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission already held: map the code to the RingtoneManager type and act now.
		switch (requestCode) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// The action is done or was unknown, so nothing stays pending.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to LOAD the saved playlist; the result arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED. onCreate passes a max age of 0 when a track-info dialog is being
	 * restored and one day otherwise; onRestart passes one day.
	 */
	private void refreshPlaylist(long maxAgeMillisecs) {
		Intent refreshIntent = new Intent(
				"com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.action.LOAD",
				null, this, Podcast20738_PlaylistManager.class);
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_NAME);
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(refreshIntent);
	}

	/**
	 * Called by info task listeners and by onPrepareDialog. It clears the lookup state at once,
	 * then posts the dialog work to the main thread: closes the progress dialog, fills the info
	 * fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					final String shoutcastText;
					// StreamInfo.empty() is a marker for "no stream data", so it is treated like
					// null. With real data, the song title goes below the item title after a blank
					// line, and the shoutcast section lists status, listeners, peak, max and
					// bitrate, one per line.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						infoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator +
								lineSeparator + streamInfo.getSongTitle() : item.title;
						shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator + getString(R.string.metadata_current_listeners,
										Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
								+ lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
								+ lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
								+ lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
					} else {
						infoTitle = item.title;
						shoutcastText = "";
					}

					infoShoutcast = shoutcastText;

					infoArtist = "";
					infoAlbum = "";
					infoYear = "";

					infoDescription = item.description;

					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name as "REPEAT_MODE" in a
	 * named preferences file with a synchronous commit, and shows msg in the shared toast. Options
	 * menu callers pass null, so only the repeat button shows a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0 && msg != null && msg.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(msg);

				statusToast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog in any other way calls onCancelListener.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * A constant false.
	 */
	private static boolean isDebugLogging() {
		return false;
	}

	/**
	 * True only for a non-empty name whose file exists at the path the cache service gives for it;
	 * false when the service is null.
	 */
	private boolean isCachedFilePresent(final AudioCacheService audioCacheService, final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null, every non-null
	 * uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatTime(final int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Stores the pending action, then offers to open the system write-settings screen for this
	 * package with request code 50; onActivityResult continues the flow from there. Refusing or
	 * cancelling drops the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands the new playlist to the AudioService, keeping the current track
	 * when the service is already playing a matching playlist.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is kept only if the item there is still the service's current
					// item. Example: the service was at index 3, but a new episode was inserted at
					// the top; index 3 now holds another item, indexOf finds the playing one at 4,
					// and the current index becomes 4. Lookup by item falls back to lookup by uri.
					int newTrackIndex = oldPlaylist.getCurrentIndex();
					if (newTrackIndex == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newTrackIndex = newPlaylist.indexOf(currentTrack);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The new playlist takes over the service's playback state so list rows show the
				// right status.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * This method caches the status text in a field as well as in the View.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private static boolean isNowPlayingDebug() {
		return false;
	}

	/**
	 * Marks the track current, then asks the service to play it, passing the cached resume
	 * position as SEEK_TO when one exists. Nothing happens unless the adapter yields an item for
	 * the index and the service is bound. Binds with the same intent when not bound yet.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", track);

			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}
			}

			startService(playIntent);

			// Dropped so the next setStatusText looks the view up again.
			titleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and, for the ringtone type only, a phone radio. The first failed check shows its toast; if
	 * all pass, SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * A constant true, so setActive calls that use it always pass true.
	 */
	private static boolean shouldUpdateCacheStatus() {
		return true;
	}

	/**
	 * Each LOADED or EXPANDED broadcast resets the repeat mode to this value.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	private static boolean isPlaylistDebug() {
		return false;
	}

    /**
     * Yields "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

	/**
	 * Registers an empty playlist template (name, manual source, current shuffle order, repeat
	 * off, episode class) with the manager, then sends EXPAND with the resource arrays for files,
	 * titles, descriptions and types, asking the manager to save the result. The refresh spinner
	 * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast20738_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast20738/podcast_playlist_9";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20738_Episode";
        // The manager picks the template up from this static slot, so it must be set before
        // startService.
        Podcast20738_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast20738_track_files);
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast20738_track_titles);
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast20738_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast20738_track_types);
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
				KEY_PLAYLIST_NAME);
		refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(refreshIntent);

		startRefreshProgress();
    }

	/**
	 * Creates the adapter on first call and otherwise gives it the current playlist and cache,
	 * then restores the scroll position. A pending auto-play starts only if the service is
	 * stopped, or paused on another playlist, so playback already running is not interrupted.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this,
							this, playlist, audioCacheService,
							R.layout.podcast_list_row_podcast20738));
		} else {
			final PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		// Scrolls to the position saved in onPause, or to 0 when none was saved.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// autoPlayTrack is cleared even when nothing was played, so the launch request is
			// tried only once; startPlaybackPending is cleared after its attempt too.
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrack(autoPlayTrack);
				}

				/*
				 * Always set this immediately in order to be sure we only try
				 * this one time.
				 */
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !currentlyPlaying) {
					playTrack(0);
				}
			} else {
				return;
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * Takes the playlist's shuffle mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads "listIndex" from the activity's own preferences, defaulting to 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row (or 0 when no row is fully visible, reported as -1), plus
	 * the playlist state name and current track. Runs in onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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
	}

    private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Below API 23 the write-settings permission is granted at install, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Cancels the running sync before starting another; a new task is made each time because an
	 * AsyncTask can run only once.
	 */
	private void startCacheSync() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new SyncCacheTask();
		if (syncTask != null) {
			syncTask.execute();
		}
	}

	/**
	 * Treats a missing TelephonyManager as having phone service; only PHONE_TYPE_NONE counts as a
	 * device without a phone radio.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise sets refreshSpinning so
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		refreshSpinning = false;
	}

    /**
     * Puts the playlist in the manager's static slot first, then sends SAVE with the shared file
     * name; the manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent refreshIntent = new Intent(
                "com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.action.SAVE",
                null, this, Podcast20738_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_NAME);
        Podcast20738_PlaylistManager.setCurrentPlaylist(playlist);
        startService(refreshIntent);
    }

	/**
	 * Opens the episode screen for the row, passing the playlist through the manager's static
	 * slot. The launch goes through AdLoader, which may first show an interstitial; negative
	 * positions are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast20738_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast20738_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the row menu: each entry's group id names the action handled in onContextItemSelected
	 * and its item id is the row position. Uncached remote tracks get download, cancel, stream,
	 * pause, stop and rewind entries from cache and service status; other tracks get play, pause,
	 * stop, rewind and delete from the playlist state. Without a cache service only the share
	 * entry can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isCurrent;
				if (audioItem != null &&
						audioItem.isRemote() &&
						!audioItem.isLocal() &&
						!audioCacheService.isAvailable(audioItem.uri)) {
					if (downloadsEnabled) {
						String uri = audioItem.uri;
						CacheItem.CacheStatus status;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing; "download and play" is also withheld while streaming.
						boolean showDownload = audioCacheService != null &&
								(status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING;

						if (showDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean showCancelDownload =
							audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (showCancelDownload) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus;
					boolean showStream = audioCacheService != null &&
							(streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING;
					if (showStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// A row is current only when the service holds this playlist and the row is
					// its current index.
					isCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);

					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop needs active playback; rewind then needs a position above 0. For other
					// rows, rewind shows when a saved resume position above 0 exists.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					// This branch uses the playlist's own state, which the service updates, rather
					// than asking the service.
					AudioService.PlaybackState audioState = playlist.state;

					if (!isCurrent || audioState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						// Pause is offered while playing or still preparing; stop whenever the
						// state is not Stopped.
						if (audioState == AudioService.PlaybackState.Playing || audioState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
                        if (audioState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache holds a copy of the item.
					if (audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/* returns the activity title in human-readable form for analytics */
	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast20738_activity_title);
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

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when the user returns from the system write settings screen.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Prev and next go through the service only when it
	 * plays this playlist; otherwise they just move the playlist's current index and redraw the
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The service is given this playlist before PLAY, and the current index is
					// sent, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20738");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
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
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode newMode;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and only updates the playlist;
				// the toast names the new state.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a playlist with no
				// mode counts as OFF.
				final Playlist.RepeatMode oldRepeatMode =
						playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (oldRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Decodes entries from onCreateItemContextMenu: the group selects the action and the item id
	 * is the row. Every listed group returns true even when its feature flag is off or nothing was
	 * done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the list position. -1 marks items not added by onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem audioItem;
		switch (groupId) {
			// The ringtone flow checks write-settings permission first, then storage permission,
			// and only then sets the sound.
			case 1:
				if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
				}
				break;
			case 2:
				if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
				}
				break;
			case 3:
				if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
				}
				break;
			case 4: {
				// Shares describeItem's text for the row; an empty result is replaced by the app
				// name inside the listening_to string.
				Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
						audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String sendText = describeItem(audioItem);
                            if (sendText.length() == 0) {
                                sendText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
				break;
			}
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// starts the lookup from it.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						// A fresh request code keeps this play intent distinct from earlier ones.
						// If the cache service is unbound, a DOWNLOAD intent with AUTOPLAY and the
						// play intent is sent instead.
						PendingIntent playIntent = pendingPlayIntent(this, playlist, position, audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast20738");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download request goes through an
						// intent; otherwise it is a direct call.
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast20738");
				break;
			// Pause and stop act only on the service's current row of this playlist.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Rewinding the playing row seeks the service to 0 and clears its saved progress;
				// any other row only has its saved progress cleared, and that needs the cache
				// service. The list is redrawn so resume markers update.
				if (audioService != null && playlist != null) {
					boolean doUpdateAdapter = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						doUpdateAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);

						doUpdateAdapter = true;
					}

					if (doUpdateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteDownload(audioItem.uri);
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
	 * Sets up the list, restores dialog and spinner state, reads any auto-play request, and
	 * chooses the playlist source. If the manager is idle, an expandable playlist is requested
	 * through LOAD and a fixed one is built here from the resource arrays; if the manager is busy,
	 * its broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20738_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameRes == -1) {
			defaultNameRes = AppUtils.getThemeColor(this);
		}

		boolean newTrackInfo;
		// Restores the track-info dialog state; a saved pendingItem means a lookup was interrupted
		// and must run again.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			newTrackInfo = pendingItem != null;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			newTrackInfo = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is honored only on a fresh launch, so recreation does not restart
			// playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		if (!Podcast20738_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast20738_track_types, R.array.Podcast20738_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A pending or showing info dialog asks for a max age of 0; otherwise a saved
				// playlist up to a day old is used.
				refreshPlaylist((newTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast20738/podcast_playlist_9";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast20738_track_files,
						R.array.Podcast20738_track_titles,
						R.array.Podcast20738_track_descriptions,
						R.array.Podcast20738_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getPlaybackOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "com.mivorio.dev430593.app476307.Podcast20738_Episode";
				playlist = loaded.build();

				updateList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh launch while the manager is busy, expandability is worked out from
				// the resource arrays; after recreation the saved value is kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast20738_track_types, R.array.Podcast20738_track_files);
			}
			// A running expansion means a refresh is in progress, so the spinner is shown.
			if (Podcast20738_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
	 * indeterminate progress dialog; cancelling it cancels the lookup and removes the dialog, so
	 * the next showDialog(3) builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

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
	 * Keeps the share action pinned with its icon only when showShareItem is set, and the refresh
	 * action only when needRefreshAction is set; a spinner requested earlier is started now that
	 * refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareItem) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops the service reference; unbinding happens earlier, in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * matched starts true, and items not handled here (or repeat and shuffle items with no
	 * playlist) fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean matched = true;
        switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				boolean opened = false;
				// The episode screen opens only when the service plays this playlist and has a
				// current index; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentIndex = playlist.getCurrentIndex();
					if (samePlaylist && currentIndex != -1) {
						final Intent intent = new Intent(this, Podcast20738_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast20738_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						opened = true;
					}
				}
				if (!opened) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences: {
				final Intent preference = new Intent(this, PodcastPreferences.class);
				startActivity(preference);
				break;
			}
            case R.id.refresh:
				// The list position is saved before the expansion replaces the list, so updateList
				// can scroll back to it.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast20738");
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					matched = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					matched = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					matched = false;
				}
				break;
			case R.id.share: {
				// Share text comes from the service's now-playing text (unless it is the no_track
				// string) plus the current uri, else from describeItem on the playlist's current
				// item, else from the app name.
				String sendText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName
							.equals(getString(R.string.no_track))) {
						sendText = getString(R.string.listening_to, trackName);
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (sendText.length() > 0) {
							sendText += " ";
						}
						sendText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sendText = describeItem(playlist.getCurrentItem());
				}

				if (sendText.length() == 0) {
					sendText =
							getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameRes));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(intent);
				break;
			}
            case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				} else {
					matched = false;
				}
				break;
			}
            case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				} else {
					matched = false;
				}
				break;
			}
            case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				matched = false;
				break;
        }

        return matched || super.onOptionsItemSelected(menuItem);
    }

	/**
	 * Persists the list position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For id 2, fills the five info sections, showing each heading, line and text only when its
	 * value is non-empty. For id 3, starts the lookup for pendingItem: stream info for live
	 * streams, asset info for bundled files, remote info otherwise. Every path ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			/* set up dialog contents from member variables */
			if (showingTrackInfo && infoView != null) {
				TextView text;

				text = (TextView)infoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title falls back to the track_has_no_title string.
					text.setText(infoTitle != null && infoTitle.length() > 0
							? infoTitle : getString(R.string.track_has_no_title));
				}

				View pane, heading, line;
				pane = infoView.findViewById(R.id.artist_heading);
				heading = pane;

				line = infoView.findViewById(R.id.artist_line);

				text = (TextView)infoView.findViewById(R.id.artist_text);

				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				pane = infoView.findViewById(R.id.album_heading);
				heading = pane;

				line = infoView.findViewById(R.id.album_line);

				text = (TextView)infoView.findViewById(R.id.album_text);

				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				pane = infoView.findViewById(R.id.year_heading);
				heading = pane;

				line = infoView.findViewById(R.id.year_line);

				text = (TextView)infoView.findViewById(R.id.year_text);

				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				pane = infoView.findViewById(R.id.shoutcast_heading);
				heading = pane;

				line = infoView.findViewById(R.id.shoutcast_line);

				text = (TextView)infoView.findViewById(R.id.shoutcast_text);

				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				pane = infoView.findViewById(R.id.description_heading);
				heading = pane;

				line = infoView.findViewById(R.id.description_line);

				text = (TextView)infoView.findViewById(R.id.description_text);

				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoDescription);
						text.setVisibility(View.VISIBLE);

						/* restore the saved scroll position once laid out */
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the text is laid out; scrolling
							// earlier would be clamped by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the network call and shows
					// empty stream info.
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoTask = streamInfoTask;

						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;

					// Non-stream results are not shown in detail; the dialog shows the item's
					// title and description only.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, null);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;

						try {
							String assetName = item.uri;
							// Assets live under the playlist folder, or "Podcast20738" without a
							// playlist: folder "Podcast20738" and uri "ep1.mp3" give
							// "Podcast20738/ep1.mp3", and an empty folder gives "ep1.mp3".
							String dataFolder = playlist != null ? playlist.folder : "Podcast20738";
							String assetPath = dataFolder != null && !"".equals(dataFolder)
									? dataFolder + "/" + assetName : assetName;

							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						infoTask = remoteInfoTask;

						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to look up, so the progress dialog is removed in a later message rather
				// than while it is being prepared.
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
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and a current index
	 * exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem openDetail = menu.findItem(R.id.goto_current_track);
		if (openDetail != null) {
			boolean shouldEnable = false;
			final Playlist playlist = this.playlist;
			if (playlist != null && audioService != null) {
				final boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackIndex = this.playlist.getCurrentIndex();
				if (samePlaylist && currentTrackIndex != -1) {
					shouldEnable = true;
				}
			}
			openDetail.setVisible(shouldEnable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from ensureStoragePermission; a grant sets the stored track as that
	 * sound type. The pending action is cleared in every case, including denial and codes passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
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
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For manager-backed playlists, resets ad state and checks what the manager last did: EXPANDED
	 * triggers a new expansion, SAVED a reload accepting a playlist up to a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			final PlaylistStatus status = Podcast20738_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
	 * Saves the dialog fields, spinner flags, expandability and status text under the keys
	 * onCreate reads. The description scroll offset is read live only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and starts and binds the cache service unless already bound or
	 * pending. startService keeps the cache service running after onStop unbinds it. The four
	 * local receivers are registered only while null, and onStop unregisters and nulls them, so
	 * each is registered once per start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20738_cache.dat");
		}

		if (null == cacheReceiver) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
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

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then tears
	 * down in order: sync task, audio binding, adapter cache source, cache save request, cache
	 * binding, receivers, and cached views. The adapter must drop the cache source before
	 * audioCacheService is nulled.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast20738_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		/*
		 * Detach the AudioCacheService from the adapter before it goes away.
		 */
		final PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		AudioCacheService.requestCacheSave(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int vibrantDarkColor) {
		if (vibrantColor != -1) {
			swatchColor = vibrantColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Supplies the layout; the superclass calls this.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * This BroadcastReceiver is registered to receive playlist status updates.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Reacts to manager results. LOADED and EXPANDED adopt the manager's playlist, pass it to
		 * the service, and redraw; LOADED also saves it, while EXPANDED relies on the manager
		 * saving after expanding. NOT_LOADED starts an expansion, and an ERROR with status
		 * ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean keepServicePlaylist = true;
				// && binds tighter than ||: the service keeps getting this playlist only when it
				// exists and holds no playlist or the same one. This is decided before the
				// playlist field is replaced.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					keepServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

				// Read before the playlist field is replaced, so the old playlist's shuffle order
				// carries over to the new one.
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist newPlaylist = Podcast20738_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					updateList();

					savePlaylist();

					if (keepServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isPlaylistDebug();
					isDebugLogging();
					shouldUpdateCacheStatus();
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/*
				 * There is no saved playlist, so expand one from the resources.
				 */
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					keepServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist newPlaylist = Podcast20738_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					updateList();

					if (keepServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					shouldUpdateCacheStatus();
					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
				return;
			}
			if (!"com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName =
						intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							/*
							 * Expanding failed, so stop the refresh spinner.
							 */
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * This BroadcastReceiver is registered to receive any status change updates
	 * for individual tracks that may be caused by external sources.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates rows for cache events. STATUS_CHANGE and LOADED (for this screen's two cache
		 * files) redraw the whole list, and LOADED also resyncs; DELETED toasts only for a uri in
		 * this playlist; ERROR toasts a non-empty message.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			shouldUpdateCacheStatus();
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				/*
				 * We don't know what changed, so update the entire list.
				 */
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
				final String sourceUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(sourceUri);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				final String sourceUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(sourceUri) != -1) {
					//Let's notify the user that this file has been deleted
					Toast.makeText(Podcast20738.this,
						R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				/*
				 * Only react to the cache files this activity uses.
				 */
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null && (filename.equals(
						"audio_cache.dat") || filename.equals(
						"Podcast20738_cache.dat"))) {
					startCacheSync();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				/*
				 * Cancelling is intentional, so we just handle it silently.
				 */
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast20738.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * This BroadcastReceiver is registered to receive audio service status updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts only while the service plays this playlist. State changes redraw the list, position
		 * changes update the seek bar and time text, and an ERROR message goes to the title view.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			/*
			 * Ignore events that don't concern our playlist.
			 */
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isDebugLogging();
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingDebug();
			} else if (!"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				final String message =
						intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Brings the cached status of each playlist item in line with the files
	 * on disk and the AudioService's current track.
	 */
	final class SyncCacheTask extends AsyncTask<Object, Void, Boolean> {
		public SyncCacheTask() {
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			final Playlist currentPlaylist = playlist;
			final AudioCacheService audioCacheService = Podcast20738.this.audioCacheService;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null) {
				// Both checks are made once per run, not per item.
				final boolean keepOnDisk = StorageUtils.isStorageAvailable();
				final boolean allowNewDownloads = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					final boolean samePlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist in the service, AudioItem.empty() stands in for the
					// current item, so no entry here counts as current.
					final AudioItem current = samePlaylist
							? audioService.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					changed = false;
					for (int index = 0; index < count &&
							!isCancelled(); ++index) {
						final AudioItem entry = playlist.getItem(index);
						if (entry != null) {
							final String sourceUri = entry.uri;
							final boolean currentItem =
									entry.isSameAs(current);

							if (audioCacheService.hasItem(sourceUri)) {
								CacheItem cacheItem = audioCacheService.getItem(sourceUri);
								// A kept item loses its keep flag unless storage is available and
								// its file exists; a downloaded item becomes kept if its file
								// exists, or goes back to NONE if not.
								if (cacheItem.keep) {
									/*
									 * Clear the keep flag unless the kept file
									 * is still on disk.
									 */
									if (!(keepOnDisk && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setKeep(sourceUri, false);
										changed = true;
									}
								} else if (cacheItem.status ==
										CacheItem.CacheStatus.DOWNLOADED) {
									if (keepOnDisk && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep(sourceUri, true);
									} else {
										audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued items are downloaded again when downloads are allowed,
								// skipping local and live-stream entries. Playing or streaming
								// entries that are not the service's current item are set to
								// STOPPED.
								if (allowNewDownloads && status == CacheItem.CacheStatus.QUEUED) {
									if (entry.isRemote() &&
											!entry.type.isLiveStream()) {
										audioCacheService.download(entry.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING)
										&& (!samePlaylist || !currentItem)) {
									/*
									 * This item is no longer the one being
									 * played, so reset it to STOPPED.
									 */
									audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The service's current item takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left as is
							// otherwise.
							if (samePlaylist && currentItem) {
								/*
								 * Mirror the AudioService's state on the
								 * current item.
								 */
								CacheItem.CacheStatus status;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setStatus(sourceUri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the keep and downloaded reconciliation runs;
					// entries needing no change skip the changed flag.
					final int count = playlist.size();
					changed = false;
					for (int index = 0; index < count &&
							!isCancelled(); ++index) {
						final AudioItem entry = playlist.getItem(index);
						if (entry != null) {
							final String sourceUri = entry.uri;

							if (audioCacheService.hasItem(sourceUri)) {
								CacheItem cacheItem = audioCacheService.getItem(sourceUri);
								if (cacheItem.keep) {
									if (keepOnDisk && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setKeep(sourceUri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (keepOnDisk && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep(sourceUri, true);
									} else {
										audioCacheService.setStatus(sourceUri,
												CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				final AudioCacheService service = audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed &&
					recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
