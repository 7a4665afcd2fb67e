/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, time and status
 * text, and options and context menus for streaming, downloading, cancelling and deleting the
 * episode's file. onStart takes the shared playlist and track index, binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters them. The fields playlist and trackIndex select the shown item, whose uri is the
 * key for cache calls and broadcast matching. showTrack fills the views, while the service
 * connections and receivers keep buttons, seek bar, status and menu items in step with playback
 * and downloads.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev430593.app476307.AudioService.PlaybackState;

import java.util.Date;

/**
 * All screen state lives in instance fields, so the anonymous service connections, the runnables
 * and the three inner receivers read and write the same playlist, trackIndex, audioService and
 * cacheService of this instance.
 */
public class Podcast18282_Episode extends MivorioActivity {

	/**
	 * When false, onCreateContextMenu offers no download entries and onPrepareOptionsMenu hides
	 * the download, cancel and delete options items.
	 */
	private static boolean downloadEnabled = false;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the key "material".
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Wired to the play button and, while nothing plays, to the whole buttons panel by
     * updateControlButtons; starts playback in the play mode read from preferences in onStart and
     * then logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics(); Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast18282");
		}
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();
	
	/**
	 * Set on the pause button and on the buttons panel while playing; pausePlayback itself does
	 * nothing unless the service holds this playlist on this very track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();

    // Category ID for tracker analytics
    int categoryId = -1;
	
	/**
	 * Controls are looked up lazily with findViewById and cached here; seekBar and statusView are
	 * nulled in onStop, so the helpers that use them fetch them again on the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView statusView;
	private TextView timeCurrentView, timeTotalView;
	/**
	 * Found on first use by hideDownloadProgress or the downloader receiver, and visible only
	 * while a PROGRESS broadcast reports fewer units done than the total.
	 */
	private ProgressBar downloadProgress;
	
	// Menu items
	private MenuItem gotoTrackItem;
	/**
	 * Filled in onCreateOptionsMenu and null before it runs; updateMenuItems and
	 * onPrepareOptionsMenu check each for null before changing its visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// The playlist that holds the media items 
	private Playlist playlist = null;
	
	// The track index in the playlist
	private int trackIndex = -1;

    // Toolbar background color from the swatch
    private int toolbarColor;

    // Show the share button
    private boolean shareEnabled = true;
	
	// The audio service lets us tell the service to start playback and handles playing the items
	private AudioService audioService;
	/**
	 * Starts as STREAM and is replaced in onStart by the preference play mode; startPlayback only
	 * tells STREAM apart from other values when a remote file is not cached.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// The audio cache service that handles file caching and downloads
	private AudioCacheService cacheService;
    
    // Handler for posting delayed requests
    private final Handler handler = new Handler();

    /**
     * Tint for the play and pause icons and the control texts; it keeps this initial value when
     * applyToolbarColor cannot resolve a toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    
    // These allow us to properly handle binding to the service
    private boolean audioBound;
    /**
     * The Requested flags stop onStart from binding a second time while a bind is pending; the
     * Bound flags are set by the connections, and onStop clears a service's pair of flags when
     * that service is bound.
     */
    private boolean audioBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    
    // Our broadcast receivers for handling audio playback and download/caching events
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers one only
     * when the field is null, and onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate so it exists before onStart registers the receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Attach to the playlist of the audio service, or hand ours to it
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder carries a reference to the service; if that reference yields null the
        // callback returns early, audioBound stays false and no playlist is exchanged.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if(audioService == null) {
                return;
            }

            audioBound = true;

            // Init the UI
            updateSeekBar();

            // With a playlist of our own, reconcile it with the service's: an idle service takes
            // ours with player type 2, a service busy with a different playlist is left alone, and
            // an equal playlist is replaced by the service's instance so current index and state
            // are read from a single object.
            if(playlist != null) {
                // Check what's playing in the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as unused, so the service gets ours
                // in the else branch below.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(!playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlist in the service is not similar to ours
                        if(servicePlaylist.state == PlaybackState.Preparing || servicePlaylist.state == PlaybackState.Playing 
                                || servicePlaylist.state == PlaybackState.Paused) {
                            // Nothing - the service is busy with another playlist
                        } else {
                            // The service is inactive and isn't using our playlist - set it and configure it for this track
                            audioService.setPlaylist(playlist);
                            // The value 2 is the player type sent in every START and PLAY intent
                            // of this screen, and it is what the no-playlist branch below and the
                            // STATE_CHANGED receiver require before they act.
                            audioService.playerType = 2;
                        }
                    } else {
                        // The service is using the same playlist; use its copy
                        playlist = servicePlaylist;
                    }
                } else {
                    // The service is not using a playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Make sure the menu items are updated
                supportInvalidateOptionsMenu();

                // When the service is paused on this very item, the current time starts blinking
                // to mark the paused position.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused) {
                    AudioItem current = playlist.getCurrentItem();
                    if(current != null && current.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // We don't have a playlist for this Activity...
                // Check what's playing in the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of our own, the service's is adopted only when it is
                // non-empty, uses player type 2 and names this activity, either by exact class
                // name or by a fragment contained in this class's name; for example a fragment
                // Podcast18282 is contained in the full name of this class.
                if(servicePlaylist != null && servicePlaylist.size() > 0 
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast18282_Episode.this.getClass().getName();
                    
                    if (className.equals(servicePlaylist.activityClassName)
                            || className.contains(servicePlaylist.classNameFragment)) {
                        // Yes, this is the page the service is trying to play
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioService makes every helper here treat playback as inactive until a new
            // connection arrives.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Handles cache-service broadcasts; apart from LOADED, each action is ignored unless its uri
     * extra equals getCurrentFileName, and a missing or empty uri never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED carries a cache file name instead of a uri; only the two files this screen
            // selects and preloads on the cache service trigger a menu refresh.
            if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if(filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast18282_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileName())) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-cached download hides the progress bar, shows DOWNLOADED
                // and stores that status, keeping the playback position with it when the service
                // is on this track so the cache entry and the player agree.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileName())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Store the playback position together with the new status
                        if(fileUri != null && cacheService != null && playlist != null) {
                            int seekPosition = -1;
                            // seekPosition stays -1 unless the service is on this playlist and
                            // track; for example a track at position 61000 gets
                            // updateProgress(uri, 61000, DOWNLOADED), while an idle one only gets
                            // setStatus(uri, DOWNLOADED).
                            if(isCurrentPlaying()) {
                                seekPosition = audioService.getPosition();
                            }
                            if(seekPosition != -1) {
                                cacheService.updateProgress(fileUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0) {
                    if(fileUri.equals(getCurrentFileName())) {
                        // The deleted message is shown at once together with a toast, and after
                        // 4500 ms it is replaced by PLAYING or PAUSED if the service reports so,
                        // otherwise by the file's cache status.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if(handler != null) {
                            // The delayed runnable reads audioService and cacheService when it
                            // runs, so if onStop has nulled both in the meantime it only refreshes
                            // the menu items, which then all become hidden.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else {
                                            if (audioService.isPaused()) {
                                                setStatusText(CacheItem.CacheStatus.PAUSED);
                                            } else {
                                                if (cacheService != null) {
                                                    setStatusText(cacheService.getStatus(getCurrentFileName()));
                                                }
                                            }
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFileName()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast18282_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0) {
                    if(fileUri.equals(getCurrentFileName())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0) {
                    if(fileUri.equals(getCurrentFileName())) {
                        // A non-empty error message is shown through the error_message format;
                        // without one the generic ERROR status label is shown.
                        String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra rather than FROM_URI and carries
                // the status as an enum constant name, converted back with valueOf.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileName())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                        if(statusName != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, points the cache service at the two cache files, then for the shown track shows
     * its stored status and, unless the audio service is on this same playlist and track, moves
     * the seek bar to the stored progress so a live position is not overwritten.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the audio connection, cacheBound is set even when the reference yields null;
            // every later use checks cacheService itself.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            if (cacheService != null) {
                // The same two calls are repeated in onStart when the service is already bound, so
                // each start of this screen selects these files again.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast18282_cache.dat");
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        updateStatus(playlistItem.uri);
                        if (audioService == null ||
                                !(playlist.isSamePlaylist(audioService.getPlaylist()) && 
                                        audioService.currentTrackIndex == trackIndex)) {
                            restoreProgress(playlistItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Refreshes the seek bar and current time from the service position only when the service is
     * on this playlist and track, and reposts itself every 1000 ms while the service is playing;
     * the chain ends once playback stops or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex);
                    if (isCurrentTrack) {
                        int seekPos = audioService.getPosition();
                        // A position of 0 or less, as before the player has moved, shows 0:00
                        // instead of a formatted time.
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                }
                if (audioService.isPlaying()) {
                    // Repeat the update request to refresh the current play time in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    private boolean blinkVisible;
    /**
     * Each run flips the current-time view between visible and invisible; startBlink and stopBlink
     * drive the Blinker, and stopBlink forces the view back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }   
    });

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
        finish();
        super.onBackPressed();
	}
	
	/**
	 * Only builds views and wiring; the track itself is shown in onStart, which uses the
	 * trackIndex restored here or the TRACK_INDEX intent extra once a playlist is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Podcast18282_activity_title);
  
        // Inflate the playback control buttons panel
		// Get the ViewStub (to inflate the controls we want)
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the episode_controls layout; with NO_ID as inflated id the
		// inflated root keeps the id from its own layout.
		if (stub != null) {
		    // Set the xml layout with the one we want to defer load
			stub.setLayoutResource(R.layout.episode_controls);

            // Specify an id for the inflated view
            stub.setInflatedId(View.NO_ID);
	
            // Inflate the ViewStub
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
		}
		
		// Long-pressing the play button, the pause button or the buttons panel opens the context
		// menu built in onCreateContextMenu.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

        // Get category ID for tracker
        if(categoryId == -1) {
            // Looked up once per instance and used by showTrack to name the category in the Show
            // Track analytics event.
            categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast18282");
        }

		if(savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; Bundle.getInt returns 0 when the
            // key is absent.
            trackIndex = savedInstanceState.getInt("Track");

            if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1) {
			// Check the intent to see if we received a track number for the track that we should be showing
			Intent intent = getIntent();
			if(intent != null) {
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				// The playlist may have changed
				playlist = Podcast18282_PlaylistManager.getCurrentPlaylist();
	
				showTrack(newIndex);
			}
		}
		
		// The same banner load is repeated in onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Make the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Color the controls from the toolbar theme
        applyToolbarColor(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent for the running activity takes the manager's current playlist, keeping the old
	 * one if the manager returns null, and shows TRACK_INDEX when present; without that extra the
	 * previous track stays as it was.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast18282_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}
	
	/**
	 * Rebuilt on each long press from the current state; with no cache service only the header is
	 * set. Items use numeric ids 11 to 19 that onContextItemSelected switches on, added through
	 * addMenuItem so an id is never present twice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menu == null)
			return;
	
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(cacheService == null)
			return;
		
		if(playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			// Remote files not yet in the cache get download, cancel and stream choices plus pause
			// and stop; local, asset or cached items fall to the else branch with plain play,
			// pause and stop.
			if(playlistItem != null && playlistItem.isRemote() && !cacheService.isAvailable(getCurrentFileName())) {
				if(downloadEnabled && isDownloadable(getCurrentFileName())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only if the file isn't already streaming or available locally
				String uri = getCurrentFileName();
				CacheItem.CacheStatus status = getCacheStatus(uri);
				// Stream is offered only in a status where nothing is fetching or playing the
				// file, e.g. NONE or CANCELLED, but not STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED.
				boolean streamable = status != CacheItem.CacheStatus.STREAMING
													 && status != CacheItem.CacheStatus.DOWNLOADING
													 && status != CacheItem.CacheStatus.DOWNLOADED
													 && status != CacheItem.CacheStatus.PLAYING
													 && status != CacheItem.CacheStatus.PAUSED;
				if(streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if(isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Without an audio service isCurrentPlaying is false, so the condition
				// short-circuits before audioService is dereferenced and Play is always added.
				if(audioService == null) {
					if(!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					// Add the Play menu item if playback is not in progress
					if(!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if(isCurrentPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears once the seek bar is past 0 and Delete whenever the cache holds the
			// file, in both branches above.
			if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if(cacheService.isAvailable(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu resource
		MenuInflater inflater = getMenuInflater();
		// References to the items are kept so updateMenuItems can toggle them later;
		// onPrepareOptionsMenu sets their actual visibility before each display.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is forced into the toolbar with a share icon; otherwise
        // it is removed from the menu.
        if(shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int id = item.getItemId();
		switch (id) {
			case R.id.share:
				// The text defaults to the activity title; with a playlist it becomes the item
				// title, then whichever of artist, album and date exist in parentheses, then the
				// uri. For example title Ep, artist Ann, no album and a parseable date give "Ep
				// (Ann, short date) uri".
				String shareSubject = "";
				String shareText = getTitle().toString();
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						shareSubject = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
						boolean artistPresent = artist != null && artist.length() > 0;
						boolean albumPresent = album != null && album.length() > 0;
						boolean datePresent = date != null && date.length() > 0;
						// Separators depend on what came before: the album gets ", " only after an
						// artist, and the date only after an artist or an album.
						if (artistPresent || albumPresent || datePresent) {
							shareSubject += " (";
							if (artistPresent) {
								shareSubject += artist;
								if (albumPresent) {
									shareSubject += ", " + album;
								}
								if (datePresent) {
									// Dates are parsed with DateParser and shown as an abbreviated
									// calendar date; a date that fails to parse is left out.
									Date dt = DateParser.parse(date);
									if (dt != null) {
										shareSubject += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (albumPresent) {
								shareSubject += album;
								if (datePresent) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										shareSubject += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (datePresent) {
								Date dt = DateParser.parse(date);
								if (dt != null) {
									shareSubject += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareSubject += ")";
						}
						shareSubject += " " + trackItem.uri;
					}
					shareText = shareSubject;
				}

				// The text is sent to a plain-text ACTION_SEND through the listening_to format
				// string, started directly without a chooser.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				break;

            case R.id.goto_current_track:
				// Jumps the view to the playlist's current item; a current index of -1 means the
				// playlist has none, which shows a toast instead.
				if(playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if(currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                break;
	
			case R.id.download:
				// Downloads through the bound cache service, or, before the binding completes,
				// starts the service with a DOWNLOAD action carrying the uri and AUTOPLAY false so
				// the service can act on its own.
				if(cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case R.id.cancel_download:
				if(cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				break;
	
			case R.id.delete:
				if(cacheService != null) {
					cacheService.deleteDownload(getCurrentFileName());
				} else {
					// Send a request to the service to delete the file
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				break;

			case R.id.rewind:
				// Needs the service on this playlist; it seeks to 0 and clears the stored progress
				// of the playlist's current item, and resets the on-screen bar only when that item
				// is the one shown here.
				if(isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							cacheService.setProgress(playlistItem.uri, 0);
						}
					}
		
					if(getSeekBar() != null) {
						if(isCurrentPlaying()) {
							// Show the play time at 0:00 so the user sees immediate feedback
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
	
			case R.id.stop:
				// Stop is delivered as a STOP intent through startService rather than a direct
				// call, and only while the service holds this playlist.
				if(isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
	
			case R.id.preferences:
				// Launch the app settings screen
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Ids match those added in onCreateContextMenu. Cases that return skip the Play analytics
	 * event at the end; only Stream, Play and a started Download and play break out to it, while
	 * Download and play without a playlist or item returns without starting anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: // Download and play
				if(playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if(playlistItem != null) {
						// A fresh request code from RequestCodes.next gives each autoplay
						// PendingIntent its own identity, since PendingIntent uses the request
						// code to tell otherwise equal intents apart.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast18282.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
						if(cacheService != null) {
							cacheService.startDownload(getCurrentFileName(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case 12: // Download
				if(cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // Cancel download
				if(cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case 14: // Stream
				startPlayback(PlayerType.STREAM);
				break;
			case 15: // Play
				startPlayback(playerType);
				break;
			case 16: // Pause
				if(isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			case 17: // Stop
				if(isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case 18: // Rewind
				if(isPlaylistActive()) {
					// Same steps as the rewind options item: seek to 0, clear stored progress of
					// the current item, and reset the bar only when that item is shown.
					audioService.seekTo(0);
					if(cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							cacheService.setProgress(playlistItem.uri, 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentPlaying()) {
						// Show the play time at 0:00 so the user sees immediate feedback
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19: // Delete download
				if(cacheService != null) {
					cacheService.deleteDownload(getCurrentFileName());
				} else {
					// Send a request to the service to delete the file
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics(); Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast18282");
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Only the track index is saved; the playlist is fetched again from
	 * Podcast18282_PlaylistManager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Order matters: the playlist and track are shown first, then playerType is read, then
	 * services are bound and receivers registered, and updateSeekBar runs last so the controls
	 * reflect whatever is known so far; service data arrives later through the connections.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// A playlist already held, for example from the service connection or a new intent, is
		// kept; the manager is asked only when none is held.
		if(playlist == null) {
			playlist = Podcast18282_PlaylistManager.getCurrentPlaylist();
		}
    	
    	if(playlist != null) {
    		int newIndex;

    		// An index already set, by restored state or an earlier showTrack, wins over the
    		// intent extra; -1 means no track has been chosen.
    		if(trackIndex != -1) {
				newIndex = trackIndex;
			    showTrack(newIndex);		
			} else {
				// Check the intent to see if we received a track number for the track that we should be showing
				Intent intent = getIntent();
				if(intent != null) {
				    newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				    if(newIndex != -1) {
				        showTrack(newIndex);
					}
				}
			}
    	}

		playerType = PodcastPreferences.getPlayMode(this);

		// Connect to the audio playback service
		if(!audioBound && !audioBindRequested) {
			// Binding uses a START action with player type 2; BIND_AUTO_CREATE creates the service
			// if needed, and audioBindRequested blocks a second bind until onStop clears it after
			// a successful bind.
			audioBindRequested = true;
			Intent bind = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			bind.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(bind, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the audio cache service
        if(!cacheBound && !cacheBindRequested) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises the bound service's priority. When already bound,
            // only the cache files are selected again.
            cacheBindRequested = true;
            Intent bind = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(bind);
            bindService(bind, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast18282_cache.dat");
        }

		// Register a broadcast receiver to process broadcasts from the audio playback service
		if(audioReceiver == null) {
            // Three receivers listen on the local broadcast manager for playback, downloader and
            // cache events; the null checks make repeated onStart calls register each one only
            // once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register a broadcast receiver to process broadcasts from the file downloader service
        if(downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Register a broadcast receiver to process broadcasts from the audio cache service
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

		updateSeekBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Saves the cache through cacheService while it is still set, then unbinds both services,
	 * unregisters all receivers and drops cached view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

        AudioCacheService.requestCacheSave(Podcast18282_Episode.this, cacheService);

		if(audioBound) {
			unbindService(audioConnection);
			audioBound = false;
            audioBindRequested = false;
			audioService = null;
		}

		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
            cacheBindRequested = false;
			cacheService = null;
		}
		
		// Like unbinding, unregister activity broadcast receiver
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Free the controls now that the receivers aren't active
        statusView = null;
        // Dropping these makes getSeekBar and setStatusText look the views up again, and the
        // progressUpdater chain ends on its next run because it checks seekBar for null.
        seekBar = null;
	}

	/**
	 * Makes the service use this playlist and activates it, then chooses how to play the item at
	 * trackIndex: local files and assets play directly; remote non-live items play from the cache
	 * if available, stream in STREAM mode, and otherwise download. Each PLAY intent carries the
	 * track index, player type 2 and the seek bar position as start point, which is also stored as
	 * the item's progress.
	 */
	private void startPlayback(PlayerType surrogatePlayerType) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {		
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
	
			Intent intent = null;

			AudioItem playlistItem = playlist.getItem(trackIndex);
			if(playlistItem != null) {
				if(playlistItem.isLocal() || playlistItem.isAsset()) {
					// The file is on the device; play it directly
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
					if(cacheService != null) {
						cacheService.setProgress(playlistItem.uri, seekPosition);
					}
		
					// The status is set before the service starts, so PLAYING appears without
					// waiting for a broadcast.
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);
				} else if(!playlistItem.type.isLiveStream()) {
					// Remote file: play a cached copy if available, otherwise stream or download it
					if(playlistItem.isRemote()) {
						if(cacheService != null) {
							String fileName = playlistItem.uri;
							if(cacheService.isAvailable(fileName)) {
				                intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(playlistItem.uri, seekPosition);
								// Label for a cached file: STREAMING when the service's current
								// item is this file and it reports streaming, otherwise PLAYING.
								boolean paused = audioService != null
															   ? isCurrentFile(audioService.getCurrentItem().uri)
															   && audioService.isStreaming()
															   : false;
				                setStatusText(paused ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			                    startAudioService(intent);
			                } else if(surrogatePlayerType == PlayerType.STREAM) {
								// No cached copy, so stream
							   	intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(playlistItem.uri, seekPosition);
								// For a stream, PLAYING is shown only when the service's current
								// item is this file and it plays from the cache; otherwise
								// STREAMING.
								boolean playing = audioService != null
															? isCurrentFile(audioService.getCurrentItem().uri)
							                && audioService.isPlayingFromCache()
							                : false;
                                setStatusText(playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(intent); 
			                } else {
								// Download the file before playing it
			                	if(isDownloadable(fileName)) {
					        		if(fileName != null && fileName.length() > 0) {
					        			// If the Download Dir is not available, we can't save the downloaded file
							        	if(StorageUtils.isExternalStorageAvailable()) {
							        		// The seek position is stored before downloading so
							        		// the stored progress matches the bar; download gets
							        		// true as second argument here and false from the
							        		// plain download menu items, and a false return or
							        		// missing external storage is reported by toast.
							        		cacheService.setProgress(playlistItem.uri, getSeekPosition());
							        		if(!cacheService.download(fileName, true)) {
							        			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							        		}
							        	} else {
							        		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							        	} 
					        		}
					        	}
							}
						} else {
							// Remote playback of any kind needs the bound cache service; before it
							// connects the user gets a toast and nothing starts.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			} 		
		} 
	}

    /**
     * Marks the file PAUSED in the cache and sends PAUSE only when the service is on this playlist
     * and this track, so pausing from a screen showing another episode does nothing.
     */
    private void pausePlayback() {
    	if(audioService != null && playlist != null
						     && playlist.isSamePlaylist(audioService.getPlaylist())
						     && audioService.currentTrackIndex == trackIndex) {
			if(cacheService != null) {
				cacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    	}
    }

    /**
     * Starts the service with the given intent so it runs on its own, and binds with the same
     * intent if not yet bound; when already bound the controls are refreshed at once because no
     * connection callback will follow.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if(!audioBound) {
            // Bind to the audio playback service
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Since we're already bound to the service, just update the seek bar and buttons
            updateSeekBar();
        }
    }

    /**
     * Adds an item only when its id is not yet in the menu, so asking twice for id 15 leaves one
     * Play entry; items go in with no group and no order.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringRes) {
        MenuItem item = menu.findItem(id);
        if(item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringRes);
        }
    }

    /**
     * Shows goto current track only when the service holds this playlist, a track is shown, and
     * the playlist's current index differs from the shown track; the menu is invalidated only on
     * an actual visibility change.
     */
    private void updateGotoItem() {
        if(gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if(visible != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }

    }

	/**
	 * Recomputes download, cancel and delete visibility from the cache status: download for remote
	 * uncached files whose status allows it, cancel only while DOWNLOADING, delete once the cache
	 * holds a remote file. Without a cache service or playlist all three are hidden, and the menu
	 * is invalidated only when something changed.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if(cacheService != null && playlist != null) {
			String fileUri = getCurrentFileName();
			
			AudioItem playlistItem = playlist.getItem(trackIndex);
			
			boolean downloadable = playlistItem != null && playlistItem.isRemote() && !cacheService.isAvailable(fileUri);
			
			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisibility = downloadable && isDownloadable(fileUri);
				if (visible != newVisibility) {
					downloadItem.setVisible(newVisibility);
					changed = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisibility = downloadable && isDownloading(fileUri);
				if (visible != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					changed = true;
				}
			}
			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisibility = playlistItem != null && playlistItem.isRemote() && cacheService.isAvailable(getCurrentFileName());
				if(visible != newVisibility) {
					deleteItem.setVisible(newVisibility);
					changed = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if(changed) {
			supportInvalidateOptionsMenu();
		}
	}

    /**
     * Runs before the menu shows after each invalidation and sets visibility unconditionally,
     * overriding updateMenuItems; here cancel also shows for QUEUED, goto current track needs an
     * equal service playlist whose current index is another track, and all download items stay
     * hidden while downloadEnabled is false.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean newVisibility = active && currentTrack != -1 && currentTrack != trackIndex;
                gotoTrackItem.setVisible(newVisibility);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if(downloadEnabled && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileName();

            AudioItem playlistItem = playlist.getItem(trackIndex);

            boolean downloadable = playlistItem != null && playlistItem.isRemote() && !cacheService.isAvailable(fileUri);

            if (downloadItem != null) {
                boolean newVisibility = downloadable && isDownloadable(fileUri);
                downloadItem.setVisible(newVisibility);
            }
            if (cancelDownloadItem != null) {
                boolean newVisibility = downloadable && isQueuedOrDownloading(fileUri);
                cancelDownloadItem.setVisible(newVisibility);
            }
            if (deleteItem != null) {
                boolean newVisibility = playlistItem != null && playlistItem.isRemote() && cacheService.isAvailable(getCurrentFileName());
                deleteItem.setVisible(newVisibility);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Looks the bar up on first use; GONE also removes it from the layout.
	 */
	private void hideDownloadProgress() {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

    /**
     * Reports the downloader's progress, cancel and error events for the shown file only;
     * broadcasts for other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows x of y and the bar uses int units
                        // from TimeFormatter.toProgressUnits; with a total of 0 only the
                        // downloaded amount is shown and the bar is left untouched.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressK = TimeFormatter.toProgressUnits(progressBytes);
                            int totalK = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalK);
                                downloadProgress.setProgress(progressK);
                                // For example 300 of 512 units keeps the bar visible, while 512 of
                                // 512 hides it.
                                downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFileName())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFileName())) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Keeps the controls in step with the audio service; only STATE_CHANGED needs the broadcast
     * item to match, the other actions match by file uri, track index or nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int surrogatePlayerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem broadcastPlaylistItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // A state change counts for this screen only with player type 2 and when the
                // playlist's current item is the shown track and is the same item the broadcast
                // carries; otherwise the controls fall back to idle with stored progress.
                if (surrogatePlayerType == 2 && playlist != null && broadcastPlaylistItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && broadcastPlaylistItem.isSameAs(playlist.getCurrentItem())) {
                    // The playlist item that changed is showing in our view on the screen
                    updateControlButtons(PlaybackState.valueOf(stateName) == PlaybackState.Playing);
                    // Playing resolves the status through the cache, so a DOWNLOADED file keeps
                    // that status and only NONE becomes PLAYING; Paused always shows PAUSED and
                    // starts the blink; Stopped resets the bar. Preparing only shows buffering for
                    // remote uncached files and, like any other state, returns without setting a
                    // status.
                    CacheItem.CacheStatus status;
                    if(PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
                    } else if(PlaybackState.valueOf(stateName) == PlaybackState.Paused) {
                        startBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else {
                        if (PlaybackState.valueOf(stateName) == PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlink();
                            status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
                        } else {
                            if (PlaybackState.valueOf(stateName) == PlaybackState.Preparing) {
                                stopBlink();

                                // Show that a remote file is buffering
                                if (playlist != null) {
                                    AudioItem playlistItem = playlist.getItem(trackIndex);
                                    if (playlistItem != null) {
                                        boolean downloadable = playlistItem.isRemote() && !(cacheService != null && cacheService.isAvailable(playlistItem.uri));
                                        if (downloadable) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                    setStatusText(status);
                    // After a switch to Playing the goto item is re-evaluated, since the service
                    // may now be on this track.
                    if(PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Another item changed state; reset our controls
                    resetSeekBar();
                    // Stored progress replaces the reset position, so a track that is not playing
                    // still shows where it was left.
                    restoreProgress(getCurrentFileName());
                    updateControlButtons(false);
                    stopBlink();
                }
            } else if("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Position updates are matched by file uri rather than track index, and each one
                // is also saved as the file's progress.
                boolean currentTrack = isCurrentFile(fromUri);
                if(currentTrack) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(newPosition));
                    }
                    if(cacheService != null) {
                        cacheService.setProgress(fromUri, newPosition);
                    }
                }
            } else if("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            } else if("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this playlist, the screen follows it
                // to that track.
                int newTrack = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                if(newTrack != trackIndex && isPlaylistActive()) {
                    showTrack(newTrack);
                }
            } else if("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // An error status is shown only while the audio service is bound.
                if(audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

	/**
	 * NONE stands in when no cache service is bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fileUri) {		
        return cacheService != null ? cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
	}

    /**
     * Prefers the cache's status and uses the fallback only for NONE; for example (uri, PLAYING)
     * yields DOWNLOADING for a file still downloading but PLAYING for a file the cache doesn't
     * know.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus defaultStatus) {
        // Get the service status for the file uri
        CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
        if(status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

	/**
	 * An index with no item leaves the screen as it was. Otherwise it sets trackIndex and fills
	 * title, x of y, relative date, description and artist rows, refreshes status, total time and
	 * seek bar with stored progress, updates the menu items, and finally applies live service
	 * state.
	 */
	private void showTrack(int newIndex) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(newIndex);
			if(item != null) {
				trackIndex = newIndex;

				String title = item.title;

                String date = "";
                if(item.date != null && item.date.length() > 0) {
                    // Format the relative date
                    Date dt = DateParser.parse(item.date);
                    Date now = new Date();
                    if (dt != null) {
                        // The date is shown relative to now with minute granularity and
                        // abbreviated units; a date that fails to parse is shown as its raw
                        // string.
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                // Set the title
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

				// Set the track x of y message
				TextView trackNumberTextView = (TextView) findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// The counter is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12
					// to the x_of_y format.
					String trackXOfYLabel = getString(R.string.x_of_y, (trackIndex+1), playlist.size());
					if(trackNumberTextView != null) {
						trackNumberTextView.setText(trackXOfYLabel);
						trackNumberTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(trackNumberTextView != null) {
						trackNumberTextView.setVisibility(View.GONE);
					}
				}
	
				// Set the date message
	    		TextView dateTextView = (TextView)findViewById(R.id.date_text);
        		if(date != null && date.length() > 0) {
					if(dateTextView != null) {
						dateTextView.setText(date);
	            		dateTextView.setVisibility(View.VISIBLE);
					}
        		} else {
					if(dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
        		}
				
		    	// Set the description label
        		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        		if(descriptionTextView != null) {
	        		String strText = item.description;
        			// A null description falls back to no_description; an empty one is shown as
        			// empty.
        			if(strText == null)
        				strText = getString(R.string.no_description);
		    	    descriptionTextView.setText(strText);
        		}
	
                // Set the artist name
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
	    		if(artist != null && artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
	        		if(artistText != null) {
		    	    	artistText.setText(artist);
		       	 		artistText.setVisibility(View.VISIBLE);
	        		}
	        	} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
	
				updateStatus(item.uri);
				CacheItem.CacheStatus status = getCacheStatus(item.uri);
				// The download bar stays only while the cache reports DOWNLOADING for this item.
				if(status != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
	
				// With no positive duration the total time and seek bar max keep their earlier
				// values until updateSeekBar takes a duration from the service.
				if(item.duration > 0) {
					String duration = TimeFormatter.formatDuration(item.duration);
					setTotalTimeText(duration);
					if(getSeekBar() != null) {
						// item.duration is in seconds while the seek bar works in milliseconds.
						// For example, 95 seconds gives a max of 95000, matching the millisecond
						// positions used by formatTime.
						seekBar.setMax(item.duration * 1000);
					}               				
				}
				// Reset then restore: a track with no stored progress shows 0:00, one with
				// progress shows that position.
				resetSeekBar();
				restoreProgress(item.uri);

                updateGotoItem();
                updateMenuItems();
				// Runs last so live service state overrides the stored progress and status set
				// above when the service is on this track.
				updateFromService();

				getActivityTitleForAnalytics(); Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", title);
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	private void setTotalTimeText(String text) {
		if(timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setText(text);
	}
	
	/**
	 * Mirrors the STATE_CHANGED handling for the service's present state, but only when the
	 * service holds this playlist on this track; otherwise the buttons show play and blinking
	 * stops. Preparing and unknown states return without changing the status text.
	 */
	private void updateFromService() {
		if(audioService != null) {
			if(!isCurrentPlaying()) {
				// The service is on another track; show this one as not playing
				updateControlButtons(false);
				stopBlink();
				return;
			}
			updateControlButtons(audioService.isPlaying());

            CacheItem.CacheStatus status;
			PlaybackState state = audioService.getState();
			if(state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
			} else if(state == PlaybackState.Paused) {
                startBlink();
				status = CacheItem.CacheStatus.PAUSED;
			} else if(state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
                status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
			} else if(state == PlaybackState.Preparing) {
				stopBlink();

				// Show that a remote file is buffering
				if(playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if(playlistItem != null) {
						boolean downloadable = playlistItem.isRemote() && !(cacheService != null && cacheService.isAvailable(playlistItem.uri));
						if(downloadable) {
							setStatusMessage(getString(R.string.buffering));
						}
						return;
					}
				}
				return;
			} else {
				return;
			}
            setStatusText(status);
		}
	}

    /**
     * The shown item's uri, used as the key for cache calls and broadcast matching; an empty
     * string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				return item.uri;
			}
		}
		return "";
	}

    /**
     * Null or empty uris never match, so a broadcast cannot match a screen that shows no item.
     */
    private boolean isCurrentFile(String fromUri) {
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName());
	}

	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * STOPPED and READY clear the text rather than show a label, so an idle file shows no status;
	 * every other status shows its label.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if(statusView != null) {
			if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Free text such as errors, progress or buffering, replacing any status label until the next
	 * update.
	 */
	private void setStatusMessage(String text) {
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if(statusView != null) {
			statusView.setText(text);
		}
	}

    /**
     * Exactly one of play and pause is visible, and a tap anywhere on the buttons panel does what
     * the visible button does.
     */
    private void updateControlButtons(boolean playing) {
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * -1 means use the toolbar theme's text color; if the theme attribute resolves to 0, iconColor
     * keeps its previous value. The chosen color tints both icons with SRC_IN and colors the five
     * control texts.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            // Fall back to the color of the toolbar theme
            int toolbarThemeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarThemeResourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResourceId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(iconColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(iconColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * Does nothing before the cache service connects; the connection callback then shows the
     * status itself.
     */
    private void updateStatus(String fileUri) {
		if(cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
			setStatusText(status);
		}
	}
	
	/**
	 * The seek bar progress is the start position sent with every PLAY request and stored as
	 * progress; 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

    /**
     * Only a positive stored progress moves the bar; 0 leaves the bar and time text where they
     * are.
     */
    private void restoreProgress(String fileUri) {
		if(cacheService != null) {
			int progress = cacheService.getProgress(fileUri);
			if(progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

    /**
     * Looks the bar up again each time, since onStop may have nulled it. When the service is
     * prepared on this track the bar takes the service's duration and position and starts
     * progressUpdater if playing; otherwise it shows stored progress. A new change listener is set
     * on every call, and the buttons end up matching whether this track is playing.
     */
    private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);	
		if(seekBar != null && audioService != null) {
			boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					   									&& audioService.currentTrackIndex == trackIndex);
			if(audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getPosition();
				if(seekPos > 0) {
					seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
	
				int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
		
				if(audioService.isPlaying()) {
					// Set a delayed runnable to update the progress 
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
                AudioItem playlistItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if(cacheService != null && playlistItem != null) {
					int progress = cacheService.getProgress(playlistItem.uri);
					if(progress > 0) {
						seekBar.setProgress(progress);       				
                    	setCurrentTimeText(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}			
				} else {
					// Without a cache service or item the bar resets while the time text is left
					// as it was.
					seekBar.setProgress(0);
				}
			}
			
			// Now that the thumb is initialized, we can add the change listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    	// Only user drags act: they seek the service when it is on this track and
			    	// always store the position, so dragging on an idle episode sets where the
			    	// next PLAY starts through getSeekPosition.
			    	if(fromUser && audioService != null) {
                        boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			    												 && audioService.currentTrackIndex == trackIndex);
			    		// User changed the position by moving the seek bar handle
						if(isCurrentTrack) {
			    			audioService.seekTo(progress);
	                    }
                    	setCurrentTimeText(TimeFormatter.formatTime(progress));
				    	if(cacheService != null) {
				    		cacheService.setProgress(getCurrentFileName(), progress);
				    	}
    	            }
                }
	
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing
                }
	
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing
                }
            });
            
			boolean playing = false;
			if(audioService.isPlaying() && isCurrentTrack) {
				playing = true;
			}
			if(playing) {
				updateControlButtons(true);
			} else {
				updateControlButtons(false);
			}
		}
	}

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, e.g.
     * NONE, CANCELLED, ERROR or STREAMING; false without a cache service.
     */
    private boolean isDownloadable(String fileUri) {
		if(cacheService == null)
			return false;
		
		CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
		
        return status != CacheItem.CacheStatus.QUEUED
        		&& status != CacheItem.CacheStatus.DOWNLOADING
        		&& status != CacheItem.CacheStatus.DOWNLOADED
        		&& status != CacheItem.CacheStatus.PLAYING;
	}
	
	private boolean isDownloading(String fileUri) {
		if(cacheService == null)
			return false;
		
		CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
		
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Used for the cancel choice in the context menu and onPrepareOptionsMenu; QUEUED counts so a
	 * download still waiting can be cancelled.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if(cacheService == null)
			return false;
		
		CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
		
		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

    /**
     * Resets only the position and time text; max and total time are left for showTrack or
     * updateSeekBar.
     */
    private void resetSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

    /**
     * True when the service's playlist equals ours and its track index is the shown one, whether
     * or not audio is actually playing; callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentPlaying() {
    	return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
    			&& audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares with the playlist's own current index and needs no service, unlike
     * isCurrentPlaying.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // Make the current play time blink
    private void startBlink() {
		if(blinker != null) {
            blinker.start();
        }
	}

    // Stop blinking and leave the current play time visible
    private void stopBlink() {
		// Nothing happens until setCurrentTimeText has looked up timeCurrentView; the view is
		// forced visible since the blink may stop in its hidden phase.
		if(blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Only the playlist is compared, not the track, so rewind and stop work from any episode of
     * the active playlist.
     */
    private boolean isPlaylistActive() {
		return audioService != null 
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18282_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Use the Toolbar for Podcast episodes
        return true;
    }

    /**
     * -1 means no swatch color: the controls bar and header backgrounds are left as they are,
     * while titleColor still goes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Set the 2 backgrounds -- Controls bar and header
            LinearLayout musicControlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControlsBackground != null) {
                musicControlsBackground.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeaderBackground = (LinearLayout) findViewById(R.id.episode_header);
            if(episodeHeaderBackground != null) {
                episodeHeaderBackground.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Supplies audio_episode_main as this screen's layout; onCreate expects it to contain the
     * music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
