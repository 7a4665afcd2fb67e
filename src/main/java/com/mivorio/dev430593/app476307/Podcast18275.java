/*
 * Runs the podcast list screen: it shows one playlist's episodes in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads and stored positions, and turns
 * taps and menu choices into direct service calls or service intents. The playlist is either built
 * inline from resource arrays or obtained through Podcast18275_PlaylistManager, which loads,
 * expands and saves it in the background and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers; onStop
 * saves, cancels the cache sync, unbinds and unregisters them, so the two must stay paired. Each
 * service connection and each matching cache file load starts a CacheSyncTask that reconciles
 * per-track cache status with files on disk and the player state. Track info uses two dialogs:
 * preparing the progress dialog starts the fetch, and the result fills the trackInfo fields that
 * the info dialog shows and the saved state keeps.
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

public class Podcast18275 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Gates the "download and play" and "download" entries of the per-track context menu; when
	 * false, a remote track that is not cached can still be streamed but is not offered for
	 * download.
	 */
	private static boolean downloadEnabled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Reconciliation task most recently started by startCacheSync; onStop cancels it and clears
	 * the reference, and each startCacheSync call replaces it with a new task.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState captures
	 * it while the dialog shows, onCreate restores it, onPrepareDialog reapplies it after layout,
	 * and it is reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's contents, written either by applyStreamInfo (streams,
	 * or assets whose descriptor could not be opened) or by the TrackInfoListener (other tracks);
	 * onPrepareDialog hides any section whose string is null or empty, and all of them survive
	 * recreation through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before the progress dialog is shown and cleared once
	 * a result or failure arrives, so a non-null value saved in onSaveInstanceState makes a
	 * recreated activity restart the fetch.
	 */
	AudioItem trackInfoItem;
    /**
     * Running info fetch task; kept so the progress dialog's cancel listener and onDestroy can
     * cancel it, and cleared as soon as a result path takes over.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info request failed; isNewBadHtml compares against it to
     * skip a repeat request, and it is kept in the saved state under "LastBad7Html". Declared
     * volatile so a write from the listener's error callback is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a reported colour of -1 leaves the
     * previous value.
     */
    private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Controls
	 */
	
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList with a playlist and service present
	 * plays track 0; onCreate sets it false and both consumers clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh item of the options menu; null when the menu has not been created yet or
	 * needsRefreshAction removed it, in which case startRefreshAction only records the wish in
	 * refreshActive.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Pending request to show the refresh animation once refreshMenuItem exists; saved as
	 * "StartProgressWhenActionReady" so a spinner survives recreation.
	 */
	private boolean refreshActive;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists, saved
	 * as "NeedRefreshAction".
	 */
	private boolean needsRefreshAction;
	/**
	 * True while the track info dialog is (or should be) on screen; the dialog's OK button and
	 * cancel both clear it, and onCreate uses it to request a fresh playlist load (max age 0)
	 * instead of the 24-hour cache.
	 */
	boolean showingTrackInfo;

	/**
	 * Variables
	 */

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cacheSource;
    private SeekBar progressBar;
    private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * -1 means not resolved yet; onCreate fills it from the theme, and it is passed to
	 * AppUtils.getAppName when building the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
	 * dialog, the system permission prompt or the write-settings screen is open; -1 means nothing
	 * pending, and every outcome path resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Last text put in the track title view by setTitleText; saved as "StatusText" and written
     * back to the view in onCreate after recreation.
     */
    private String statusText;
    /**
     * serviceBound follows the audio connection callbacks, while bindRequested stops onStart from
     * calling bindService a second time before the first connection arrives; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * audioCacheStarted plays the same role for the cache service as bindRequested does for the
	 * audio service, and onStop resets it together with audioCacheBound.
	 */
	private boolean audioCacheStarted;
    private boolean audioCacheBound;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Single reused toast for repeat-mode messages, so rapid taps replace the shown text instead
	 * of queueing one toast per tap.
	 */
	private Toast toast = null;

	private int unusedFlagsA = 0xdfffffff;
	private int unusedFlagsB = 0xdfffffff;

	/**
	 * The three sound flags gate context menu groups 1 to 3 in onContextItemSelected; shareEnabled
	 * gates the per-track share entry and its handler, and shareMenuVisible decides whether the
	 * share options item stays in the menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
	/**
	 * Current phase of the time view blink; flipped on each blinker run.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the main thread, so task callbacks post their dialog and field
	 * updates through it to run on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read once in onCreate; -1 means no display was available.
	 */
	private int rotation = -1;
    /**
     * Track index taken from the starting intent's "AutoPlayTrack" extra, -1 for none; consumed by
     * whichever of the audio connection or refreshList runs first with both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

	/**
	 * Each receiver field is non-null exactly while it is registered with the
	 * LocalBroadcastManager: onStart registers only the null ones and onStop unregisters and nulls
	 * all four.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Root view inflated for the track info dialog, kept so onPrepareDialog can fill its children
	 * and onSaveInstanceState can read the scroll offset.
	 */
	private View infoView;

    /**
	 * Local services
	 */

	private AudioService audioService;
    private AudioCacheService audioCacheService;	
	/**
	 * On connection the activity takes the service from the binder's serviceReference. If the
	 * service already holds a non-empty playlist that isSamePlaylist reports as this one, the
	 * activity adopts the service's instance so both share current index and state; if the service
	 * holds none or an empty one, it receives this playlist. A different non-empty playlist is
	 * left alone. The playlist field is null while the playlist manager is still loading, in which
	 * case only the menu is refreshed and auto-play waits for refreshList.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
			// The binder is expected to be a ServiceBinder; the reference it holds may be empty,
			// which the null check below covers.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			if ((playlist != null) && (audioService != null)) {						
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					// Example: the user left this screen while episode 3 played; on return both
					// lists match, so the activity drops its freshly built copy and the adapter
					// redraws with index 3 current.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						// Every path in this activity that hands its playlist to the service sets
						// playerType to 2, the same value its play intents carry as the
						// PLAYER_TYPE extra.
						audioService.playerType = 2;
						audioService.setActive(true);
						
						// update track index
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				// The service now knows which track is current, so cache statuses can be
				// reconciled with PLAYING, STREAMING or PAUSED.
				startCacheSync();

                // Track requested by the starting intent
                if (autoPlayTrack >= 0) {
                    // A specific track from the starting intent wins over autoPlayFirst; both are
                    // cleared so refreshList does not start playback a second time.
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;                            
                }
            }				
			
			// Forces onPrepareOptionsMenu to run again, since the goto_current_track item depends
			// on audioService being set.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected( ComponentName className ) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
            // Same binder contract as the audio connection; here the reference is used directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

            // Selects the shared cache file and preloads this screen's own file; when either
            // finishes loading, AudioCacheServiceReceiver sees a LOADED broadcast with that name
            // and starts another sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast18275_cache.dat");
			
			// Reactivates playback state in the audio service only when it is already playing this
			// playlist.
			if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
	            audioService.setActive(true);						
			}

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
                // Gives the adapter the cache so rows can show download status and stored
                // progress.
                adapter.setCacheSource(audioCacheService);
            }
			// A sync here covers the case where the audio service connected first and its own sync
			// found no cache service.
			startCacheSync();
        }
		
		@Override
		public void onServiceDisconnected( ComponentName className ) {
			audioCacheBound = false;	
			cacheSource = null;
			
			// Rows stop reading from the gone cache service; onStop does the same before
			// unbinding.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
		}
	};	

	// Toggles the visibility of the current time view
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view: blinkVisible starts false, so the first run hides the
			// view, the second shows it, and so on.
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

	// Updates the seek bar once per second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Shows the service position on the seek bar and as text; a position of -1 is shown as
			// "0:00". The runnable reposts itself after 1000 ms only while the service reports
			// playing, so it stops on its own once playback pauses or stops, and it does nothing
			// while progressBar is null.
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					progressBar.setProgress(position);
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * Builds the PLAY service intent used for later playback: track index, player type, playlist
     * id when a playlist is given, the playlist manager's action prefix, the title when non-empty,
     * and a PendingIntent that asks the playlist manager to load "Podcast18275_playlist.json".
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent requestIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        requestIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        requestIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            requestIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        requestIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast18275_PlaylistManager.getActionPrefix());
        if ((title != null) && (title.isEmpty() == false)) {
            requestIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }

        Intent playlistLoadIntent = Podcast18275_PlaylistManager.createLoadIntent( context, "Podcast18275_playlist.json" );
        // PendingIntent.getService returns an existing PendingIntent, with its old extras, when
        // the request code and an intent that differs only in extras match one already issued and
        // no update flag is given; RequestCodes.next() gives every PendingIntent here its own
        // request code so each keeps the extras it was built with.
        requestIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0 ) );

        return requestIntent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code and flags 0,
     * so the caller must pass a request code not used for another play intent (see
     * onContextItemSelected, group 11).
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }
	
	/**
	 * Shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18275_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Always yields "podcast_event": "Podcast" lowercased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Runs when the system write-settings screen returns. With permission now granted and a
     * request still pending, the flow continues to the storage permission check and then sets the
     * sound; otherwise the pending request is dropped. Every result is still forwarded to the base
     * activity.
     */
    @Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
					checkPermissionThenSetRingtone( pendingPermissionRequest, pendingPermissionIndex );					
				}
			} else {
				pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, intent );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play hands the playlist to the service and sends a
	 * PLAY intent with the current index (0 without a playlist); pause and stop only forward the
	 * action; previous and next go to the service while it plays this playlist and otherwise only
	 * move the local cursor; the two indicators change shuffle and repeat.
	 */
	@Override
	public void onClick( View view ) {
		if (view == null) {
			return;
        }

		int viewId = view.getId();
		
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				// The action string and target class come from the running service itself, so the
				// intent always reaches the bound service implementation.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
                }
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast18275");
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
			// isPlaybackActive is true only while the service plays this same playlist; in the
			// other case the cursor moves and rows redraw, but no playback starts.
			if (isPlaybackActive()) {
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
		} else if (viewId == R.id.next) {
			if (isPlaybackActive()) {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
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
		} else if (viewId == R.id.indicator_shuffle) {
			// Only SEQUENTIAL switches to SHUFFLE; any other value, including a null mode read
			// from the playlist, switches to SEQUENTIAL. Only the playlist object changes, and
			// when the service shares that object (see audioConnection) it sees the same change.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String message;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
            } else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
			// mode counts as OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode( repeatMode, getString(R.string.repeating_current_song) );
				break;
				
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode( repeatMode, getString(R.string.repeating_all_songs) );
				break;
	    	
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode( repeatMode, getString(R.string.repeat_is_off) );
				break;

			default:
				break;
			}						
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// Only the index travels in the intent; the playlist itself is published through the
		// static setCurrentPlaylist just before launch.
		Intent intent = new Intent(this, Podcast18275_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing episode activity in the task to the front and
		// finishes those above it instead of stacking another instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast18275_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher instead
		// of being started directly.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	// Context menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
	// 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play,
	// 16 pause, 17 stop, 18 rewind, 19 delete
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-track context menu; each entry uses the track position as its item id and
        // the action as its group id, which onContextItemSelected reads back. Tracks that are
        // remote, not local and not yet in the cache get download and stream entries; all others
        // get play, pause, stop, rewind and delete. Every entry except share requires a bound
        // cache service.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // A null item also fails this test and falls into the second branch, whose delete
            // check guards against it.
            if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                if (downloadEnabled) {
                    String trackUri = item.uri;
                    boolean downloadAllowed = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(trackUri);
                        // Downloading is offered only when the track is not already queued,
                        // downloading, downloaded or playing, and "download and play" is further
                        // hidden while the track streams.
                        if ((status != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING)) {
                            downloadAllowed = true;
                        }
                    }
                    if (downloadAllowed) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);	// Download and play
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);	// Download
                    }
                }

                String trackUri = item.uri;
                // Cancel appears only while the cache reports the track as downloading.
                boolean isDownloading = ((audioCacheService != null) && (audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING));
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download); // Cancel download
                }

                trackUri = item.uri;
                boolean streamingAllowed = false;

                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(trackUri);

                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if ((status != CacheItem.CacheStatus.STREAMING)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING)) {
                        streamingAllowed = true;
                    }
                }

                if (streamingAllowed) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);	// Stream
                }

                // A track counts as current only when the service plays this playlist and
                // isCurrentIndex matches the position.
                boolean isPlaylistPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(position);

                // For the current track, pause needs active playback, stop needs playing or
                // paused, and rewind needs a position above 0; for any other track, rewind appears
                // when the cache holds a stored progress above 0.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);	// * Pause *
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);	// * Stop *
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);	// * Rewind *
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);	// * Rewind *
                }
            } else {
                // This branch covers local tracks and cached downloads.
                boolean isPlaylistPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(position);
                // The state comes from playlist.state, which syncServicePlaylist copies from the
                // service, rather than from a fresh service query.
                AudioService.PlaybackState playbackState = playlist.state;

                // Play is offered unless this is the current track and it is playing; for example
                // a paused current track gets play and stop, plus rewind once its position is
                // above 0.
                if (isCurrentTrack == false || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);	// * Play *
                }
                if (isCurrentTrack) {
                    if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);	// * Pause *
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);	// * Stop *
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);	// * Rewind *
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) { // If there is a stored position, add 'rewind' to start track from beginning
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);	// * Rewind *
                }
                // Delete is offered only for tracks whose file the cache reports as available.
                if ((item != null) && audioCacheService.isAvailable(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);	// * Delete *
                }
            }
        }

        // Share needs neither service.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);    // * Share via... *
        }
    }

	/**
	 * The item id carries the track index and the group id the action; an id of -1 and unknown
	 * groups go to the base class. Handled groups return true even when their checks stop the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected( menuItem );
		}

		switch (menuItem.getGroupId()) {
		case 1:
			// Groups 1 to 3 share one flow: with settings already writable the storage permission
			// check runs at once, otherwise the user is first sent to the system write-settings
			// screen. The group number doubles as the request code and as the sound type.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {				
					checkPermissionThenSetRingtone( 1, trackIndex );
				} else {
					requestWriteSettingsPermission( 1, trackIndex );
				}								
			}
			break;
			
		case 2:
			if (notificationAllowed) {				
				if (canWriteSettings()) {				
			        checkPermissionThenSetRingtone( 2, trackIndex );
				} else {
					requestWriteSettingsPermission( 2, trackIndex );
				}
			}
			break;

    	case 3:
    		if (alarmAllowed) {
				if (canWriteSettings()) {				
					checkPermissionThenSetRingtone( 3, trackIndex );
				} else {
					requestWriteSettingsPermission( 3, trackIndex );
				}
			}
	   		break;

		case 4: {
			// Share sends plain text built by describeTrack; the app-name text stands in only when
			// that text is empty.
			if (shareEnabled) {
				Intent intent = null;
				
				if (playlist != null) {
					AudioItem item = playlist.getItem( trackIndex );
					if (item != null) {
						String shareTitle = describeTrack( item );
						if (shareTitle.length() == 0) {
					        shareTitle = getString( R.string.listening_to, AppUtils.getAppName( this, accentColor ) );
						}
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
					} else {				
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
				    startActivity( intent );
				}
			}
			break;
		}
		
		// Stores the track and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog for that dialog id.
		case 6: {		
			if (playlist != null) {
				AudioItem trackInfoItem = playlist.getItem( trackIndex );
				if (trackInfoItem != null) {
					this.trackInfoItem = trackInfoItem;
					showDialog( GETTING_TRACK_INFO_DIALOG_ID );
				}
			}
			break;
		}

		// Only remote, non-live tracks can be downloaded. The download carries the play
		// PendingIntent so the track can start once it is fetched; with the cache service bound
		// the call is direct, otherwise a DOWNLOAD intent with the same data starts the cache
		// service.
		case 11: {
			if (playlist != null) {
				AudioItem item = playlist.getItem( trackIndex );
				if ((item != null) && (item.isRemote()) && (item.type.isLiveStream() == false)) {
			        int requestCode = RequestCodes.next();
			        // The pending intent travels with the download request so playback of that track
			        // can be started through it later. It gets a fresh request code for the reason
			        // given at buildPlayIntent.
			        PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode );
			        if (autoPlayIntent != null) {
						if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                        } else {
	                        // The unbound path addresses AudioCacheService through the application
	                        // context with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
	                        Intent requestIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				    		requestIntent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri );
				    		requestIntent.putExtra( "com.mivorio.dev430593.app476307.extra.AUTOPLAY", true );
				    		requestIntent.putExtra( "com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent );
				    		startService( requestIntent );
				        }
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast18275");
			        } else {
    			        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			        }
				}
			}
			break;
		}			

		// Plain download without auto-play; same remote, non-live condition as group 11.
		case 12: {
			if (playlist != null) {
				AudioItem item = playlist.getItem( trackIndex );
				if ((item != null) && (item.isRemote()) && (item.type.isLiveStream() == false)) {
					if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false);
                    } else {
		                Intent requestIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			    		requestIntent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri );
			    		requestIntent.putExtra( "com.mivorio.dev430593.app476307.extra.AUTOPLAY", false );
			    		startService( requestIntent );
		            }
				}
			}
			break;
		}

		case 13: {
			// Cancelling needs the bound cache service; without it nothing happens.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem item = playlist.getItem( trackIndex );
				if (item != null) {
					audioCacheService.cancelDownload( item.uri );
				}
			}
			break;
		}

		// Stream and play both go through playTrackAt, which resumes from the cache's stored
		// progress for that track.
		case 14:
		case 15: {
			playTrackAt( trackIndex );
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast18275");
			break;
		}
		
		case 16: {
			// Pause and stop recheck that the track is still the service's current track in this
			// playlist, because playback may have moved on between opening the menu and choosing
			// the entry.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 2;
				audioService.setActive(true);
	            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);				
			}
			break;
		}
		
		case 17: {
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 2;
				audioService.setActive(true);
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);				
			}
			break;
		}
		
		// Rewind on the current track seeks the service to 0 and clears the stored progress; on
		// any other track only the stored progress is cleared, so the next playTrackAt sends
		// SEEK_TO 0. Rows redraw only when something changed.
		case 18: {
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo( 0 );
					if (audioCacheService != null) {
	                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
	                }
					changed = true;
				} else if (audioCacheService != null) {
                    // Clearing the stored progress here affects only the next start of this track.
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }				
				}
			}
			break;
		}

		// Deletes the cached file directly when bound, otherwise through a DELETE intent to the
		// cache service.
		case 19: {
			if (playlist != null) {
				AudioItem item = playlist.getItem( trackIndex );
				if (item != null) {
					if (audioCacheService != null) {
                        audioCacheService.deleteDownload(item.uri);
                    } else {
				        Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					    intent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri );
					    startService(intent);					
				    }
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected( menuItem );
		}

		return true;
	}

	/**
	 * Sets up the list, restores saved state, reads the auto-play request and then obtains the
	 * playlist. The RecyclerView and layout manager must exist before any playlist is built,
	 * because refreshList installs the adapter and scrolls through them.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Podcast18275_activity_title );

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, since -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = AppUtils.getThemeColor( this );
        }

		// Set when the track info dialog was showing or being prepared
		boolean trackInfoPending;
		
		// A restored activity reopens the track info flow when the dialog was showing or a fetch
		// was in progress; either makes trackInfoPending true, which forces a fresh playlist load
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			trackInfoPending = showingTrackInfo;
            // These keys must stay identical to those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			
			// Defaults to 0 because the offset is written only while the info dialog was showing.
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			
			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null) {
				setTitleText( statusText );
			}
				
			refreshActive = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needsRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is honoured only on first creation; after a rotation the saved state
			// exists, so it stays -1 and playback is not restarted.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
        	intent.getBooleanExtra( "fromNotification", false );
		}
		
		autoPlayFirst = false;

		// When the playlist manager is idle, an expandable playlist is loaded from its saved JSON,
		// and a plain one is built inline from the resource arrays and shown at once. When the
		// manager is already busy, its broadcast will deliver the playlist, so only the refresh
		// state is restored and the spinner restarted if it is expanding.
		if (Podcast18275_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// playlistExpandable decides whether the playlist comes through the manager (load,
			// expand, save on stop, reload on restart) or is built here from resources.
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast18275_track_types, R.array.Podcast18275_track_files );
			if (playlistExpandable) {
				needsRefreshAction = true;
				// Use a cached playlist up to 24 hours old unless track info was showing
	            loadPlaylist( (showingTrackInfo == false) && (trackInfoPending == false) ? 86400000L : 0L );
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Same name, source, modes and item class as expandPlaylist uses, so both paths
				// produce equivalent playlists.
				playlistExpander.name = "Podcast18275/podcast_playlist_15";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Podcast18275_track_files, R.array.Podcast18275_track_titles, R.array.Podcast18275_track_descriptions, R.array.Podcast18275_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18275_Episode";
				this.playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on first creation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Podcast18275_track_types, R.array.Podcast18275_track_files );
				needsRefreshAction = playlistExpandable;
			}
							
			if (Podcast18275_PlaylistManager.isExpanding(this)) {
		 		startRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);		
		AdLoader.loadBanner( this, contentLayout );

		// Captures the current display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

    /**
     * Creates the two dialogs this activity manages. The info dialog inflates the layout into
     * infoView, and its OK button and cancel clear showingTrackInfo. The progress dialog's cancel
     * aborts the running task and removes the dialog, so the next showDialog builds and prepares a
     * new one, which is where the fetch starts.
     */
    @Override
	protected Dialog onCreateDialog( int id ) {
        Dialog dialog;

        switch (id) {
        case Podcast18275.TRACK_INFO_DIALOG_ID: {
            LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);

            // Content is not set here; onPrepareDialog fills infoView each time the dialog is
            // shown.
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Podcast18275.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Podcast18275.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }

        case Podcast18275.GETTING_TRACK_INFO_DIALOG_ID: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate(true);
            // Cancelling does nothing when no task runs, for example after a result has already
            // cleared infoTask.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        // Removal instead of dismissal matters: a removed dialog is created and
                        // prepared again on the next showDialog, which restarts the fetch.
                        Podcast18275.this.removeDialog( Podcast18275.GETTING_TRACK_INFO_DIALOG_ID );
                    }
                }
            });
            break;
        }

        default:
            dialog = super.onCreateDialog( id );
            break;
        }

        return dialog;
	}


	/**
	 * The share item is pinned to the action bar with its icon when shareMenuVisible, otherwise
	 * removed; the refresh item is kept only when needsRefreshAction and a deferred refresh
	 * animation starts here once the item exists. The final call is the base activity's
	 * three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		if (needsRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (refreshActive) {
        		// startRefreshAction now finds refreshMenuItem, expands its action view and clears
        		// refreshActive.
        		startRefreshAction(); // Set the appropriate refresh action icon
        	}
        } else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// The inflater and a true flag go to the base activity's own menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	
	/**
	 * Loads the banner into the same layout onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner( this, (LinearLayout)this.findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cancels any running info fetch so its callbacks cannot show dialogs on a destroyed activity,
	 * and drops the service reference.
	 */
	@Override
	public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

		audioService = null;
		super.onDestroy();		
	}
		
	/**
	 * Returns true for items handled here, otherwise defers to the base class. Shuffle and repeat
	 * items report handled only when a playlist exists; refresh, preferences, goto_current_track,
	 * stop and share are always reported handled.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {				
		boolean result = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first, because refreshList restores it once the
			// expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast18275");
			result = true;
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			result = true;
			break;

        // Opens the episode screen for the service's current track, but only when the service
        // plays this playlist and a current index exists; the same test drives the item's
        // visibility in onPrepareOptionsMenu.
        case R.id.goto_current_track:
			boolean foundCurrentTrack = false;
        	if ((this.playlist != null) && (audioService != null)) {
				boolean currentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();
        		if (currentPlaylist && (currentTrack != -1)) {
                    foundCurrentTrack = true;
	        		intent = new Intent(this, Podcast18275_Episode.class);
	        		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	        		intent.putExtra( "TRACK_INDEX", currentTrack );
	        		Podcast18275_PlaylistManager.setCurrentPlaylist( this.playlist );
	        		startActivity(intent);
                }
        	}
			if (foundCurrentTrack == false) {
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
        	result = true;
			break;
        
		// Menu shuffle choices change only the playlist object, unlike setRepeatMode which also
		// updates the service and preferences.
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				result = true;
			}
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				result = true;
			}
			break;
		}

        // A null message keeps setRepeatMode silent, since the checked menu item already shows the
        // choice.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
	            result = true;
        	}
			break;
			
        case R.id.repeat_mode_all:
        	if (playlist != null) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
	            result = true;
        	}
			break;

        case R.id.repeat_mode_single:
        	if (playlist != null) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
	            result = true;
        	}
			break;

        case R.id.stop:
			if (audioService != null) {
	            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
        	result = true;
			break;

        // Share text prefers the service's now-playing text (unless it equals the no_track string)
        // followed by the current item's uri; without a service track it describes this playlist's
        // current item; failing both it names the app.
        case R.id.share:
			String shareText = "";

	        if ((audioService != null) && (audioService.hasCurrentTrack())) {
				String title = audioService.getNowPlayingText();
				// Example: now-playing text "Episode 12" gives the listening_to text for "Episode
				// 12", then a space and the item uri.
				if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
					shareText = getString(R.string.listening_to, title);
                }

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
                }
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Reached only when the service has no current track but the playlist has a
				// current index.
				shareText = describeTrack(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
			}
							
			Intent nextIntent = new Intent(Intent.ACTION_SEND);
			nextIntent.setType("text/plain");
			nextIntent.putExtra(Intent.EXTRA_TEXT, shareText);			
			startActivity(nextIntent);
        	result = true;
			break;

		default:
			break;
		}
		
		return result || super.onOptionsItemSelected( item ); 
	}

	/**
	 * Persists the list scroll position, playlist state and current track every time the activity
	 * loses the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields, hiding heading, separator
	 * and text of any empty section. For the progress dialog, starts the fetch that fits the
	 * track: stream status for live streams, embedded tags for assets, remote tags otherwise.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			// Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog
			// shown without info keeps its previous contents.
			if (showingTrackInfo && (infoView != null)) {				
	            TextView title = (TextView)infoView.findViewById(R.id.title_text);
				if (title != null) {
		            String titleText;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText = trackInfoTitle;
                    } else {
						titleText = getString( R.string.track_has_no_title );
					}
					title.setText(titleText);
				}
				
	            View artistHeading = infoView.findViewById(R.id.artist_heading);
	            View artistLine = infoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description all follow this pattern: a
				// non-empty string shows all three views, null or empty hides them with GONE so no
				// space is left.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
	            TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
	            TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
	            TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
	            TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
                    }
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
                    }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription); 
						descriptionText.setVisibility(View.VISIBLE);
						
						// The scroll offset is restored only when a description is shown, since
						// that is the only section long enough to scroll.
						ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							class ScrollRunnable implements Runnable {
								ScrollView scrollView;
								
								public ScrollRunnable(ScrollView scrollView) {
									this.scrollView = scrollView;
								}
								
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							}
							
							// Posting delays scrollTo until after the new text is laid out;
							// scrolling earlier would clamp against the old content height.
							// trackInfoScrollY is read when the runnable runs.
							scrollView.post( new ScrollRunnable(scrollView) );					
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
			break;
		}

		case GETTING_TRACK_INFO_DIALOG_ID: {
			// A missing item, for example after the fetch was cancelled, only removes the progress
			// dialog.
			final AudioItem item = trackInfoItem;
			if (item != null) {
                // Stream info is requested unless this uri is the one that failed last time.
                // lastBadHtml holds that uri.
                if (item.type.isLiveStream()) {
                    // Example: opening info for stream U fails and stores U in lastBadHtml;
                    // opening it again skips the request and shows empty info at once, while a
                    // different stream is requested normally.
                    if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								Podcast18275.this.showTrackInfo(item, streamInfo);
							}
							
							@Override
							public void onError(String url, int code) {
								// Remembering the failure means reopening info for the same stream
								// shows empty info at once without another request. The value is
								// kept in the saved state. The empty info follows through
								// onStreamInfo.
								lastBadHtml = item.uri;
							}
						}; 
				
				        // Stored so the progress dialog's cancel and onDestroy can reach it.
				        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
				        infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
                    trackInfoItem = item;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The listener posts to the main thread, so the dialog and field
                            // updates are safe whichever thread delivers the result. A null info
                            // only removes the progress dialog and shows nothing.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog( Podcast18275.GETTING_TRACK_INFO_DIALOG_ID );
                                    if (info != null) {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // Tag results never carry stream status, so that section
                                        // is blanked and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( Podcast18275.TRACK_INFO_DIALOG_ID );
                                    }
                                }
                            } );
                        }
                    };

                    // Assets are read through a file descriptor, so the tag reader works on the
                    // packaged file without copying it.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        infoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // Example: folder "Podcast18275" and uri "ep1.mp3" open
                            // "Podcast18275/ep1.mp3"; with no playlist the folder defaults to
                            // "Podcast18275", and a null or empty folder opens the uri as given.
                            String audioFolder = playlist != null ? playlist.folder : "Podcast18275";
                            String path = ((audioFolder != null) && (!"".equals(audioFolder))) ? audioFolder + "/" + uri : uri;
                            // AssetManager.openFd throws IOException for missing or compressed
                            // assets; the catch then shows the dialog with only the title and
                            // description, as applyStreamInfo does for a missing stream result.
                            assetInfoTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast18275.this.removeDialog( Podcast18275.GETTING_TRACK_INFO_DIALOG_ID );
                                        applyStreamInfo( item, null );
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( Podcast18275.TRACK_INFO_DIALOG_ID );
                                    }
                                } );
                            }
                        }
                    } else {
                        // Remote tracks are read by uri in the background.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
				// Removal is posted so it runs after the current prepare call has returned.
				if (handler != null) {
					handler.post( new Runnable() {
						@Override
						public void run() {
							Podcast18275.this.removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					} );
				}
			}
			
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Shows goto_current_track only when the service plays this playlist and a current index
	 * exists, matching the check in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {		
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {        
        	boolean foundCurrentTrack = false;
        	if ((this.playlist != null) && (audioService != null)) {
				boolean currentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();
        		if (currentPlaylist && (currentTrack != -1)) {
                    foundCurrentTrack = true;
        		}
        	}
            item.setVisible(foundCurrentTrack);
        }
                    	
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Request codes 1 to 3 are the sound types passed through checkPermissionThenSetRingtone; a
	 * grant sets that sound for the pending track. Pending state is cleared after every result,
	 * including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch (requestCode) {
		case 1: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		}

		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION );				
			}
			break;
		}

		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		}

		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;			
	}
	
	/**
	 * For expandable playlists, after returning from another screen, the manager's recorded status
	 * decides: EXPANDED runs a new expansion, SAVED reloads the saved JSON when under 24 hours
	 * old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast18275_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist( 86400000L ); 
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
	    super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {		
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();			
	}

	/**
	 * Keys must match those read in onCreate. The info dialog scroll offset is read live from the
	 * view only while the dialog shows; otherwise the key is absent and the restored value falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		
		// Saving the in-progress item lets a recreated activity restart the fetch.
		if (trackInfoItem != null) {
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}

        // Stored even when null, which restores as null.
        outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if (showingTrackInfo && (infoView != null)) {				
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
	            outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
	
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", refreshActive );
		outState.putBoolean( "NeedRefreshAction", needsRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}
			
	/**
	 * Binds to the audio service and starts and binds the cache service, guarded by flags so
	 * repeated onStart calls before a connection arrives do not bind twice, then registers the
	 * four local receivers that onStop removes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The play mode preference is re-read on each start, so changes made in PodcastPreferences
		// apply when returning.
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// bindRequested stays true until onStop unbinds, so a second onStart before
		// onServiceConnected does not issue another bind.
		if ((serviceBound == false) && (bindRequested == false)) {
			bindRequested = true;
	        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if ((audioCacheBound == false) && (audioCacheStarted == false)) {
	    	audioCacheStarted = true;
	        Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
	        startService(intent);
			bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		} else if (audioCacheBound && (audioCacheService != null)) {
        	// When still bound from earlier, the same two cache files are selected and preloaded
        	// again, which leads to a fresh sync through the LOADED broadcast.
        	audioCacheService.setCurrentFile("audio_cache.dat");
         	audioCacheService.preloadFile("Podcast18275_cache.dat");
		}

        // All receivers use the LocalBroadcastManager, so only broadcasts sent through it inside
        // this app's process reach them.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
	}

	/**
	 * Undoes onStart in order: saves an expandable playlist, cancels the sync, unbinds the audio
	 * service, detaches the cache from the adapter, asks for a cache save, unbinds the cache
	 * service, unregisters receivers and releases cached views. Flags are reset so the next
	 * onStart binds and registers again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, because an expansion saves its own
		// result (SAVE_AFTER_EXPANDING).
		if (playlistExpandable && !Podcast18275_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the sync loop at its next isCancelled check and suppresses its redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The adapter must stop reading from the cache service before the reference is dropped
		// below.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}

		// Called before the reference is nulled, so it receives the bound service when there is
		// one.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again on next use, by setTitleText and setCurrentTimeText.
		trackTitleView = null;
		progressBar = null;
		// Also clears refreshActive, so a menu created later does not restart the animation.
		stopRefreshAction();
	}

    @Override
    protected void onToolbarSwatchReady( int color, int population ) {
		// -1 means no colour was found in the swatch.
		if (color != -1) {
		    toolbarColor = color;
		}
    }

	/**
	 * Reconciles the cache status of the playlist items with the cached files and the player state
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Executed through startCacheSync and returns a Boolean telling onPostExecute whether rows
		 * changed. doInBackground reads the activity's playlist and audioService fields from the
		 * background thread but copies the cache service reference once at the start.
		 */
		public CacheSyncTask() {
			super();
		}

		@Override
		protected Object doInBackground( Object... params ) {
			boolean shouldNotify = false;
			// The local copy keeps the loop working on one service even if onStop nulls the field
			// while it runs.
			final AudioCacheService audioCacheService = Podcast18275.this.audioCacheService;

			if ((playlist != null) && (audioCacheService != null)) {
				// keepCached turns false when storage is unavailable, which drops every keep flag
				// below; autoDownload enables fetching QUEUED tracks.
				boolean keepCached = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();				

				if (audioService != null) {
					boolean isPlaylistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
					// When the service plays another playlist, currentItem is AudioItem.empty();
					// isCurrentTrack is only acted on together with isPlaylistPlaying, which is
					// then false.
					AudioItem currentItem = (isPlaylistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();

					int N = playlist.size();
					for (int i = 0; (i < N) && (isCancelled() == false); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
		
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								
								// Kept tracks lose the keep flag when storage is unavailable or
								// their file is gone. Downloaded tracks without the flag gain it
								// when the file exists and fall back to NONE otherwise. Example: a
								// kept episode whose file was removed outside the app gets keep
								// false and the row redraws.
								if (cacheItem.keep) {
									if ((keepCached && cacheFileExists(audioCacheService, cacheItem.fileName)) == false) {
										audioCacheService.setKeep( uri, false );
										shouldNotify = true;
									}									
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (keepCached && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep( uri, true );
									} else {
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}
									shouldNotify = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// cacheStatus is the status before this iteration's changes;
								// queued remote, non-live tracks start downloading only when
								// auto-download is allowed.
								if ((autoDownload) && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
									if ((item.isRemote()) && (item.type.isLiveStream() == false)) {
										audioCacheService.download(item.uri, false);		
									}								
								} else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING))
										&& (!isPlaylistPlaying || !isCurrentTrack)) {
									// A track still marked PLAYING or STREAMING that is no longer
									// the service's current track is reset to STOPPED.
									audioCacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
									shouldNotify = true;
								}
							}
							
							// The current track mirrors the player: playing from a stream gives
							// STREAMING, playing a local file gives PLAYING, paused gives PAUSED,
							// and a stopped player leaves the status as the steps above set it.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.STREAMING );
									} else {
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.PLAYING );
									}
									shouldNotify = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus( uri, CacheItem.CacheStatus.PAUSED );
									shouldNotify = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only keep flags and downloaded statuses are
					// reconciled; the continue statements skip tracks that need no change, and
					// every other cached track sets shouldNotify.
					int N = playlist.size();
					for (int i = 0; (i < N) && (isCancelled() == false); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
		
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								
								if (cacheItem.keep) {
									if (keepCached && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									
									audioCacheService.setKeep( uri, false );
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									
									if (keepCached && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep( uri, true );
									} else {
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}
								}
								shouldNotify = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			
			return shouldNotify;
		}
		
		/**
		 * Runs on the main thread; a cancelled task never redraws.
		 */
		@Override
		protected void onPostExecute( Object result ) {
			if (isCancelled() == false) {
				// doInBackground always returns a Boolean, so the unboxing cannot fail.
				boolean shouldNotify = (Boolean)result;
				if ((shouldNotify) && (recyclerView != null)) {
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			            adapter.notifyDataSetChanged();
			        }
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}		
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Keeps rows in step with the cache service: status changes redraw, deletion of a track in
     * this playlist shows a toast, a LOADED broadcast for one of this screen's two cache files
     * reruns the sync and redraws, and errors with a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action) ) {
                String uri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    // The toast appears only when the deleted uri belongs to this playlist.
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast18275.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FILENAME" );
                if (filename != null) {
                    // These names match the files chosen in setCurrentFile and preloadFile, so
                    // loads of other files do not trigger a sync here.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast18275_cache.dat"))  {
                        startCacheSync();

                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action) ) {
                String errorCause = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE" );
                if (errorCause != null && errorCause.length() > 0) {
                    Toast.makeText(Podcast18275.this, errorCause, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes redraw rows,
	 * position changes move the seek bar and time text, and errors with a message replace the
	 * track title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

            if (isPlaybackActive() == false) {
                return;
            }

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
			    intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.STATE" );
			    intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0 );

		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is used both as seek bar progress and, formatted by TimeFormatter,
				// as the time text.
				if (progressBar != null) {
					int position = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0 );
			    	progressBar.setProgress( position );
			    	setCurrentTimeText( TimeFormatter.formatTime( position ) );
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String title = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE" );
				if (title != null) {
					setTitleText( title );
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat OFF and the current shuffle mode, sync it to the service and refresh
	 * the list; LOADED also saves it, and EXPANDED stops the refresh animation. NOT_LOADED falls
	 * back to expansion from resources, and an ERROR with status ERROR_EXPANDING stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Only update the service playlist if it is empty or already plays this playlist
				boolean similarPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new list keeps the shuffle mode of the old
				// one (or the service's, or SEQUENTIAL).
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through a static reference rather than the
				// broadcast extras.
				Playlist newPlaylist = Podcast18275_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {										
					playlist = newPlaylist;						
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the new list to the service while keeping its current track and state;
					// see syncServicePlaylist.
					syncServicePlaylist( playlist );
					
					refreshList();
					savePlaylist();
	
					// A service that was empty or on the previous version of this playlist
					// receives the new list again with this screen's player type.
					if (similarPlaylist) {
				    	audioService.setPlaylist( playlist );
					    audioService.playerType = 2;
					}
									
					supportInvalidateOptionsMenu();				
				}							
			} else if ("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved JSON, so the playlist is rebuilt from the resource arrays and
				// saved afterwards.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only update the service playlist if it is empty or already plays this playlist
				boolean similarPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				// Same steps as for LOADED, except that the result is not saved here, because the
				// expansion request already asked the manager to save it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast18275_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {										
					playlist = newPlaylist;						
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					
					refreshList();
	
					if (similarPlaylist) {
				    	audioService.setPlaylist( playlist );
					    audioService.playerType = 2;
					}
										
					supportInvalidateOptionsMenu();
				}							
									
				// The expansion started by expandPlaylist has finished, so the refresh animation
				// ends.
				stopRefreshAction();
				
			} else if ("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra( "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS" );  
				if (status != null) {						
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, date) uri" from whichever details are present, then wraps it
	 * in the listening_to string. Example: title "Ep 5", artist "Host", no album, a date gives "Ep
	 * 5 (Host, formatted date) " followed by the uri; with no artist, album or date it is "Ep 5 "
	 * plus the uri; with no title it is the uri alone, and with neither the wrapped text is empty.
	 */
	private String describeTrack( AudioItem item ) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				// Parentheses are added only when at least one detail exists, joined by ", " in
				// the order artist, album, date.
				if (hasArtist || hasAlbum || hasDate) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasDate) {
							text = text + ", " + formatTrackDate( date );
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasDate) {
							text = text + ", " + formatTrackDate( date );
						}
					} else if (hasDate) {
						text = text + formatTrackDate( date );
					}
					title = text + ")";
				}
				description = ((title.length() > 0) ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					description = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, description );
	}

	/**
	 * Parses the stored date text with DateParser and formats it as an abbreviated date without
	 * time, in the device locale.
	 */
	private String formatTrackDate( String dateText ) {
		Date date = DateParser.parse( dateText );
		return DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
	}

	/**
	 * Records the pending request, then ensures storage write permission before setting a sound.
	 * Without it the system prompt is requested, preceded by an explanation dialog when Android
	 * asks for a rationale, and the method returns with the request still pending for
	 * onRequestPermissionsResult. With permission granted the sound is set at once and the pending
	 * state cleared.
	 */
	private void checkPermissionThenSetRingtone( int requestCode, int index ) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The dialog's positive button requests the permission with the pending code at click
			// time; negative and cancel drop the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog( getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Podcast18275.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								} else {
									pendingPermissionRequest = -1;
									pendingPermissionIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						});
				return;
			}
			// The request code becomes the sound type when the result arrives.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Codes map 1 to ringtone, 2 to notification sound, 3 to alarm; others do nothing.
		switch (requestCode) {
		case 1:
			setRingtone( index, RingtoneManager.TYPE_RINGTONE );
			break;
		case 2:
			setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case 3:
			setRingtone( index, RingtoneManager.TYPE_ALARM );
			break;
		default:
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system screen that lets this package write system
	 * settings; the answer returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE, and
	 * declining clears the pending request.
	 */
	private void requestWriteSettingsPermission( int requestCode, int index ) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionIndex = index;

		showPermissionDialog( getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package uri selects this app on the write-settings screen and
							// must match the app's package name.
							intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
							Podcast18275.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						} else {
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument:
	 * BUTTON_POSITIVE for OK, BUTTON_NEGATIVE for cancel.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Ends a stream info fetch: task state is cleared at once, then on the main thread the
	 * progress dialog is removed, the fields are filled and the info dialog is shown with its
	 * scroll reset to the top.
	 */
	void showTrackInfo( final AudioItem item, final StreamInfo streamInfo ) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast18275.this.removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
					applyStreamInfo( item, streamInfo );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Podcast18275.this.showDialog( TRACK_INFO_DIALOG_ID );
					isNewBadHtml( item.uri );
				}
			});
		}
	}

	/**
	 * With a usable stream result, the title gains the current song and the stream status section
	 * lists online state, current and unique listeners, peak, maximum and bitrate, one per line.
	 * Without one, only the title and description remain. Artist, album and year are always
	 * blanked, so those sections are hidden.
	 */
	private void applyStreamInfo( AudioItem item, StreamInfo streamInfo ) {
		String shoutcast;
		// The empty check compares references, so only the exact object returned by
		// StreamInfo.empty() counts as empty.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
			// "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
			// A status other than 0 reads as online, 0 as offline.
			shoutcast = new StringBuilder()
					.append(getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a missing service or a null or empty file name; otherwise resolves the name
	 * through the cache service's path and checks the disk.
	 */
	private boolean cacheFileExists( AudioCacheService audioCacheService, String fileName ) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from the last failed one; null is never new. Example:
	 * after stream U failed, isNewBadHtml(U) is false and isNewBadHtml of any other uri is true.
	 */
	private boolean isNewBadHtml( String uri ) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	// Hands the new playlist to the service, keeping its current track and playback state
	private void syncServicePlaylist( Playlist newPlaylist ) {
		// If the service holds no playlist, the new one is handed over as is. If the service's
		// playlist differs from this screen's (isEqualTo) and is not the same playlist, the method
		// returns and the service keeps its own. Otherwise the new list's current index is aligned
		// with the service's current track and the service state is copied before handing it over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				// Callers have already stored newPlaylist in the playlist field, so this compares
				// the service's list with the new one.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int position = currentPlaylist.getCurrentIndex();
					// The service's index is kept when the new list has the same item there;
					// otherwise the item is searched for, first as an item and then by uri.
					// Example: the service plays item X at index 3, a new episode is inserted at
					// the top, X is now at 4, so the new list gets index 4.
					if ((position == -1) || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							position = newPlaylist.indexOf(serviceItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// An index of -1 or one outside the list leaves the new list's own current
					// index untouched.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex( position );
					}
				}
				// Copying the state keeps play, pause and stop menu decisions right; they read
				// playlist.state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the repeat mode to the service and to the playlist, stores its name under
	 * REPEAT_MODE in the preferences file named
	 * "com.mivorio.dev430593.app476307.SoundBoardActivity", and shows the message in the reused
	 * toast when one is given.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
		if (audioService != null) {
			audioService.setRepeatMode( repeatMode );
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				// commit writes synchronously before the toast is shown.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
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
	 * Finds the time view lazily; when the layout has no time_current view the call does nothing.
	 */
	private void setCurrentTimeText( String text ) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if (currentTimeView != null) {
			currentTimeView.setText( text );
		}
	}

	/**
	 * Each call creates a new task; AsyncTask.execute runs tasks one after another on a shared
	 * background thread by default, so successive syncs queue instead of overlapping.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Moves the playlist's current index even when the service is absent, then plays only when the
	 * adapter has an item at that position and the service is bound. The play intent carries the
	 * index and the cache's stored progress as SEEK_TO. Example: a stored progress of 90000 makes
	 * playback start from position 90000; a cleared progress of 0 starts from the beginning.
	 */
	private void playTrackAt( int position ) {
		if (playlist != null) {
			playlist.setCurrentIndex( position );
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, which holds the same playlist after refreshList.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem( position ) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
		
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				// A negative stored progress sends no SEEK_TO.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}								
			}

            startService(intent);
			
			// The title view is looked up again on its next use.
			trackTitleView = null;

			// When onStop has unbound the service, the play intent doubles as the bind intent so
			// the connection comes back.
			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * Sets the track as ringtone, notification or alarm sound through SetRingtoneService, after
     * checking that external storage is mounted, a playlist and a valid item exist, the track is
     * not a live stream, and, for ringtones only, the device has a phone radio. Each failed check
     * shows its own toast.
     */
    private void setRingtone( int trackIndex, int ringtoneType ) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem( trackIndex ) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
					    Toast.makeText(this, getString( R.string.unable_to_set_live_stream, ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG).show();
					} else if ((hasPhoneRadio() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					    // A device reporting PHONE_TYPE_NONE cannot take a ringtone but can still
					    // take a notification or alarm sound.
					    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist's asset folder and the sound
						// type.
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					}
				} else {
				    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
				}				
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
		    Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG).show();						
		}    	
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws, and setRingtone only ever passes these three.
     */
    private String ringtoneTypeName( int type ) {
    	int typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeName);
	}

    /**
     * Asks the playlist manager to load the saved JSON when it is no younger than maxAge allows;
     * the answer arrives as PLAYLIST_LOADED or, when there is nothing usable, PLAYLIST_NOT_LOADED,
     * which triggers expansion.
     */
    private void loadPlaylist( long maxAge ) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.action.LOAD", null, this, Podcast18275_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18275_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. A playlist with
     * this screen's name, source, modes and item class, built here without tracks, is published
     * first; the intent passes the resource ids and asks the manager to save the result. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18275_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Podcast18275/podcast_playlist_15";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18275_Episode";

		// Published before the service starts, so the manager finds this template when it handles
		// the EXPAND action.
		Podcast18275_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
		intent.putExtra( "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18275_track_files );
		intent.putExtra( "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18275_track_titles );
		intent.putExtra( "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18275_track_descriptions );
		intent.putExtra( "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18275_track_types );
		intent.putExtra( "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18275_playlist.json" );
		intent.putExtra( "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);

		startRefreshAction();
    }

    /**
     * Records the text in statusText so it survives recreation, then finds the title view lazily;
     * onStop and playTrackAt clear the cached view so it is looked up again.
     */
    private void setTitleText( String statusText ) {
    	this.statusText = statusText;
	    
	    if (trackTitleView == null) {
		    trackTitleView = (TextView)this.findViewById( R.id.track_title );
		}
	    
	    if (trackTitleView != null) {
		    trackTitleView.setText( statusText );
		}
	}
	
	/**
	 * Installs the adapter on first use, with this activity as item click and context menu
	 * listener, or hands the existing adapter the current playlist and cache. It then restores the
	 * saved scroll position and, when a playlist and the service are present, runs any pending
	 * auto-play. autoPlayTrack is cleared whether or not it played, and autoPlayFirst only after
	 * its check.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
	    }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast18275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
		
		// Scrolls back to the first fully visible row saved by savePlaylistState.
		restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
			boolean playlistPlaying;

        	if (autoPlayTrack >= 0) {
				playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        	    // Auto-play runs only when the service is stopped, or is paused on another
        	    // playlist; otherwise the request is dropped.
        	    if (audioService.isStopped() || (audioService.isPaused() && (playlistPlaying == false)) ) { 
	        	    playTrackAt( autoPlayTrack );
                }
        	    autoPlayTrack = -1;
        	} else if (autoPlayFirst) {
				playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        	    if (audioService.isStopped() || (audioService.isPaused() && (playlistPlaying == false)) ) {
	        	    playTrackAt( 0 );
                }
        	} else {
        		// Nothing is pending, so autoPlayFirst keeps its value.
        		return;
        	}
        	
        	autoPlayFirst = false;
        }       
	}

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, returns false.
     */
    private boolean hasPhoneRadio() {
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Takes the playlist's mode first (which may be null), otherwise the service's, otherwise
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
	 * Reads listIndex from this activity's own private preferences, defaulting to 0 so a first
	 * visit starts at the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if (prefs != null) {
			int listIndex = prefs.getInt( "listIndex", 0 );
			
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition( listIndex );
	    	}
		}		
	}
	
	/**
	 * Stores the first completely visible row, with -1 (no row fully visible) stored as 0, plus
	 * the playlist's state and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
		
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt( "listIndex", firstVisiblePosition );
					if (playlist != null) {
						editor.putString( "playerState", playlist.state.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );					
					}
					editor.commit();
				}			
			}
		}
	}

	/**
	 * The playlist is published through the static reference before the SAVE intent is sent, so
	 * the manager finds it when it handles the request.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager.action.SAVE", null, this, Podcast18275_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18275_playlist.json");
        Podcast18275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * True only while the service plays this same playlist; transport buttons, menu checks and
	 * AudioServiceReceiver use it to tell this screen's playback from another.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * Before Android M apps could write system settings without asking, so only M and later need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * With the menu item present the animation starts and the pending flag is cleared; otherwise
	 * the flag waits for onCreateOptionsMenu.
	 */
	private void startRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshActive = false;
		} else {
			// Start once the menu item is available
			refreshActive = true;
		}
	}

	/**
	 * Also clears the pending flag, so a menu created afterwards does not restart the animation.
	 */
	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshActive = false;
	}

    /**
	 * Constants
	 *
	 */

	final static int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them.
	 */
	final static int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	final static int WRITE_SETTINGS_REQUEST_CODE = 50;
}
