/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and sound
 * settings for it through other components. The list comes either from resource arrays built on
 * the spot or from a playlist manager service. That service is asked by intent to load or expand
 * the list and answers with local broadcasts, which replace the playlist field, sync it to the
 * playback service and refresh the adapter. onStart binds an audio playback service and an audio
 * cache service and registers four local receivers; onStop undoes all of this in reverse, so the
 * bound and registered fields are only meaningful between the two calls. A background task
 * reconciles cache records with files on disk and with the current playback state. Context menu
 * entries carry the item position as their id and the action as their group, and
 * onContextItemSelected dispatches on that pair.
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

/**
 * The adapter calls back into this activity for row clicks and for building each row's context
 * menu. The group numbers added in onCreateItemContextMenu must match the case labels in
 * onContextItemSelected, because the group id is the only thing that tells the two apart.
 */
public class Podcast20712 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays the request, and the flag is saved across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Set from the binder in ServiceConnectionImpl and cleared in onDestroy; almost every playback
	 * path checks it for null first, because clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private CacheStatusTask cacheStatusTask;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeColor, and the share
	 * paths pass it to AppUtils.getAppName.
	 */
	int themeResId = -1;
	private int toolbarColor;
	private String statusText;
	private TextView titleView;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private int cachedSeekPosition = -536870913;
	private int cachedDuration = -536870913;
	/**
	 * Together with serviceStartRequested, this stops onStart and playTrackAt from binding the
	 * playback service twice; onStop clears both flags so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Same pair of guards for the cache service: cacheStarted is set when the start and bind are
	 * sent, and cacheBound is set when the connection arrives.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareIconEnabled = false;
	/**
	 * Gates the two download entries in the row context menu; the field is static, so every
	 * instance of this activity shares it.
	 */
	private static boolean downloadEnabled;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Whether the track info dialog (id 2) should be on screen. It is saved and restored, and on
	 * recreation it makes onCreate ask for a playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Blink phase for currentTimeView, flipped on every run of blinkTask.
	 */
	private boolean trackInfoShowing = false;
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	/**
	 * Static, so one checker is shared by all instances; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true for expandable
	 * lists and saved under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
	 * by whichever comes first, service connection or refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheSource pendingLoader;
	/**
	 * Each run flips the time view: with trackInfoShowing false the first run hides it and sets
	 * the flag, the next run shows it again, so repeated posting makes the time blink.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackInfoShowing ? View.VISIBLE : View.INVISIBLE);
                trackInfoShowing = !trackInfoShowing;
            }
        }
    });

    /**
     * Wraps the play intent as a service PendingIntent with no flags. Callers pass a fresh code
     * from RequestCodes.next(), so intents that differ only in their extras are not merged into
     * one PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY request for AudioService. It always carries the track index, player type 2 and
	 * the playlist manager prefix. It adds the playlist id only when a playlist is given and the
	 * title only when that title is non-empty, and it nests a PendingIntent that asks the playlist
	 * manager to load this podcast's playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast20712_PlaylistManager.getPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", trackTitle);
		}
		Intent playlistLoadIntent = Podcast20712_PlaylistManager.createLoadIntent(context, "Podcast20712_playlist.json");
		// The nested load PendingIntent takes its own request code, so it does not collide with
		// the outer play PendingIntent built in buildPlayPendingIntent.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return intent;
    }

	/**
	 * Copies the service position into the seek bar and the time label. A position of -1 shows
	 * "0:00". The runnable reposts itself every 1000 ms only while the service is playing, so
	 * updates stop on pause or stop and nothing is scheduled once the seek bar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressSeekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        progressSeekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

	/**
	 * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which track are
	 * waiting on a permission step; -1 in either field means nothing is pending. Every decline,
	 * cancel or completion resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Runs the sound action at once when storage write permission is already granted; otherwise it
	 * asks for that permission. The request type doubles as the permission request code, so
	 * onRequestPermissionsResult can map code 1, 2 or 3 back to the sound type and read the track
	 * from pendingTrackIndex.
	 */
	private void requestStoragePermissionFor(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog is shown first and only
            // its OK button triggers the system prompt; without a rationale the system prompt
            // appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field rather than the parameter; it holds the same
								// value, because it was set at the top of the method before the
								// dialog opened.
								ActivityCompat.requestPermissions(Podcast20712.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				// showConfirmDialog wires this one listener to both buttons, which is why it
				// switches on the button id.
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
			// Direct path with permission already held: for example, requestType 2 calls
			// setAsSound with TYPE_NOTIFICATION. The pending values are then cleared, because no
			// callback will follow.
			switch (requestType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen for
	 * this package. That screen returns through onActivityResult with request code 50, which
	 * re-enters requestStoragePermissionFor with the stored type and track. Declining or
	 * cancelling the dialog clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Asks the playlist manager service to load this podcast's playlist file, subject to the given
	 * maximum age. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver. Callers pass 0 or 86,400,000 ms (24 h).
	 */
	private void refreshPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.action.LOAD", null, this, Podcast20712_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20712_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Item whose track info is being fetched for dialog 3. It is saved under "GettingTrackInfo" so
	 * a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task. onDestroy and the progress dialog's cancel listener cancel it, and each
	 * listener callback clears it.
	 */
	TrackInfoTask currentLoader;
	/**
	 * Read and written from more than one thread, hence volatile; isNewHtml compares item uris
	 * against it, and it is saved under "LastBad7Html".
	 */
	volatile String lastBad7Html;
	/**
	 * The fields from here down hold the contents of the track info dialog. onPrepareDialog
	 * renders them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast20712_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast20712_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Completion path for live-stream info. The loader and the pending item are cleared at once;
	 * the dialog swap is posted to the handler, which was created on the activity's main thread,
	 * so it runs there whatever thread the task used.
	 */
	void onTrackInfoReady(final AudioItem item, final StreamInfo streamInfo) {
		currentLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description;
                    String lineSep = System.getProperty("line.separator");
                    // A null result or the StreamInfo.empty() instance (compared by identity)
                    // leaves the stream section blank, which onPrepareDialog then hides.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Morning Show" and song "Track A" give "Morning
                        // Show", two line separators, then "Track A"; an empty song title leaves
                        // just "Morning Show".
                        description = streamInfo.getSongTitle();
                        if (description.length() > 0) {
                            description = item.title + lineSep + lineSep + description;
                        } else {
                            description = item.title;
                        }
                        trackInfoTitle = description;
                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, each on its own line.
                        description = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = description + lineSep + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        description = description + lineSep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        description = description + lineSep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        description = description + lineSep + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = description;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year stay empty for streams, so those sections are hidden
                    // in the dialog; the scroll offset restarts at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
		}
	}

    /**
     * Shared confirm dialog. OK and Cancel both go to the same click listener, and dismissing by
     * back or outside touch goes to the cancel listener, so callers must clear their pending state
     * in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

  	/**
  	 * True when the text is non-null and differs from lastBad7Html; while lastBad7Html is null,
  	 * any non-null text counts as new. onPrepareDialog uses this to decide whether to start a
  	 * stream info fetch.
  	 */
  	private boolean isNewHtml(String htmlText) {
		return htmlText != null && !htmlText.equals(lastBad7Html);
	}

	/**
	 * Builds share text as listening_to applied to a summary. Example: title "Ep 1", artist "Ann",
	 * album "Live" and a date give "Ep 1 (Ann, Live, <short date>) " followed by the uri. With
	 * only a date the result is "Ep 1 (<short date>) uri". With no title only the uri is used, and
	 * with no title and no uri an empty string is formatted.
	 */
	private String getItemDescription(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							// Dates go through DateParser and are formatted as an abbreviated date
							// without the time.
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (!hasAlbum) {
						// no separator when the date is the only detail
						if (hasDate) {
							details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						details = details + album;
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				// The title is known to be non-empty here, so one space always separates it from
				// the uri.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Reconciles each playlist item's cache record with the disk and with the playback service,
	 * off the main thread. It returns true if any record changed, and onPostExecute then redraws
	 * the list. The loop checks isCancelled on every item, so onStop can end it early.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStatusTask() {}

		@Override
		protected final Boolean doInBackground(Void... unused) {
			boolean changed = false;
			AudioCacheService audioCacheService = Podcast20712.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// Storage availability and the download permission are read once per run and used
				// for every item.
				boolean cacheAllowed = StorageUtils.isStorageAvailable();
				boolean autoDownloadAllowed = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// When the service holds another list, AudioItem.empty() is used as the
					// current item and every playing flag below stays off for this list.
					boolean currentIsInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = currentIsInPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A kept record loses its keep flag when storage is unavailable or
								// its file is gone. A non-kept DOWNLOADED record becomes kept if
								// its file exists and is reset to NONE otherwise.
								if (cacheItem.keep) {
									boolean cacheFileAvailable = cacheAllowed && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (!cacheFileAvailable) {
										audioCacheService.setKeep(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cacheFileAvailable = cacheAllowed && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
										if (cacheFileAvailable) {
											audioCacheService.setKeep(url, true);
										} else {
											audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With auto-download allowed, QUEUED remote non-live items are
								// handed to the cache service to download. PLAYING or STREAMING
								// marks left on any item other than the service's current one are
								// turned into STOPPED.
								if (autoDownloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!currentIsInPlaylist || !isCurrentItem) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's status is set from the service even when no cache
							// record existed for it: STREAMING or PLAYING while playing, PAUSED
							// while paused, and unchanged otherwise.
							if (currentIsInPlaylist && isCurrentItem) {
								boolean isPlaying = audioService.isPlaying();
								if (isPlaying) {
									boolean isStreaming = audioService.isStreaming();
									if (isStreaming) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the keep and file reconciliation runs;
					// playback statuses are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.keep) {
									boolean cacheFileAvailable = cacheAllowed && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (!cacheFileAvailable) {
										audioCacheService.setKeep(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cacheFileAvailable = cacheAllowed && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
										if (cacheFileAvailable) {
											audioCacheService.setKeep(url, true);
										} else {
											audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					boolean adapterFound = adapter != null;
					if (adapterFound) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Stores the text in statusText, which is saved and re-applied by onCreate, and looks the
	 * title view up lazily, because playTrackAt and onStop clear the cached reference.
	 */
	private void setCurrentFileTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looks up the time view on first use and keeps it; a missing view silently drops the text.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Delegates to TimeFormatter; progressUpdater and the position broadcast both format through
	 * here.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Moves the playlist's current index, then takes the item from the adapter, which must be a
	 * PlaylistAdapter. Nothing is sent without both an item and a bound service. The service gets
	 * this playlist, player type 2 and an active flag, and then receives a play request for the
	 * index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
			// Resumes from saved progress when the cache service knows one. For example, progress
			// 42000 adds SEEK_TO 42000, while a negative value omits the extra and the track
			// starts from the beginning.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Forces the next title update to look the view up again.
			titleView = null;
			// If the service is not bound yet, the same intent is used to bind, and
			// serviceStartRequested keeps onStart from binding a second time.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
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
				boolean isCurrent;

				boolean isValidFile = item != null && item.isRemote();
				boolean hasLocalFile = isValidFile && (item.isLocal() || audioCacheService.isAvailable(item.uri));
				// Valid remote items with no cached copy get the download and stream entries.
				// Local files, cached files and invalid items take the else branch, which is
				// driven by the list's state.
				if (isValidFile && !hasLocalFile) {
					// Both download entries require canDownload; "download and play" is also
					// hidden while the item is streaming.
					if (downloadEnabled) {
						boolean canDownloadAndPlay = canDownload(item.uri);
						if (canDownloadAndPlay) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
							if (status != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while this item is downloading.
					isCurrent = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (isCurrent) {
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = canStream(item.uri);
					if (canStream) {
						menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// isCurrent is reused here to mean that the service holds this list and this
					// row is its current index. Pause needs playing. Stop needs playing or paused,
					// and rewind also needs a position above 0. A non-current row offers rewind
					// only when it has saved progress.
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// This branch reads playlist.state, which syncPlaylistToService copies from
					// the service, instead of querying the service. Play is offered unless this
					// row is current and Playing, and pause covers Preparing too.
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache service reports a stored copy of the
					// item.
					if (item != null && audioCacheService.isAvailable(item.uri)) {
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share uses group 4 and is added regardless of whether the cache service is bound.
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
	 * playlist, sync it to the service and rebind the adapter; only LOADED saves the file again.
	 * NOT_LOADED falls back to expanding from resources. EXPANDED and the ERROR_EXPANDING status
	 * stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the previous list. A service with no list also qualifies.
				boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// A freshly loaded list always starts with repeat OFF. Shuffle is read from the
				// previous list, the service or SEQUENTIAL, so it carries over.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast20712_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast20712.this.playlist = playlist;
					Podcast20712.this.playlist.repeatMode = repeatMode;
					Podcast20712.this.playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service, with its current index aligned to the
					// service's track, before the adapter redraws.
					syncPlaylistToService(Podcast20712.this, Podcast20712.this.playlist);
					refreshAdapter();
					// Writes the loaded list back through the manager, which receives it as its
					// static current playlist.
					savePlaylist();
					if (shouldAutoPlay) {
						audioService.setPlaylist(Podcast20712.this.playlist);
						audioService.playerType = 2;
					}
					isAutoPlayOnLoad();
					isLoggingEnabled();
					isCachingEnabled();
					// Recomputes options such as goto_current_track against the new list.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast20712_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast20712.this.playlist = playlist;
					Podcast20712.this.playlist.repeatMode = repeatMode;
					Podcast20712.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(Podcast20712.this, Podcast20712.this.playlist);
					refreshAdapter();
					// No save here: the expand request already asked the manager to save after
					// expanding.
					if (shouldAutoPlay) {
						audioService.setPlaylist(Podcast20712.this.playlist);
						audioService.playerType = 2;
					}
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be the exact name of a PlaylistStatus constant,
					// because valueOf throws for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the service and this list into agreement before handing the list over. If the service
	 * holds a list that differs from the activity's list, the current index is repaired only when
	 * both are the same list, because isEqualTo and isSamePlaylist answer different questions. For a
	 * different list the method returns early and the service keeps what it has. Example: the
	 * service reports index 3, but item 3 is no longer the service's current item after a refresh;
	 * the current item is found at 5 in the new list, so the new list's current index becomes 5.
	 */
	private static void syncPlaylistToService(Podcast20712 activity, Playlist playlist) {
		AudioService audioService = activity.audioService;
		if (audioService != null && playlist != null) {
			Playlist playlistFromService = audioService.getPlaylist();
			if (playlistFromService != null) {
				Playlist localPlaylist = activity.playlist;
				// Makes sure Playlist's shared state is set up before the comparisons below.
				Playlist.ensureInitialized();

				boolean needToReplaceLocalData = !playlistFromService.isEqualTo(localPlaylist);

				if (needToReplaceLocalData) {
					if (!playlistFromService.isSamePlaylist(playlist)) {
						return;
					}
					int serviceIndex = playlistFromService.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(playlist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = playlist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					boolean validServiceItem = playlist.isValidIndex(serviceIndex);
					if (validServiceItem) {
						playlist.setCurrentIndex(serviceIndex);
					}
				}
				// The service state is copied onto the list even when both lists were equal,
				// because the context menu reads playlist.state.
				playlist.state = audioService.getState();
			}
			// Reached both after a repair and when the service had no list at all; the early
			// return above skips it only for a different list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
	 * non-live item, and telephony when the target is a ringtone. Each failure ends in a toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the type, and its
	 * result arrives as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundType = getSoundTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, soundType);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names used in the toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * "Podcast" lowercased plus "_event", so the result is "podcast_event".
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist with this podcast's name and settings as the manager's current
	 * list, then asks the manager to fill it from the four resource arrays and save it. The reply
	 * comes as PLAYLIST_EXPANDED or an ERROR broadcast, which is where the spinner started here is
	 * stopped.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20712_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast20712/podcast_playlist_8";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast20712_Episode";
		Playlist newPlaylist = builder.build();
		Podcast20712_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20712_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20712_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20712_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20712_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20712_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps in the list and the cache source, then
	 * restores the saved scroll position. Auto-play runs here at most once: a track from the
	 * launch intent wins over autoPlayPending. It plays only if the service is stopped or is
	 * paused on another list, and the flags are cleared either way.
	 */
	private void refreshAdapter() {
		// Nothing can be shown before onCreate has found the RecyclerView.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			// The first adapter may get a null cache source; CacheServiceConnection attaches the
			// real one once the bind completes.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast20712));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		// Reapplies the list position saved by savePlaybackState, so a refresh keeps the user's
		// place.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean serviceIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisList)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Picks the shuffle mode from the current list, then from the service, and falls back to
	 * SEQUENTIAL.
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
	 * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
	 * there.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			LinearLayoutManager layoutManager = this.layoutManager;
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION stored as 0, plus the list's state name
	 * and current index. commit writes synchronously, so the values are on disk before onPause
	 * returns or the refresh starts.
	 */
	private void savePlaybackState() {
		LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the rows, and a deletion toasts
	 * only when the uri belongs to this list. A load of either cache file reruns the status task
	 * and redraws, and an error shows its message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					playlist.indexOfUri(url);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(url);
					if (index != -1) {
						Toast.makeText(Podcast20712.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// These names match the files chosen in CacheServiceConnection and onStart with
				// setCurrentFile and preloadFile.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast20712_cache.dat"))) {
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast20712.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this list. State changes redraw the rows,
	 * position changes move the seek bar and time label, and errors replace the title text with
	 * the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerTypeExtra = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				} else {
					isLoggingEnabled();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null) {
					setCurrentFileTitle(message);
				}
			}
		}
	}

	/**
	 * False for a missing service or an empty name; otherwise it checks the file at the path the
	 * cache service resolves.
	 */
	private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Without a cache service nothing can be downloaded. Otherwise any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows it; for example, STOPPED or NONE returns true.
	 */
	private boolean canDownload(String fromUri) {
		boolean allowed = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
			allowed = status != CacheItem.CacheStatus.QUEUED &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING;
		}
		return allowed;
	}

	/**
	 * Same rule as canDownload with STREAMING in place of QUEUED, so a queued item can still be
	 * streamed.
	 */
	private boolean canStream(String fromUri) {
		boolean allowed = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
			allowed = status != CacheItem.CacheStatus.STREAMING &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING;
		}
		return allowed;
	}

	/**
	 * True whenever the service holds this list, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist =
				audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingThisPlaylist;
	}

	/**
	 * Below API 23 no write-settings grant exists, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
		return canWrite;
	}

	/**
	 * Assumes a phone when no TelephonyManager is returned; PHONE_TYPE_NONE means no telephony.
	 */
	private boolean hasTelephony() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present the spinner starts at once; otherwise the request is kept in
	 * refreshSpinning until onCreateOptionsMenu runs.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the pending flag, even when there is no menu item to collapse.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshSpinning = false;
	}

	/**
	 * The manager saves whatever its static current playlist is, so that is set to this list
	 * before the SAVE request goes out.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.action.SAVE", null, this, Podcast20712_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20712_playlist.json");
		Podcast20712_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A new task is made on every call, because an AsyncTask can execute only once; onStop cancels
	 * the latest one.
	 */
	private void startCacheStatusTask() {
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute(new Void[0]);
		}
	}

	/**
	 * These four switches return fixed values: caching answers true and the other three answer
	 * false. Callers such as setActive(isCachingEnabled()) depend on them.
	 */
	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	private static boolean isCachingEnabled() {
		return true;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	private class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isLoggingEnabled();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds this list with items, its instance is
					// adopted, so activity and service share one object and its current index. A
					// service with no list or an empty one receives the activity's list instead.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCachingEnabled());
				}
				isCachingEnabled();
				// With a service now present, the status task can also reconcile playback
				// statuses.
				startCacheStatusTask();
				// Pending auto-play runs here without the stopped-or-paused check that
				// refreshAdapter applies; a launch track takes precedence over the generic
				// auto-play of track 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// goto_current_track depends on the service, so the menu is recomputed.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	}
	private ServiceConnection playbackConnection = new ServiceConnectionImpl();

	private class CacheServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Chooses the cache file and preloads this podcast's file, then activates playback
			// only if the service holds this list. It attaches the cache to the adapter and starts
			// a status check. Disconnecting detaches the cache source so rows stop querying it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20712_cache.dat");
			isCachingEnabled();
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					audioService.setActive(true);
				}
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setCacheSource(audioCacheService);
			}
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
			isCachingEnabled();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setCacheSource(null);
			}
		}
	}
	private ServiceConnection cacheConnection = new CacheServiceConnection();

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					startService(intent);
					String eventPrefix = getEventPrefix();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20712");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and is stored only on the
                // playlist.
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
            } else if (viewId == R.id.indicator_repeat) {
                // A missing list or mode counts as OFF; the cycle runs OFF, ONE_TRACK, ALL_TRACKS,
                // OFF.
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
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id is the action, as set in
		// onCreateItemContextMenu. Handled groups return true; an unknown group falls through to
		// the superclass.
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			Intent intent;
			int menuType = item.getGroupId();
			switch (menuType) {
				case 1:
					// Sound actions need the write-settings grant first and storage permission
					// second; groups 1 to 3 map to ringtone, notification and alarm.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					// Share sends the item's summary as plain text; an empty summary falls back to
					// the app name.
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = getItemDescription(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
								}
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
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Shows the progress dialog; its onPrepareDialog pass starts the fetch
							// for this item.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Download and play attaches a pending play request for this same
							// position. Without a bound cache service the request goes to the
							// cache service as a DOWNLOAD intent with AUTOPLAY set.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}
								String eventPrefix = getEventPrefix();
								String activityTitle = getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast20712");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							Intent serviceIntent;
							if (audioCacheService != null) {
								// A plain download uses the bound service directly when available
								// and otherwise starts it with AUTOPLAY false.
								audioCacheService.download(audioItem.uri, false);
							} else {
								serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Stream and play both start playback of the row; any cached progress is
					// resumed in playTrackAt.
					playTrackAt(position);
					String eventPrefix = getEventPrefix();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20712");
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause is sent only when this row is the service's current track on this
						// list.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// For the current track, rewind seeks the service to 0 and clears the
						// saved progress. For any other row it only clears saved progress, which
						// needs the cache service. The rows redraw only when something was
						// changed.
						boolean handled = false;
						boolean serviceIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (serviceIsOnThisList && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String url = playlist.getUri(position);
								audioCacheService.setProgress(url, 0);
							}
							handled = true;
						} else if (audioCacheService != null) {
							String url = playlist.getUri(position);
							audioCacheService.setProgress(url, 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						// Stop, like pause, is sent only for the service's current track on this
						// list.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							Intent serviceIntent;
							if (audioCacheService != null) {
								// Delete goes through the bound cache service, or through a DELETE
								// intent when it is not bound; the DELETED broadcast then triggers
								// the toast.
								audioCacheService.deleteDownload(audioItem.uri);
							} else {
								serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * One Toast is reused so quick repeat changes replace the shown text instead of queueing
	 * messages.
	 */
	private Toast toast = null;

	/**
	 * Applies the mode to the service and the list, then stores its name under "REPEAT_MODE" in a
	 * named preferences file. A toast appears only for a non-empty message, so the menu paths,
	 * which pass null, are silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {

			if (messageText != null && messageText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(messageText);
					toast.show();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20712_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Lifecycle

	@Override
	public void onDestroy() {
		// The loader is cancelled with interruption and the service reference dropped before the
		// superclass tears down.
		if (currentLoader != null) {
			currentLoader.cancel(true);
			currentLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and player state each time the activity leaves the foreground;
		// retainingConfig stays false unless a configuration retain follows.
		savePlaybackState();
		retainingConfig = false;
 	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// Only expandable lists are refreshed here, based on the manager's saved status: EXPANDED
		// expands again, and SAVED reloads with 24 * 60 * 60 * 1000 = 86,400,000 ms as the maximum
		// age.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast20712_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending fetch item and the dialog contents are saved so a recreated activity can
		// show the same track info.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			View infoView = this.trackInfoView;
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Reads the live scroll offset from the dialog so the restored dialog opens at
					// the same place.
					int scrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
					trackInfoScrollY = scrollY;
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
 	}

	@Override
	public void onStop() {
		// Teardown mirrors onStart. It saves the list if the manager is idle, cancels the status
		// task and unbinds playback. It detaches the cache from the adapter before unbinding it,
		// then unregisters all four receivers.
		super.onStop();
		if (playlistExpandable && !Podcast20712_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter) adapter).setCacheSource(null);
		}
		// Asks for a cache save while the service reference is still set; it is nulled just below.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
		    localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		// Cached views are dropped so later lookups find fresh ones.
		titleView = null;
		progressSeekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 is treated as no colour and leaves the previous value.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
		// grant, the stored action continues to the storage step; without it, the pending action
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionFor(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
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
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores saved state, then either builds the playlist at once or asks
		// the manager for it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent;
		setToolbarTitle(R.string.Podcast20712_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeResId == -1) {
			themeResId = AppUtils.getThemeColor(this);
		}

		boolean activityRecreating = savedInstanceState != null;
		boolean hasPendingTrackItem = false;
		// Recreation restores the track info fields, the status text and the refresh and
		// expandable flags.
		if (activityRecreating) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				hasPendingTrackItem = true;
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
				setCurrentFileTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			// Auto-play is read only on a fresh launch. For example, an intent with AutoPlayTrack
			// 2 plays track 2 once the service or the list is ready, and a recreated activity uses
			// -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A load or expand already under way is not started again; the pending broadcast will
		// deliver the list.
		if (!Podcast20712_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20712_track_types, R.array.Podcast20712_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A showing or pending track info dialog forces a maximum age of 0; otherwise
				// 86,400,000 ms (24 h) is allowed.
				long maxCacheAgeMs = showingTrackInfo || hasPendingTrackItem ? 0L : 86400000L;
				refreshPlaylist(maxCacheAgeMs);
			} else {
				// A non-expandable list is built straight from the resource arrays and shown
				// without waiting for the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast20712/podcast_playlist_8";
				builder = builder.addTracks(this, R.array.Podcast20712_track_files, R.array.Podcast20712_track_titles, R.array.Podcast20712_track_descriptions, R.array.Podcast20712_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast20712_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// On recreation the restored flags are kept; only a first launch recomputes them.
			if (!activityRecreating) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20712_track_types, R.array.Podcast20712_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast20712_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info view, kept in trackInfoView for onPrepareDialog and for
		// saving the scroll. OK or cancel marks it as no longer showing. Dialog 3 is the
		// indeterminate fetch progress; cancelling it stops the loader and removes the dialog.
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (currentLoader != null) {
							currentLoader.cancel(true);
							currentLoader = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is shown as an icon when enabled and removed otherwise. Refresh is kept only when
		// needRefreshAction is set, and its item is stored so spinner requests made before this
		// call can be replayed.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareIconEnabled) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Opens the episode screen for the current track only when the service holds this list
			// and an index is set, the same rule onPrepareOptionsMenu uses for visibility.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean serviceIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (serviceIsOnThisList && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast20712_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast20712_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.refresh: {
				// Saves the position first so refreshAdapter can scroll back after the expanded
				// list arrives.
				savePlaybackState();
				expandPlaylist();
				String eventPrefix = getEventPrefix();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast20712");
				return true;
			}
			// The repeat items apply silently; without a playlist they fall through to the
			// superclass.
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
			case R.id.share: {
				String shareText = "";
				// Share prefers the service's now-playing text plus the current uri and treats the
				// no_track string as nothing. Without a current track it uses the playlist's
				// current item summary, and the app name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getItemDescription(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				// The shuffle menu items set the mode on the playlist only; without a playlist
				// they fall through to the superclass.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					return true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The scroll position is restored in a posted runnable; the existing
						// comment gives the reason.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the text has been laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch stream info only when isNewHtml allows it; otherwise the
				// dialog opens straight away with an empty result.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								onTrackInfoReady(item, streamInfo);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
						currentLoader = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					onTrackInfoReady(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				// The shared listener for asset and remote files. It falls back to the item title
				// when the info has none and then swaps the progress dialog for dialog 2.
				TrackInfoListener metadataListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						currentLoader = null;
						pendingTrackItem = null;
						String title = info != null ? info.title : null;
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = info != null ? info.album : null;
						trackInfoArtist = info != null ? info.artist : null;
						trackInfoYear = info != null ? info.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						removeDialog(3);
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					currentLoader = assetTask;
					try {
						String fileName = item.uri;
						// The asset path is the playlist folder plus the uri, for example
						// "Podcast20712/ep1.mp3"; an empty folder leaves the uri alone.
						String folder = playlist != null ? playlist.folder : "Podcast20712";
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentLoader = null;
						pendingTrackItem = null;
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
				RemoteInfoTask metadataTask = new RemoteInfoTask(metadataListener);
				currentLoader = metadataTask;
				metadataTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// the same way.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service holds this list and it has a current
		// index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean serviceIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (serviceIsOnThisList && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types passed as request codes, and a grant runs the action
		// for pendingTrackIndex. The pending values are cleared afterwards in every case,
		// including codes handed to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-reads the play mode preference each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayMode(this);
		// The playback service is only bound here, with a START action and player type 2. The
		// cache service is both started and bound, with BIND_IMPORTANT; if it is already bound,
		// its cache files are selected again.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20712_cache.dat");
		}
		// Each receiver is registered once and kept until onStop unregisters it and clears the
		// field, so a later onStart registers it again.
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
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Repeat mode for every newly loaded or expanded list.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

}
