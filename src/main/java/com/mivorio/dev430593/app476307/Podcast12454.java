/*
 * Shows a podcast episode list in a RecyclerView and connects it to an audio playback service, an
 * audio cache service and a playlist manager service, all driven through intents and local
 * broadcasts. onCreate either builds the playlist from resource arrays or asks the playlist
 * manager to load or expand it, and the manager's broadcasts later replace the playlist field.
 * onStart starts and binds the services and registers four broadcast receivers, and onStop undoes
 * all of it in reverse. The service connection callbacks hand the playlist to the audio service,
 * start a background CacheStatusTask and run any pending autoplay. Context menu, button and
 * options menu handlers turn user actions into service intents, and the playlist, audioService and
 * cacheService fields are shared by all of these paths and read by the background task.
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
import android.support.v4.view.MenuItemCompat;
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
 * Activity that is also the click and context menu listener for its PlaylistAdapter rows, so the
 * adapter reports the tapped or long-pressed row position back to onItemClick and
 * onCreateItemContextMenu.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Podcast12454 extends MivorioActivity
            implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Ids for the two managed dialogs; showDialog, removeDialog, onCreateDialog and
	// onPrepareDialog all switch on these values.
	static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    // Request code for the system write-settings screen started by requestWriteSettingsPermission;
    // onActivityResult only acts on results carrying this code.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids for the ringtone-style actions; the same values are also used as
    // runtime permission request codes, so onRequestPermissionsResult can tell which sound type
    // was asked for.
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_SHOW_DESCRIPTION = 6;
	
	// Group ids for playback and cache actions; each menu entry is added with the row position as
	// its item id, so onContextItemSelected dispatches on getGroupId and reads the track index
	// from getItemId.
	private static final int CONTEXT_ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_ACTION_DOWNLOAD = 12;
	private static final int CONTEXT_ACTION_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_ACTION_STREAM = 14;
	private static final int CONTEXT_ACTION_PLAY = 15;
	private static final int CONTEXT_ACTION_PAUSE = 16;
	private static final int CONTEXT_ACTION_STOP = 17;
	private static final int CONTEXT_ACTION_REWIND = 18;
	private static final int CONTEXT_ACTION_DELETE = 19;

	// Player type value sent to the audio service in every play intent and assigned to its
	// playerType field before the activity drives playback.
	private static final int PLAYER_TYPE = 2;

    // File name the playlist manager loads, expands and saves this activity's playlist under.
    private static final String PLAYLIST_FILENAME = "Podcast12454_playlist.json";
	// Cache file preloaded into the cache service after the shared audio_cache.dat is selected; a
	// LOADED broadcast for either name triggers a status rescan.
	private static final String CACHE_FILENAME = "Podcast12454_cache.dat";
	
	// Extra that tells the episode activity which playlist row to open.
	private static final String TRACK_INDEX_KEY = "TRACK_INDEX";
	// Launch intent extra naming a track to play once the audio service connects; only read on a
	// fresh launch, not after recreation.
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	// Bundle keys for the track info dialog; together they let a rotation restore an open dialog,
	// its text and its scroll offset, or restart an unfinished lookup.
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_LOCAL_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	// SharedPreferences keys written by saveListPosition; only LIST_INDEX_KEY is read back, by
	// restoreListScrollPosition.
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	// Bundle key for lastBadHtml so the value survives recreation.
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	private static final String STATUS_TEXT_KEY = "StatusText";
	
    // Need handler for callbacks to the UI thread
	private final Handler handler = new Handler();

	// Static, so it is shared by every instance; when false, onCreateItemContextMenu omits the
	// Download and Download-and-play entries for items that still need downloading.
	private static boolean downloadOptionsEnabled;

    // One checker shared by all instances of this activity, used by isParentReachable.
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
	
	// Playlist management and caching
	private Playlist playlist;
	// Cleared when the cache service disconnects.
	private CacheSource cacheProvider;

	// Most recently started cache status scan; each new scan replaces this reference, and onStop
	// cancels and clears it.
	private CacheStatusTask cacheStatusTask;
    // Track info lookup in progress, if any; showTrackInfo clears it when a result arrives, and
    // cancelling the progress dialog or destroying the activity cancels it.
    TrackInfoTask metadataLoader;
	// Track whose info the progress dialog is fetching; saved as a parcelable so a recreated
	// activity can reopen the dialog and start the lookup again.
	AudioItem pendingTrack;

	// Compared by hasNewHtml against a live stream uri; when they match, onPrepareDialog shows the
	// dialog without starting a network lookup.
	volatile String lastBadHtml;
	// Bound flags are set by the connection callbacks; started flags are set as soon as a bind is
	// requested, so startServices does not bind a second time while the first connection is still
	// pending.
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	
	protected RecyclerView recyclerView;

	// Content scroll position
    protected LinearLayoutManager layoutManager;
	
	// For displaying track info
    private View trackInfoView;
	// Text shown by the track info dialog; showTrackInfo fills these, onPrepareDialog reads them,
	// and onSaveInstanceState and onCreate carry them across recreation. An empty or null value
	// hides that section of the dialog.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Vertical scroll offset of the dialog's ScrollView, captured on save and reapplied after the
	// dialog is laid out.
	int trackInfoScrollY;
	
	private AudioService audioService;
	private AudioCacheService cacheService;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// -1 means not resolved yet; onCreate fills it from AppUtils.getThemeColor, and the share
	// paths pass it to AppUtils.getAppName.
	int themeId = -1;
	private int toolbarSwatch;
	// Play mode read from preferences on every onStart.
	private PlayerType streamMode = PlayerType.STREAM;
	// Reused by setRepeatMode so repeated taps replace the message of a single toast instead of
	// queueing new ones.
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	
	// Keeps the refresh item in the options menu; true while the playlist is expandable and saved
	// across recreation.
	private boolean refreshNeeded;
	// True when the resource arrays describe a playlist that must be expanded by the playlist
	// manager rather than built directly.
	private boolean playlistExpandable;
	// When set, the first track plays once the audio service is available; onCreate sets it to
	// false, so only other code paths could enable it.
	private boolean autoPlayFirst;
	// Gate the ringtone, notification, alarm and share handlers in onContextItemSelected;
	// shareVisible decides whether the toolbar share action is kept.
	private boolean ringtoneActionEnabled = false;
	private boolean notificationActionEnabled = false;
	private boolean alarmActionEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	// Tracks the current visibility of the time view so the blinker alternates it.
	private boolean currentTimeHidden = false;

	// Handling restoration of non-ephemeral data when orientation changes
	private boolean retainedInstance;
	
	// True while the track info dialog is open; cleared by its OK and cancel handlers and saved
	// across recreation.
	boolean showingTrackInfo;

	// Display rotation captured at the end of onCreate.
	private int lastRotation = -1;
	// Track index to play once the service connects, or -1 for none.
	private int autoPlayTrack = -1;

	// Ringtone action and track index waiting on a permission grant, or -1 when nothing is
	// pending; every outcome of the permission flow resets both to -1.
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

    // View references are looked up lazily; onStop drops trackTitleView and seekBar so the next
    // use finds them again.
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	// Last text shown in the title view, saved so a recreated activity can show it again.
	private String statusText;

	// Set when the refresh spinner is requested before the options menu exists, so
	// onCreateOptionsMenu can expand the refresh item once it has been created.
	private boolean startProgressWhenReady;
	// Refresh item captured in onCreateOptionsMenu; null when the menu is not built yet or the
	// item was removed.
	private MenuItem refreshMenuItem;

    // Reconciles the activity's playlist with the audio service's once binding completes, then
    // refreshes cache state and runs any pending autoplay.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference, whose get() may return
			// null; the null check below handles that.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // so it has items to work with.
                if (p == null || p.size() == 0) {
                    // Make sure the service has the playlist because we need it for expanding the views
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so both share one current index and state and the
                    // adapter shows the live one. A different playlist is left in the service
                    // untouched.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

				// Rescans cache entries now that the audio service can report which item is
				// playing.
				cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // A specific autoplay index takes precedence over playing the first track; both
                // are cleared afterwards so a later reconnect does not start playback again. For
                // example, a launch with AutoPlayTrack 3 calls playTrack(3) and leaves
                // autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
			}

			// Rebuilds the options menu so the go-to-current-track item can reflect the now
			// available service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};
	
	// Once bound, selects the shared cache file, preloads this activity's cache file and hands the
	// service to the adapter as its cache source.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

            String categoryFileName = CACHE_FILENAME;

            // Order matters: the shared file is selected before the activity's own file is
            // preloaded; the LOADED broadcast for either name leads to a rescan in
            // AudioCacheServiceReceiver.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile(categoryFileName);
			
			// Marks the audio service active again when it is already playing this activity's
			// playlist.
			if (audioService != null && playlist != null) {
				Playlist p = audioService.getPlaylist();
                if (playlist.isSamePlaylist(p)) {
                    audioService.setActive(true);
                }
			}

            // Rows read per-item cache status through the adapter's cache source, so it is updated
            // as soon as the service is available.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            // Rescans cache entries now that the cache service is reachable.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheProvider = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	// Toggles the current time view between visible and invisible
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	// Updates the seek bar and time label from the service position and reposts itself one second
	// later only while the service is playing, so the loop ends on its own once playback pauses or
	// stops.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service is written to the seek bar unchanged,
					// while the label shows 0:00 instead of formatting -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast12454.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Wraps buildPlayIntent in a service PendingIntent with no flags; callers pass a fresh request
	// code from RequestCodes.next so it is not matched to an earlier PendingIntent with an equal
	// intent.
	static PendingIntent buildPlayPendingIntent(Context context, Playlist p, int index, String defaultMessage, int requestCode) {
		Intent intent = buildPlayIntent(context, p, index, defaultMessage);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	// Builds a PLAY intent for AudioService carrying the track index, player type, playlist id
	// when a playlist is given, the manager's intent prefix and an optional title.
	private static Intent buildPlayIntent(Context context, Playlist p, int index, String defaultMessage) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", PLAYER_TYPE);

		// With a null playlist no id extra is added; the index is still sent.
		if (p != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", p.id);
		}

        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12454_PlaylistManager.getIntentPrefix());
            
		// Null and empty messages are both skipped, so the TITLE extra is present only when it has
		// text.
		if (defaultMessage != null && !defaultMessage.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", defaultMessage);
		}

		// Attach a callback to get playlist from playlist manager if needed
		Intent pendingIntent = Podcast12454_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
		int flags = 0;
		// Each call takes a new request code, so this load PendingIntent stays distinct from any
		// built by an earlier call.
		PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), pendingIntent, flags);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

		return intent;
	}
	
	// Builds share text for a track: a title with an optional parenthesised artist, album and
	// date, followed by the uri, all wrapped in R.string.listening_to. Without a title only the
	// uri is used, and a null track or empty uri leaves an empty value that is still wrapped.
	private String buildTrackDescription(AudioItem track) {
		String value = "";
		
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String dateString = track.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;

				// Example: title Intro, artist Ann, album Live and a date give Intro (Ann, Live,
				// d) followed by a space and the uri, where d is the date parsed by DateParser and
				// formatted by DateUtils with abbreviated fields; with only an album and no date
				// the text is Intro (Live) and the uri.
				if (hasArtist || hasAlbum || hasDate) {
					String suffix = "";
					title = title + " (";
					if (hasArtist) {
						suffix = artist;
						if (hasAlbum) {
							suffix += ", " + album;
						}
						if (hasDate) {
                            Date date = DateParser.parse(dateString);
							suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						suffix = album;
						if (hasDate) {
                            Date date = DateParser.parse(dateString);
							suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
                        Date date = DateParser.parse(dateString);
						suffix = DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += suffix + ")";
				}

				// The title was non-empty on entry and only grows, so a space is always placed
				// before the uri.
				if (title.length() > 0) {
					title += " ";
				}

                title += track.uri;

				value = title;
				
			} else {
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    value = track.uri;
                }
			}
		}
		
		return getString(R.string.listening_to, value);
	}
	
	// Background pass that brings cache entries in line with the files on disk and with the audio
	// service's playback state, returning true when any entry changed so onPostExecute can redraw
	// the rows.
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStatusTask() {
			super();
		}
		
        @Override
        protected final void onPostExecute(Boolean result) {
        	// A cancelled task or one that changed nothing leaves the list alone.
        	if (!isCancelled() && result && recyclerView != null) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        }

        @Override
		protected final Boolean doInBackground(Void... params) {
        	// Works on a local copy because onStop sets the field to null on the main thread while
        	// this loop may still be running.
        	AudioCacheService cacheService = Podcast12454.this.cacheService;
        	boolean updated = false;

        	if (playlist == null || cacheService == null) {
                return updated;
        	}

            // When storage is unavailable, extendKeep is false, so every kept entry is un-kept and
            // every downloaded entry drops to NONE, since no file counts as available.
            boolean extendKeep = StorageUtils.isStorageAvailable();
            boolean restartQueuedItems = StorageUtils.isDownloadAllowed();

            // With the audio service reachable the pass also corrects playback statuses; without
            // it only the file checks below run.
            if (audioService != null) {
                // Items are matched against the service's current item only when the service plays
                // this same playlist; otherwise they are compared with AudioItem.empty().
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            // A kept entry stays kept only while its file still exists. Example:
                            // keep is true but the file was deleted, so keep is set to false and
                            // the list is marked for redraw.
                            if (cacheItem.keep) {
                                boolean available = extendKeep && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                if (!available) {
                                    cacheService.setKeep(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean available = extendKeep && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                if (available) {
                                    cacheService.setKeep(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheStatus itemStatus = cacheItem.status;
                            // Queued downloads restart only when downloads are allowed, and only
                            // for remote items that are not live streams.
                            if (restartQueuedItems && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (itemStatus == CacheItem.CacheStatus.PLAYING ||
                                    itemStatus == CacheItem.CacheStatus.STREAMING) {
                                if (!playing || !isCurrent) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current item's status is set from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; in any other state the item is
                        // skipped and its status left as it is.
                        if (playing && isCurrent) {
                            CacheItem.CacheStatus newStatus;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setStatus(uri, newStatus);
                            updated = true;
                        }
                    }
                }
            } else {
                // Same file checks as above, without the playback corrections, for when the audio
                // service is not bound.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            if (cacheItem.keep) {
                                boolean available = extendKeep && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                if (!available) {
                                    cacheService.setKeep(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean available = extendKeep && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                if (available) {
                                    cacheService.setKeep(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }

            }

        	return updated;
        }

		/**
		 * Nothing to undo on cancel; onPostExecute is not called for a cancelled task.
		 */
		@Override
		protected final void onCancelled() {}
	}

	// True only with a reachable service, a non-empty file name, and an existing file at the path
	// the service resolves for that name.
	private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Second permission step for ringtone actions: ensures external storage write permission, then
	// sets the sound. If the permission is missing the request is recorded in the pending fields
	// and completed by onRequestPermissionsResult.
	private void setRingtoneWithPermission(final int type, final int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When a rationale is due, a dialog explains the request first; OK requests the
            // permission, and Cancel, any other button or dismissal clear the pending request.
            if (shouldShowRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // The request code is the menu group id, which
                                    // onRequestPermissionsResult switches on to choose the sound
                                    // type.
                                    ActivityCompat.requestPermissions(Podcast12454.this, permissions, pendingPermissionRequest);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }

            return; // Continues in onRequestPermissionsResult
        }

        // Maps the menu group id to a RingtoneManager type; any other value does nothing.
        switch (type) {
            case CONTEXT_MENU_SET_ALARM_SOUND:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_RINGTONE:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            default:
                break;
        }

		// Cleared only after the action ran, since the permission was already granted.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	// Connects to both services unless a connection exists or is pending. The audio service is
	// only bound, so BIND_AUTO_CREATE creates it; the cache service is also started, so it keeps
	// running after this activity unbinds. An already bound cache service just reloads the cache
	// files.
	private void startServices() {
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                    AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			// BIND_IMPORTANT raises the bound cache service's importance to match this activity's.
			bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
            String categoryFileName = CACHE_FILENAME;

            // Same file order as in the connection callback, so a LOADED broadcast triggers a
            // rescan.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile(categoryFileName);
		}
	}

	// Receives a lookup result and shows the track info dialog on the main thread. A non-empty
	// result adds the song title under the track title plus lines for online status, listeners,
	// peak, maximum and bitrate; an empty or null result shows only the title and description.
	void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {
		// Cleared first so the dialog's cancel listener no longer has a running lookup to cancel
		// and a save does not restore the lookup.
		metadataLoader = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before the info dialog opens.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The comparison with StreamInfo.empty() is by reference, so only that exact
                    // instance counts as empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: track Evening Show with song Blue gives Evening Show, two line
                        // separators, then Blue.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        int status = info.status;
                        String key;
                        // A non-zero status is reported as online and zero as offline.
                        if (status != 0) {
                            key = getString(R.string.metadata_status_online);
                        } else {
                            key = getString(R.string.metadata_status_offline);
                        }

                        key += newline;

                        key += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        key += newline;

                        key += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        key += newline;

                        key += getString(R.string.metadata_max_listeners, info.maxListeners);
                        key += newline;

                        key += getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = key;
                    } else {
                        trackInfoTitle = trackItem.title;

                        trackInfoShoutcast = "";
                    }

					// These sections have no source here, so they are set empty and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// A new dialog starts at the top, unlike a restored one.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(trackItem.uri);
				}
			});
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key material.
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	// Opens the episode screen for a tapped row; negative positions are ignored.
	@Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent mainIntent = new Intent(this, Podcast12454_Episode.class);
        // CLEAR_TOP reuses an existing episode activity in the task rather than stacking another
        // one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
        // The playlist is placed in the manager's static current slot before the launch.
        Podcast12454_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, mainIntent);
        // The launch is handed to AdLoader.showInterstitial together with an ActivityLauncher
        // wrapping the intent.
        AdLoader.showInterstitial(this, launcher);
    }

	// Builds the long-press menu for a row. Items that still need downloading get download,
	// cancel, stream, pause, stop and rewind entries driven by cache status and the service; other
	// items get play, pause, stop, rewind and delete entries driven by the playlist's state. Every
	// entry uses the row position as its item id, and share is added last when enabled.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

		// Positions outside the playlist, or a missing playlist, show no menu at all.
		if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
		} else {
			return;
		}
		
		String title;
		
		if (item != null) {
            title = item.title;
		} else {
			title = getString(R.string.audio_context_menu_title);
		}
		
        menu.setHeaderTitle(title);

		// Without a cache service only the share entry can be added.
		if (cacheService != null) {
            boolean canCancel;
            boolean startPos;
			boolean needsDownload = item != null;

			// An item needs downloading only when it is remote, not local, and not already
			// available in the cache.
			needsDownload = needsDownload && item.isRemote();
			if (needsDownload) {
				needsDownload = !item.isLocal();
			}
			if (needsDownload) {
				needsDownload = !cacheService.isAvailable(item.uri);
			}

			if (needsDownload) {
				// Download entries are offered only when download options are enabled and the item
				// is not queued, downloading, downloaded or playing. Example: a remote item with
				// status NONE gets Download and play, Download and Stream, plus Rewind when it has
				// saved progress.
				if (downloadOptionsEnabled) {
					CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
					canCancel = status != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
				} else {
					canCancel = false;
				}
				
				if (canCancel) {
					// Download and play is left out while the item is streaming, but plain
					// Download is still offered.
					if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
						menu.add(CONTEXT_ACTION_DOWNLOAD_AND_PLAY, position, 0,
								R.string.audio_context_menu_download_and_play);
					}
					menu.add(CONTEXT_ACTION_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				
                // Cancel is offered only while a download is running.
                canCancel = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (canCancel) {
					menu.add(CONTEXT_ACTION_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				
				CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                canCancel = cacheService != null && streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canCancel) {
					menu.add(CONTEXT_ACTION_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
				
				// The row counts as current only when the service plays this playlist and this
				// position is its current index.
				boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = currentTrack && playlist.isCurrentIndex(position);
				
				if (currentTrack && audioService.isPlaying()) {
					menu.add(CONTEXT_ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				
				// A current track that is playing or paused gets Stop, and Rewind when the service
				// position is past zero; any other row gets Rewind only when the cache stores
				// progress above zero for it.
				if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) { 
					menu.add(CONTEXT_ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
					startPos = audioService != null && audioService.getPosition() > 0;
					if (startPos) {
						menu.add(CONTEXT_ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					startPos = cacheService.getProgress(item.uri) > 0;
					if (startPos) {
						menu.add(CONTEXT_ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				
			} else {
				boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = currentTrack && playlist.isCurrentIndex(position);
				// This decision uses the playlist's own state, which
				// setPlaylistFromManager copies from the service.
				AudioService.PlaybackState ps = playlist.state;
				
				// Play is offered unless this row is the current track and the state is Playing.
				if (!currentTrack || ps != AudioService.PlaybackState.Playing) {
					menu.add(CONTEXT_ACTION_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				
				if (currentTrack) {
					// Pause is offered while Playing or Preparing, and Stop in every state except
					// Stopped.
					if (ps == AudioService.PlaybackState.Playing || ps == AudioService.PlaybackState.Preparing) {
						menu.add(CONTEXT_ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					
					if (ps != AudioService.PlaybackState.Stopped) {
						menu.add(CONTEXT_ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					
					startPos = audioService != null && audioService.getPosition() > 0;
					if (startPos) {
						menu.add(CONTEXT_ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					startPos = cacheService.getProgress(item.uri) > 0;
					if (startPos) {
						menu.add(CONTEXT_ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				
				// Delete appears only when the cache already holds the item.
				needsDownload = item != null;
				if (needsDownload) {
					needsDownload = cacheService.isAvailable(item.uri);
				}
				
				if (needsDownload) {
					menu.add(CONTEXT_ACTION_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	// Runs the chosen context action. The group id selects the action and the item id is the row
	// position; an item id of -1 and unknown groups go to the superclass, every handled group
	// returns true.
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		String message;

        int id = menuItem.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		id = menuItem.getGroupId();

        Intent intent;
		switch (id) {
            // Ringtone, notification and alarm actions first need the system write-settings
            // permission, then storage permission through setRingtoneWithPermission.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, menuItem.getItemId());
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, menuItem.getItemId());
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (notificationActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, menuItem.getItemId());
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, menuItem.getItemId());
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, menuItem.getItemId());
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, menuItem.getItemId());
                    }
                }
                break;
            // Shares the text from buildTrackDescription, falling back to a listening-to message
            // with the app name if it is empty; a missing playlist or item shows an error toast
            // instead.
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    if (playlist == null) {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(Podcast12454.this, message, Toast.LENGTH_LONG).show();
                        intent = null;
                    } else {
                        int index = menuItem.getItemId();
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            message = buildTrackDescription(item);

                            if (message.length() == 0) {
                                String appName = AppUtils.getAppName(this, themeId);
                                message = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Podcast12454.this, message, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Plays the row through playTrack and records a Play analytics event with fixed
            // labels.
            case CONTEXT_ACTION_PLAY: {
                int trackIndex = menuItem.getItemId();
                playTrack(trackIndex);

                String action = getEventKey();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast12454");
                break;
            }
            // Only remote items that are not live streams are downloaded; the play PendingIntent
            // is handed to the cache service so playback can start when the download finishes.
            case CONTEXT_ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    int trackIndex = menuItem.getItemId();
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(Podcast12454.this, playlist, trackIndex, item.title, requestCode);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the uri, the autoplay flag and the PendingIntent is
                                // sent to start the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                                    i.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(i);
                                }

                                String action = getEventKey();
                                String label = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast12454");
                                // This break leaves the switch, so the error toast below is
                                // reached only when no PendingIntent was built.
                                break;
                            }
                            message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(Podcast12454.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same as download-and-play but without autoplay.
            case CONTEXT_ACTION_DOWNLOAD:
                if (playlist != null) {
                    int trackIndex = menuItem.getItemId();
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; no intent fallback exists here.
            case CONTEXT_ACTION_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    int trackIndex = menuItem.getItemId();
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Streaming is plain playback through playTrack.
            case CONTEXT_ACTION_STREAM: {
                int trackIndex = menuItem.getItemId();
                playTrack(trackIndex);

                String action = getEventKey();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast12454");
                break;
            }

            // Pause and Stop act only when the service plays this playlist and the row is its
            // current track; they mark the service active and send its own pause or stop action.
            case CONTEXT_ACTION_PAUSE:
                if (audioService != null && playlist != null) {
                    int trackIndex = menuItem.getItemId();
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    playing = playing && playlist.isCurrentIndex(trackIndex);

                    if (playing) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_ACTION_STOP:
                if (audioService != null && playlist != null) {
                    int trackIndex = menuItem.getItemId();
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    playing = playing && playlist.isCurrentIndex(trackIndex);

                    if (playing) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinding the current track seeks the service to zero and clears stored progress;
            // any other row only has its stored progress set to zero, which needs the cache
            // service. Rows redraw when something changed.
            case CONTEXT_ACTION_REWIND:
                boolean needUpdate = false;
                if (audioService != null && playlist != null) {
                    int trackIndex = menuItem.getItemId();
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    playing = playing && playlist.isCurrentIndex(trackIndex);

                    if (playing) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setProgress(uri, 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        cacheService.setProgress(uri, 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through a bound cache service, or sends a DELETE intent that starts it.
            case CONTEXT_ACTION_DELETE:
                if (playlist != null) {
                    int trackIndex = menuItem.getItemId();
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(item.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                    }
                }
                break;
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // lookup for pendingTrack.
            case CONTEXT_MENU_SHOW_DESCRIPTION: {
                    int trackIndex = menuItem.getItemId();
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            pendingTrack = track;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

            default: {
                    return super.onContextItemSelected(menuItem);
                }
        }

		return true;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12454_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    // Handles the transport and mode buttons by id; a null view is ignored.
    @Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		Intent intent;
		
		// Hands the playlist to the service and plays its current index, or index 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", PLAYER_TYPE);
				startService(intent);

				String action = getEventKey();
				String label = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast12454");
			}
			
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
		} else if (id == R.id.prev) {
			String message;
			
			boolean playingFromPlaylist = isPlayingCurrentPlaylist();

			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the local playlist moves and the rows redraw, and with no playlist an
			// error toast is shown.
			if (playingFromPlaylist) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			
		} else if (id == R.id.next) {
            String message;

            boolean playingFromPlaylist = isPlayingCurrentPlaylist();

            if (playingFromPlaylist) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
			
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and stores the result only on the playlist;
			// any mode other than SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaybackOrder();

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
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
			// starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                }

                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                }

                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }

                default: {
                    break;
                }
            }

		}
	}

	// Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	// missing playlist triggers an expansion, and expansion errors stop the refresh spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service should take the new playlist when it has none or already plays the
				// same playlist.
				boolean isTrackPlaying = audioService != null;
				if (isTrackPlaying) {
					isTrackPlaying = audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSamePlaylist(playlist);
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist field is replaced, so the previous playlist's shuffle
				// mode carries over to the new one while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				
				Playlist p = Podcast12454_PlaylistManager.getCurrentPlaylist();
				
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Hands the playlist to the service and copies its playback state, then
					// refreshes the list and saves the loaded playlist.
					setPlaylistFromManager(playlist);
					refreshPlaylistAdapter();
                    savePlaylist();
					
					if (isTrackPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
				
			} else if ("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists, so one is built by expansion.
				requestPlaylistExpand();
				
			} else if ("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isTrackPlaying = audioService != null;
				if (isTrackPlaying) {
					isTrackPlaying = audioService.getPlaylist() == null ||
							 audioService.getPlaylist().isSamePlaylist(playlist);
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				
				Playlist p = Podcast12454_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Same handling as a load, without saving here, since the expand request
					// already asks the manager to save after expanding.
					setPlaylistFromManager(playlist);
					refreshPlaylistAdapter();
					
					if (isTrackPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
				
				// Stops the refresh spinner whether or not a playlist was obtained.
				hideRefreshAction();

            } else if (!"com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; a SAVED broadcast matches none of
				// them and does nothing. The status extra must be the exact name of a
				// PlaylistStatus constant, since valueOf throws IllegalArgumentException for any
				// other string.
				String errorStatus = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					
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

	// Keeps the rows in step with the cache service's broadcasts.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Any status change redraws every row.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				// File deleted, need to notify activities
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				// Warns about a deleted file only when its uri belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast12454.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache loaded!
				
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				
				// Reacts only to the two cache files this activity uses: it rescans statuses and
				// redraws the rows.
				if (fileName != null) {
                    boolean cacheFile = fileName.equals("audio_cache.dat");
                    boolean isOurCacheFile = cacheFile || fileName.equals(CACHE_FILENAME);
                    if (isOurCacheFile) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
			} else if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				// CANCELLED is excluded by the condition, so only ERROR shows its message, and
				// only when the message is non-empty.
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast12454.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Mirrors audio service broadcasts into the list and the player controls, but only while the
	// service plays this activity's playlist.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean playingFromPlaylist = isPlayingCurrentPlaylist();
			if (!playingFromPlaylist) {
				return;
			}
			
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

				// A state change redraws all rows so play and pause indicators update.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				            	
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                	// A missing seek position extra reads as 0.
                	int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Nothing to update here
            } else if (!"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // The error text goes through setTrackTitle, so it is also kept in statusText and
                // survives recreation.
                String statusMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
		}
	}
	
	// Registered in onStart for the two ringtone service actions and unregistered in onStop.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
            }
        }
	}

    // Sets up the list, restores dialog and refresh state from the bundle, then either builds the
    // playlist directly or asks the playlist manager for it, depending on expandability and
    // whether the manager is already busy.
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12454_activity_title);
				
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppUtils.getThemeColor(this);
		}

		// True while the track info dialog is shown or being loaded
		boolean trackInfoPending = false;
			
		// A restored bundle brings back the track info dialog state, the text shown in it and the
		// refresh flags; a saved pendingTrack means a lookup was in progress and will restart when
		// the dialog is prepared.
		if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
    		trackInfoPending = showingTrackInfo;
			        	
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			
			pendingTrack = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrack != null) {
				trackInfoPending = true;
			}

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_LOCAL_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh launch, so recreating the activity after rotation
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1) : -1;
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
			
		autoPlayFirst = false;

		// When the manager is neither loading nor expanding, the playlist is built here: directly
		// from resources when it is not expandable, or by a manager load when it is.
		if (!Podcast12454_PlaylistManager.isLoadingOrExpanding(Podcast12454.this)) {
			// Load playlist from defaults
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12454_track_types,
                    R.array.Podcast12454_track_files);
			
			// A non-expandable playlist is built synchronously from the four resource arrays with
			// MANUAL source, the current shuffle order and repeat OFF.
			if (!playlistExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast12454/podcast_playlist_7";
                builder = builder.addTracks(this, R.array.Podcast12454_track_files,
                        R.array.Podcast12454_track_titles, R.array.Podcast12454_track_descriptions,
                        R.array.Podcast12454_track_types);

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12454_Episode";

                playlist = builder.build();
				
				refreshPlaylistAdapter();
				
			} else {
				// An expandable playlist is loaded by the manager, accepting a saved copy up to 24
				// hours old, which is 86,400,000 ms; with the track info dialog shown or pending,
				// a max age of 0 is sent instead.
				refreshNeeded = true;
				if (!showingTrackInfo && !trackInfoPending) {
					requestPlaylistLoad(24 * 60 * 60 * 1000); // 24 hours
				} else {
					requestPlaylistLoad(0);
				}
			}

		} else {
			// Load playlist from service
			if (savedInstanceState == null) {
                // Only a fresh launch recomputes expandability here; after recreation the restored
                // values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12454_track_types,
                        R.array.Podcast12454_track_files);

                refreshNeeded = playlistExpandable;
			}

			// Are we currently waiting for the playlist to be expanded?
			if (Podcast12454_PlaylistManager.isExpanding(Podcast12454.this)) {
				// An expansion that is still running gets its progress shown again.
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust media volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the display rotation at creation.
            lastRotation = display.getRotation();
        }
	}

	
	// A primary of -1 leaves the stored swatch unchanged; the accent is not used.
	@Override
    protected void onToolbarSwatchReady(int primary, int accent) {
    	if (primary != -1) {
            toolbarSwatch = primary;
    	}
	}
	
	// Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
	// onPrepareDialog to fill, and its OK and cancel handlers clear showingTrackInfo so it is not
	// reopened after recreation.
	@Override
	protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog = null;

		switch (id) {
		    case DIALOG_TRACK_INFO:

		        LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
		    case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress while the track info lookup runs; cancelling it cancels
                // the lookup and removes the dialog so it is not restored later.
                progressDialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running lookup, cancelling just dismisses the dialog and
                        // pendingTrack stays set.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                
                break;
            default:
                return super.onCreateDialog(id);
		}
		
		return progressDialog;
	}
	
	// Inflates the options menu, keeps the share action only when shareVisible and the refresh
	// item only when refreshNeeded, and expands the refresh spinner if it was requested before the
	// menu existed.
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem mi;

		if (shareVisible) {
			mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is set or cleared here, so showRefreshAction and hideRefreshAction act
		// on the current menu.
		if (refreshNeeded) {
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same container used in onCreate.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Cancels any track info lookup so its result is not delivered to a destroyed activity.
	@Override
	public void onDestroy() {
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	// One listener serves both buttons and tells them apart by the which argument; dismissing the
	// dialog goes to the cancel listener.
	private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener
    ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog d = builder.create();
		d.show();
	}

	// Handles options menu items; handled items return true, and anything else falls through to
	// the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		String message;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistAdapter can restore it once
                // the expanded playlist arrives.
                saveListPosition();
                requestPlaylistExpand();

                String actionName = getEventKey();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast12454");

                handled = true;

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Opens the episode screen at the service's current track only when the service plays
            // this playlist and a current index exists; otherwise a no-current-track toast is
            // shown.
            case R.id.goto_current_track: {
                boolean validForCurrent = false;
                if (playlist != null && audioService != null) {
                    boolean playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (playingFromPlaylist && currentIndex != -1) {
                        validForCurrent = true;
                        Intent mainIntent = new Intent(this, Podcast12454_Episode.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.putExtra(TRACK_INDEX_KEY, currentIndex);
                        Podcast12454_PlaylistManager.setCurrentPlaylist(playlist);
                        intent = mainIntent;
                    }
                }

                if (!validForCurrent) {
                    message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (intent != null) {
                    startActivity(intent);
                }

                handled = true;
                break;
            }
            // Share text comes from the service's now playing text plus the current item's uri,
            // else from the playlist's current item, else from the app name. Example: now playing
            // text Morning News and item uri u give the listening-to text for Morning News, a
            // space, then u.
            case R.id.share: {
                String stationMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        stationMessage = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (stationMessage.length() > 0) {
                            stationMessage = stationMessage + " ";
                        }
                        stationMessage += track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    stationMessage = buildTrackDescription(track);
                }

                if (stationMessage.length() == 0) {
                    String stationTitle = AppUtils.getAppName(this, themeId);
                    stationMessage = getString(R.string.listening_to, stationTitle);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stationMessage);

                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle and repeat items only count as handled when a playlist exists, otherwise the
            // superclass gets them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }

		return handled || super.onOptionsItemSelected(item);
	}

	
	// Saves the list position and current track on every pause so the position can be restored
	// later.
	@Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        
    	// Reset here and set again by onRetainCustomNonConfigurationInstance during a
    	// configuration change.
    	retainedInstance = false;
    }
	    	
	// Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
	// lookup for pendingTrack.
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		final TextView textView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // A null or empty title is replaced by the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when the value is
                // non-empty, and hides all three with GONE otherwise, so no empty headings remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // before layout the ScrollView has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrack;

                // With no track to look up, the progress dialog is removed on the next pass of the
                // main loop instead of during its own preparation.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                TrackInfoTask.Listener listener;

                // For a live stream whose uri equals lastBadHtml the dialog opens with no
                // statistics; any other uri starts a stream info lookup.
                if (audioItem.type.isLiveStream()) {
                    if (!hasNewHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    } else {
                        pendingTrack = audioItem;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else {
                    pendingTrack = audioItem;
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(StreamInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    // Asset tracks are opened from the app's assets under the playlist folder.
                    // Example: uri ep1.mp3 in folder Podcast12454 opens Podcast12454/ep1.mp3; an
                    // empty folder leaves the uri unchanged.
                    if (audioItem.isAsset()) {
                        AssetFileDescriptor afd = null;
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataLoader = assetInfoTask;

                        try {
                            String fileName = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : "Podcast12454";

                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }

                            afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks are looked up by their uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        metadataLoader = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            default:
                break;
        }
	}

	// Shows go-to-current-track only when the service plays this playlist and it has a current
	// index.
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean validForCurrent = false;
            if (playlist != null && audioService != null) {
                boolean playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (playingFromPlaylist && currentIndex != -1) {
                    validForCurrent = true;
                }
            }
            gotoCurrentTrack.setVisible(validForCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
	}

    // Request codes are the ringtone menu group ids, so each maps back to its RingtoneManager type
    // for the track stored in pendingTrackIndex.
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

	// When an expandable playlist's manager is idle, reloads or re-expands on restart: an EXPANDED
	// status triggers another expansion, a SAVED status a load accepting data up to 24 hours old,
	// and other statuses do nothing.
	@Override
    protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
			AdLoader.reset();

            PlaylistStatus status = Podcast12454_PlaylistManager.getStatus(Podcast12454.this);

            if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				// Make sure we have current data
				requestPlaylistLoad(24 * 60 * 60 * 1000);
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
		// Marks that this instance is being kept across a configuration change.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Saves the dialog state, its text and the refresh flags; null strings are stored as null and
	// read back the same way in onCreate.
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its ScrollView
        // exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_LOCAL_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}
	
	// Reads the play mode, connects the services and registers the four receivers; each
	// registration is skipped while its receiver is still set, and onStop clears them so the next
	// start registers again.
	@Override
    public void onStart() {
		super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

		startServices();
		
		if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");

            // Categories added to a filter must all be present on a matching intent; a plain
            // intent with none still matches.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (cacheServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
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

		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	// Saves an expandable playlist unless the manager is saving or expanding, then stops the
	// status scan, unbinds both services, unregisters the receivers and drops cached views.
	@Override
    public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast12454_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the current playlist for use by collection activity if needed
	    	savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

        if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
		
		// The adapter drops its cache source before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

        // The cache save is requested while cacheService still refers to the bound service; it is
        // set to null only after unbinding below.
        AudioCacheService.requestCacheSave(this, cacheService);
        
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
		
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
        seekBar = null;

		// Collapses the refresh spinner and clears startProgressWhenReady so it does not reappear
		// when the menu is next created.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {}
	
	// True when the argument is non-null and differs from lastBadHtml; null gives false.
	private boolean hasNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		
		return false;
	}
	
	// The text is stored in statusText even when the view is not found, so onSaveInstanceState can
	// still save it.
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	// Creates the adapter on first use, with this activity as its click and context listener, or
	// updates the existing one; then restores the scroll position and handles a pending autoplay.
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
			int resource = R.layout.podcast_list_row_podcast12454;
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, cacheService,
					resource);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache service does not replace the adapter's current cache source.
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		boolean playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		
        		// The && binds tighter than ||, so this plays when the service is stopped, or when
        		// it is paused on a different playlist. Example: paused on this same playlist does
        		// not start autoplay, but autoPlayTrack is still cleared.
        		if (audioService.isStopped() || audioService.isPaused() && !playingFromPlaylist) {
                    playTrack(autoPlayTrack);
        		}

                autoPlayTrack = -1;
        	} else {
        		// Without a pending index or autoPlayFirst, the method ends here and nothing is
        		// played.
        		if (!autoPlayFirst) {
        			return;
        		}

        		boolean playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		
        		if (audioService.isStopped() || audioService.isPaused() && !playingFromPlaylist) {
					playTrack(0);
        		}
        	}

        	autoPlayFirst = false;
        }
	}

	// mode starts as null, so the branch always runs: the playlist's mode, else the service's,
	// else SEQUENTIAL.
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

	// Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	// state name and current index; commit writes synchronously.
	private void saveListPosition() {		
		if (layoutManager != null) {
		    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, firstItem);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}
	
	// Scrolls to the stored row, or to row 0 when nothing was saved.
	private void restoreListScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// False whenever either the service or the playlist is missing.
	private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
	}
	
	// Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
	// in a named preferences file, and shows the message, if any, in the reused toast.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
    	if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", repeatMode.name());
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
		
	// Before API 23 there is no runtime check for writing system settings, so this returns true.
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	// none.
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventKey() {
		// Evaluates to podcast_event.
		return "Podcast".toLowerCase() + "_event";
	}
	
	// First permission step: records the pending action, then explains and sends the user to the
	// system screen that grants this package the right to write settings; the result returns to
	// onActivityResult.
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(message, 
			new DialogInterface.OnClickListener() {
	            @Override
				public final void onClick(DialogInterface dialog, int which) {
	                switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
	            }
			}, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
	}
	
	// The result code is ignored; the write permission is checked again directly, then the storage
	// permission step runs for the recorded action.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	// item is not a live stream, and for ringtones that the device has phone service; only then
	// are the item, folder and type sent to SetRingtoneService.
	private void setRingtoneFromItem(final int trackIndex, final int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			
			return;
		}

		if (playlist == null) {
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			
			return;
		}

        AudioItem item = null;
        boolean isValid = playlist.isValidIndex(trackIndex);
        if (isValid) {
            item = playlist.getItem(trackIndex);
        }
        if (item != null) {
			if (item.type.isLiveStream()) {
				String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				Toast.makeText(Podcast12454.this, message, Toast.LENGTH_LONG).show();
				
			} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(Podcast12454.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				
			} else {
				Intent intent = new Intent(Podcast12454.this, SetRingtoneService.class);

                intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
			}
		} else {
			String message;
			
			message = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	// Returns the display name for a RingtoneManager type; any other type throws
	// IllegalArgumentException.
	private String getRingtoneTypeName(int mode) {
		String message;
		
		switch (mode) {
		case RingtoneManager.TYPE_ALARM:
			message = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			message = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			message = getString(R.string.ringtone);
			break;
		default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(mode));
        }
		
		return message;
	}
	
	// Makes the index current in the playlist, then, when the adapter yields an item and the
	// service is bound, hands the playlist to the service and sends a play intent, resuming from
	// the cached progress when it is zero or more.
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
       	}

        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null) {
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}
			}
			
			startService(intent);

			// Cleared so setTrackTitle looks the view up again on its next call.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind it.
			if (!audioServiceBound) {
				audioServiceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

    // Hands p to the audio service while keeping the service's current track and state. When the
    // service holds a different playlist that is not the same one as p, it is left unchanged; with
    // a matching one, its current track is located in p by index, then by item, then by uri.
    private void setPlaylistFromManager(Playlist p) {
        if (audioService == null || p == null) {
            return;
        }

        Playlist playing = audioService.getPlaylist();
        if (playing != null) {
            Playlist.ensureInitialized();
            if (!playing.isEqualTo(playlist)) {
                if (!playing.isSamePlaylist(p)) {
                    return;
                }

                int trackIndex = playing.getCurrentIndex();
                // The service's index is kept only when p's item at that index matches the
                // service's current item; otherwise the item is searched for in p, and an index
                // that stays invalid leaves p's current index as it was.
                if (trackIndex == -1 || !AudioItem.areSame(p.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        trackIndex = p.indexOf(track);
                        if (trackIndex == -1) {
                            trackIndex = p.indexOfUri(track.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                if (p.isValidIndex(trackIndex)) {
                    p.setCurrentIndex(trackIndex);
                }
            }

            // p takes over the service's playback state whenever the service has a playlist, so
            // rows and the context menu can read the live state from p.state.
            p.state = audioService.getState();
        }

        // Reached when the service has no playlist or holds an equal or matching one.
        audioService.setPlaylist(p);
        audioService.playerType = PLAYER_TYPE;
    }

	// The manager reads the playlist from its static current slot, so it is set before the SAVE
	// intent is sent.
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.action.SAVE", null,
                this, Podcast12454_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast12454_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}
	
	private void showRefreshAction() {
		// When the refresh item does not exist yet, the request is remembered for
		// onCreateOptionsMenu.
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		
		startProgressWhenReady = false;
	}

	// maxAge is in milliseconds and bounds how old a saved playlist the manager may return.
	private void requestPlaylistLoad(long maxAge) {
		Intent addIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.action.LOAD", null,
                this, Podcast12454_PlaylistManager.class);
        addIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        addIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(addIntent);
	}
    
	// Seeds the manager with a playlist built without tracks, carrying the name, MANUAL source,
	// current shuffle order, repeat OFF and item class; then sends the four resource array ids,
	// the file name and save-after-expanding, and shows the refresh spinner.
	private void requestPlaylistExpand() {
		Intent expandIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12454_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast12454/podcast_playlist_7";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12454_Episode";

        Podcast12454_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12454_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12454_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12454_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12454_track_types);

        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);

		showRefreshAction();
	}
	
	@Override
	protected void setContentView() {
		// Supplies the layout used by the superclass's setup.
		setContentView(R.layout.audio_main);
	}


}
