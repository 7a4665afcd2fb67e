/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * In onStart the activity binds to an audio playback service and an audio cache service, and
 * registers three local broadcast receivers; onStop releases all of them. The service connection
 * callbacks either adopt the playlist or install one, and they refresh the screen. Broadcasts from
 * the player, the cache and the downloader are first matched against the shown track, and then
 * feed a few shared UI helpers: setCacheStatus, setControlsVisible, setupSeekBar and
 * updateCacheMenuItems. The shared key is trackIndex: the activity compares it with the service's
 * currentTrackIndex within the same playlist to tell whether this episode is the one loaded for
 * playback.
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
import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Views are looked up lazily and cached in fields. onStop drops statusTextView and seekBar, so
 * both are looked up again after the activity restarts.
 */
public class Podcast21822_Episode extends MivorioActivity {
	
    /**
     * Shared by all instances. isParentReachable asks it whether the "material" parent can be
     * reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it once through AppUtils, and showTrack uses it to
     * build the analytics category name.
     */
    int themeIndex = -1;
    /**
     * Static, so it is shared across instances. It gates the download, cancel and delete entries
     * in onPrepareOptionsMenu, and the download entries in the context menu.
     */
    private static boolean downloadEnabled;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, with -1 meaning none. showTrack sets it only after
	 * the item lookup succeeds, and onCreate restores it from the saved "Track" value.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	private MenuItem goToCurrentItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	/**
	 * True only between a successful connection, whose referent resolved to a non-null service,
	 * and onStop or a disconnect. onStart and startAudioService both check it before binding.
	 */
	private boolean serviceBound;
	private ServiceConnection audioServiceConnection;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Default used before onStart reloads it from PodcastPreferences. The play button and the PLAY
	 * context entry pass it to startPlayback.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set when onStart starts and binds the cache service. onStop clears it after unbinding, so
	 * the next onStart requests the service again.
	 */
	private boolean cacheStartRequested;
	/**
	 * Set whenever a bind to the audio service is requested, so onStart does not issue a second
	 * bind while one is outstanding.
	 */
	private boolean serviceBinding;
    private LocalBroadcastManager localBroadcastManager;
    private int swatchColor;
	
    /**
     * Created with the activity, so its posted runnables run on the UI thread. The DELETED handler
     * uses it to restore the status text later.
     */
    final private Handler handler = new Handler();

    /**
     * Starting icon and text tint. applyToolbarColor replaces it with either the theme's toolbar
     * text color or an explicit override.
     */
    private int iconColor = 0xdfffffff;
  
    /**
     * Flipped on every blinker tick: true makes the next tick show the current-time text, false
     * makes it hide it.
     */
    private boolean statusBlinkVisible;
	private Blinker statusBlinker;
	
	/**
	 * A single instance of each listener is kept because setControlsVisible swaps them on the
	 * buttons container according to the playback state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Adds nothing if an item with the same id is already present, so callers can add entries
	 * without duplicating them.
	 */
	static private void addMenuItem(ContextMenu menu, int menuItemId, int stringResId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, stringResId);
		}
	}

	/**
	 * Returns false while the cache service is unbound. Otherwise it returns true for every status
	 * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For example, NONE, CANCELLED, ERROR and
	 * PAUSED all allow a new download.
	 */
	private boolean canStartDownload(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(uri);
		return cacheStatus != CacheStatus.QUEUED && 
			   cacheStatus != CacheStatus.DOWNLOADING && 
			   cacheStatus != CacheStatus.DOWNLOADED &&
			   cacheStatus != CacheStatus.PLAYING;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21822_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * NONE while the cache service is unbound, so callers treat "no service" the same as "nothing
	 * cached".
	 */
	private CacheStatus getCacheStatus(final String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheStatus.NONE;
		}
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentUri
	 * never matches it, because it requires a non-empty argument.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * The cache's status wins unless it is NONE. For example, a Playing state with a cached status
	 * of DOWNLOADED shows DOWNLOADED, while the same state with NONE shows the given default,
	 * PLAYING.
	 */
	private CacheStatus getEffectiveStatus(final String uri, CacheStatus defaultStatus) {
		CacheStatus cacheStatus;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(uri);
		} else {
			cacheStatus = CacheStatus.NONE;
		}
		if (cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		}
		return defaultStatus;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns 0 when the layout has no seek bar. Otherwise it returns the bar's progress, which is
	 * in the same units that startPlayback sends as SEEK_TO and stores as cache progress.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Finds the seek bar once and caches it. Callers that get a non-null result then use the
	 * seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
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
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * An overrideColor of -1 means "take the text color of the theme's toolbar_theme". If that
	 * attribute resolves to 0, iconColor keeps its current value. The color tints the play and
	 * pause images with SRC_IN and colors the five status and info text views.
	 */
	private void applyToolbarColor(int overrideColor) {
		if (overrideColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
				iconColor = ThemeUtils.getTextColor(context);
			}
		} else {
			iconColor = overrideColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Requires a non-empty argument that equals the shown track's URI. Both a null and an empty
	 * URI return false.
	 */
	private boolean isCurrentUri(String file) {
		return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * True whenever the service holds the same playlist, whatever its track or playback state.
	 * isPlayingCurrentTrack adds the track check.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Also requires the service's currentTrackIndex to equal trackIndex. It does not look at
	 * whether audio is actually playing.
	 */
	private boolean isPlayingCurrentTrack() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Used for the cancel entries. Both QUEUED and DOWNLOADING count, and it returns false while
	 * the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(uri);
		return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares against the playlist's own current index, not the service's, so it works without a
	 * bound service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Turns a broadcast playback state into controls, blinking and status text. Playing and
	 * Stopped prefer any non-NONE cache status over their defaults. Paused shows PAUSED. Preparing
	 * only shows "buffering" for a remote item not yet in the cache, and returns before
	 * setCacheStatus, as do any other states.
	 */
	private void onPlaybackStateChanged(final PlaybackState state) {
		setControlsVisible(state == PlaybackState.Playing);
		CacheStatus newState = CacheStatus.PLAYING;
		String uri;
		if (state == PlaybackState.Playing) {
			setupSeekBar();
			startStatusBlink();
			uri = getCurrentUri();
			newState = getEffectiveStatus(uri, CacheStatus.PLAYING);
		} else if (state == PlaybackState.Paused) {
			stopStatusBlink();
			newState = CacheStatus.PAUSED;
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startStatusBlink();
			uri = getCurrentUri();
			newState = getEffectiveStatus(uri, CacheStatus.STOPPED);
		} else if (state == PlaybackState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			return;
		} else {
			return;
		}
		setCacheStatus(newState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21822_activity_title);
		// Each tick toggles the visibility of the current-time text. Until setCurrentTimeText has
		// looked up that view, a tick does nothing and leaves the flag unchanged.
		statusBlinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (statusBlinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					statusBlinkVisible = !statusBlinkVisible;
				}
			}
		});

		// Inflates the episode controls into the stub. With NO_ID the inflated root keeps the id
		// from its own layout instead of taking an id from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The play button, the pause button and the buttons container are all registered for
		// context menus, so a long press on any of them opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
        // Resolved once per instance. The -1 check keeps a later onCreate path from looking it up
        // again.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast21822");
        }

		audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// The binder carries a reference to the service. If that reference has already
				// been cleared, the callback returns without marking the service bound.
				ServiceBinder b = (ServiceBinder)binder;
				audioService = (AudioService) b.serviceReference.get();
				if (audioService == null) {
					return;
				}
				serviceBound = true;
				setupSeekBar();
				Playlist p;
				// With a playlist of our own: an empty service gets ours. If the service holds the
				// same playlist, we adopt the service's instance so that current index and state
				// are shared. If it holds a different one, ours replaces it only when that other
				// playlist is not preparing, playing or paused.
				if (playlist != null) {
					p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSamePlaylist(p)) {
							playlist = p;
						} else {
							if (p.state != PlaybackState.Preparing
							 && p.state != PlaybackState.Playing
							 && p.state != PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// Makes onPrepareOptionsMenu run again, so the go-to-current entry reflects
					// the newly connected service.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// If this track is the playlist's current one and the service is paused on
						// the same item, blinking stops and the paused display stays steady.
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.state == PlaybackState.Paused) {
								AudioItem audioItem = playlist.getCurrentItem();
								if (audioItem != null) {
									if (audioItem.isSameAs(audioService.getCurrentItem())) {
										stopStatusBlink();
									}
								}
							}
						}
					}
				} else {
					// Without a playlist yet, the activity adopts the service's playlist only for
					// player type 2, and only when this class name equals the playlist's
					// activityClassName or contains its classNameFragment. It then shows that
					// playlist's current track.
					p = audioService.getPlaylist();
					if (p != null && p.size() > 0) {
						switch (audioService.getPlayerType()) {
							case 2:
								String thisClassName = Podcast21822_Episode.this.getClass().getName();
								if (thisClassName.equals(p.activityClassName)) {
									playlist = p;
									showTrack(playlist.getCurrentIndex());
								} else if (thisClassName.contains(p.classNameFragment)) {
									playlist = p;
									showTrack(playlist.getCurrentIndex());
								}
								break;
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Clearing the reference makes every null check on audioService fall back to its
				// "no service" path.
				serviceBound = false;
				audioService = null;
			}
		};

		// On connection this selects the cache file and preloads this podcast's file; the LOADED
		// broadcast filter matches those same two names. It then refreshes the status text and the
		// menu entries. Saved progress is restored only when the service is not on this track,
		// because in that case the seek bar follows the service instead.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				ServiceBinder b = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService) b.serviceReference.get();
				cacheBound = true;
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast21822_cache.dat");
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							refreshCacheStatus(audioItem.uri);
							boolean playingCurrentTrack = false;
							if (audioService != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist())) {
									if (audioService.currentTrackIndex == trackIndex) {
										playingCurrentTrack = true;
									}
								}
							}
							if (!playingCurrentTrack) {
								restoreDownloadProgress(audioItem.uri);
							}
						}
						updateCacheMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				audioCacheService = null;
			}
		};

		// The saved index is shown right away only if a playlist is already set. Otherwise onStart
		// shows it after fetching the playlist from the manager.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// With a playlist but no restored track, the launching intent's TRACK_INDEX picks the
		// track, and the manager's current playlist replaces the field first.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist list = Podcast21822_PlaylistManager.getCurrentPlaylist();
				this.playlist = list;
				showTrack(track);
			}
		}

        AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 selects the theme's toolbar text color. onToolbarSwatchReady may later apply an
		// explicit color.
		applyToolbarColor(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These four references let later code toggle visibility without searching the menu again.
		// They stay null until the menu is created, and every user checks them for null.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// The share entry is forced into the action bar with its own icon when sharing is enabled,
		// and removed from the menu otherwise.
		if (shareEnabled) {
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Falls back to the manager's current playlist when onCreate or onNewIntent left none.
		if (playlist == null) {
			playlist = Podcast21822_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// The track to show is chosen in this order: an existing trackIndex (for example one
			// restored from saved state), then the intent's TRACK_INDEX. If both are -1, nothing
			// is shown.
			int startTrack = -1;
			if (trackIndex != -1) {
				startTrack = trackIndex;
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						startTrack = track;
					}
				}
			}
			if (startTrack != -1) {
				showTrack(startTrack);
			}
		}
		// Reloaded on every start, so a play-mode preference changed in the preferences screen
		// takes effect on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// Binds with the START action and player type 2. The same player type is written into the
		// service in the connection callback and checked in STATE_CHANGED broadcasts.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. When it is already bound, only the cache file selection and the preload are
		// repeated.
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast21822_cache.dat");
            }
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// each one and clears its field, so every start registers each receiver exactly once.
		// Registration goes through LocalBroadcastManager, so only in-process broadcasts arrive.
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
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Runs last so that the controls reflect an already-bound service. If the service is not
		// bound yet, only the seek bar lookup happens here, and the connection callback repeats
		// the call.
		setupSeekBar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handles a reused activity. The new intent replaces the old one so that later reads of
	 * TRACK_INDEX see it, and the manager's playlist is adopted if it exists.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist list = Podcast21822_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				playlist = list;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is shown only when the service holds the same playlist, that playlist has
		// a current index, and the index differs from the shown track.
		if (goToCurrentItem != null) {
			if (playlist == null || audioService == null) {
				goToCurrentItem.setVisible(false);
			} else {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(isPlaying && currentTrack != -1 && currentTrack != trackIndex);
			}
		}
		// "Downloadable" means a remote item not yet in the cache. For example, a remote item in
		// QUEUED status hides Download, because canStartDownload is false, and shows Cancel,
		// because isQueuedOrDownloading is true.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isAvailable(file));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canStartDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUri()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarIconColor) {
        // A swatch of -1 leaves the backgrounds alone. Otherwise the color fills both the music
        // controls and the episode header. The icon color is applied in either case, and -1 there
        // again means the theme color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(toolbarIconColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track", which is read back in onCreate. The stored value is -1 when no
		// track was shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStop() {
		super.onStop();
        // Requested before unbinding, while audioCacheService still points at the bound service;
        // the lines below clear that field.
        AudioCacheService.requestCacheSave(this, audioCacheService);
		// Each flag pair is reset together with the unbind, so the next onStart issues fresh binds
		// and fresh service connections.
		if (serviceBound == true) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound == true) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Clearing these cached views makes the lazy lookups find them again after a restart.
		statusTextView = null;
		seekBar = null;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Acts only when the service is on this track. The cache status is set to PAUSED before the
	 * PAUSE action is sent through startService.
	 */
	private void pausePlayback() {
		String uri;
		if (audioService != null && playlist != null) {
			boolean isPlayingCurrentTrack = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					isPlayingCurrentTrack = true;
				}
			}
			if (isPlayingCurrentTrack) {
				if (audioCacheService != null) {
					uri = getCurrentUri();
					audioCacheService.setStatus(uri, CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Shows the cache service's stored status for the URI. It does nothing while the service is
	 * unbound.
	 */
	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			setCacheStatus(cacheStatus);
		}
	}

	/**
	 * Restores the saved position from the cache service for the URI. A progress of 0 or less
	 * leaves the seek bar and the time text unchanged.
	 */
	private void restoreDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text. Every other status shows the label that the status
	 * itself supplies for this context.
	 */
	private void setCacheStatus(CacheStatus cacheStatus) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (cacheStatus == CacheStatus.STOPPED 
			 || cacheStatus == CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * true means "playing": the pause button is shown, the play button is gone, and a tap on the
	 * container pauses. false does the reverse.
	 */
	private void setControlsVisible(boolean controlsVisible) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(controlsVisible ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(controlsVisible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Like the other text setters, it finds its view on first use and silently skips layouts that
	 * lack the view.
	 */
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}

	private void setTotalTimeText(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Always looks the seek bar up again and needs a bound service. When the service is prepared
	 * on this track, the bar's maximum is the service's duration and its progress is the service's
	 * position. Otherwise it shows the cache's saved progress for the item. In both cases a new
	 * change listener replaces the previous one, and finally the play and pause controls are
	 * synced.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = false;
			boolean isSameTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				isSamePlaylist = true;
			}
			if (isSamePlaylist && audioService.currentTrackIndex == trackIndex) {
				isSameTrack = true;
			}
			// A position or duration of 0 or less is shown as 0:00 rather than being formatted.
			if (audioService.isPrepared() && isSameTrack) {
				seekBar.setMax(audioService.getDuration());
				String pos;
				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					pos = TimeFormatter.formatTime(seekPos);
				} else {
					seekBar.setProgress(0);
					pos = "0:00";
				}
				setCurrentTimeText(pos);
				String total;
				int duration = audioService.getDuration();
				if (duration > 0) {
					total = TimeFormatter.formatTime(duration);
				} else {
					total = "0:00";
				}
				setTotalTimeText(total);
				// Starts the once-a-second position refresh, but only while audio is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					String pos;
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						pos = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						pos = "0:00";
					}
					setCurrentTimeText(pos);
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// Reacts only to drags by the user, not to programmatic setProgress calls. The
					// service seeks only when it is on this track, but the new position is saved
					// for the shown URI in every case. As a result, a later startPlayback resumes
					// from that point through getSeekPosition.
					if (fromUser) {
						if (audioService != null) {
							boolean isPlayingCurrentTrack = false;
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									isPlayingCurrentTrack = true;
								}
							}
							if (isPlayingCurrentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause controls appear only when the service is playing and is on this track.
			boolean isPlayingAudio = audioService.isPlaying();
			setControlsVisible(isPlayingAudio && isSameTrack);
		}
	}

	/**
	 * Sets the bar and the time text to zero. showTrack then lets restoreDownloadProgress
	 * overwrite them with any saved position.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Keeps running while the service is playing or paused, and updates the bar only when the
	 * service is on this track. It reschedules itself only while playing, so a pause ends the loop
	 * until setupSeekBar starts it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlayingCurrentTrack = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.currentTrackIndex == trackIndex) {
							isPlayingCurrentTrack = true;
						}
					}
					if (isPlayingCurrentTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Ignores indexes that have no item, leaving trackIndex unchanged. A parsed date is shown as
	 * time relative to now at minute resolution with abbreviations. A date that cannot be parsed
	 * is shown as stored.
	 */
	private void showTrack(int track) {
		if (this.playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item == null) {
			return;
		}
		trackIndex = track;
		String title = item.title;
		String description = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date pubDate = DateParser.parse(item.date);
			Date now = new Date();
			if (pubDate != null) {
				CharSequence relative = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), 60000L, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				date = relative.toString();
			} else {
				date = item.date;
			}
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) 
			titleText.setText(title);
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shows a 1-based position. For example, trackIndex 0 in a playlist of 12 fills the
			// x_of_y string with 1 and 12.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(text);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) trackText.setVisibility(View.GONE);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description is replaced by the no_description text. An empty description is
			// shown as it is.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLine = (View)findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		boolean hasArtist = ("".length() > 0);
		if (hasArtist) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// The progress bar stays visible only while the cache reports DOWNLOADING for this item.
		refreshCacheStatus(item.uri);

		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		String total;
		// The bar's maximum is the item's duration times 1000. For example, a duration of 90 gives
		// a maximum of 90000. Durations of 0 or less leave the previous maximum and total text.
		if (item.duration > 0) {
			total = TimeFormatter.formatDuration(item.duration);
			setTotalTimeText(total);
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Order matters: the reset zeroes the bar, then any positive saved position for this item
		// overwrites it, and the menus and controls are refreshed last.
		resetSeekBar();
		restoreDownloadProgress(item.uri);
		updateGotoItemVisibility();
		updateCacheMenuItems();
		updatePlaybackUi();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeIndex) + ")", "Show Track", title);
	}

	/**
	 * The parameter shadows the field, so the STREAM context entry can force streaming. Local and
	 * asset items play directly. A remote item that is not a live stream plays from the cache if
	 * it is cached. If not, it streams in STREAM mode, and in any other mode it starts a download.
	 */
	private void startPlayback(PlayerType playMode) {

		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		int seekPosition;
		// The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX extra
		// refers to this list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocal() || item.isAsset()) {
				// Play local file
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				// Playback starts from the seek bar's position, and the same value is stored as
				// the item's cache progress.
				seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, seekPosition);
				}
				setCacheStatus(CacheStatus.PLAYING);
				startAudioService(intent);
			} else if (!item.type.isLiveStream() && item.isRemote()) {
				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				} else if (audioCacheService.isAvailable(item.uri)) {
					// Play cache file
					Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);
					CacheStatus status;
					// The label says STREAMING when the service is already on this URI and
					// streaming it. Otherwise it says PLAYING.
					if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
						status = CacheStatus.STREAMING;
					} else {
						status = CacheStatus.PLAYING;
					}
					setCacheStatus(status);
					startAudioService(intent);
				} else {
                    if (playMode == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
						CacheStatus status;
						// The mirror case: the label says PLAYING when the service is already on
						// this URI and playing it from the cache. Otherwise it says STREAMING.
						if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
							status = CacheStatus.PLAYING;
						} else {
							status = CacheStatus.STREAMING;
						}
						setCacheStatus(status);
						startAudioService(intent);
                    } else {
						// A download starts only if the status allows it, the URI is non-empty and
						// external storage is available. Each failure that this branch detects
						// shows its own toast.
						if (canStartDownload(item.uri)) {
							String file = item.uri;
							if (file != null && file.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									seekPosition = getSeekPosition();
									audioCacheService.setProgress(item.uri, seekPosition);
									if (!audioCacheService.download(file, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
                    }
				}
			}
		}
	}

	/**
	 * The intent both starts the service and, if the activity is not yet bound, binds to it. If it
	 * is already bound, the seek bar is refreshed right away, because the connection callback will
	 * not run again.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Blinking starts only once timeCurrentView has been looked up. The view is made visible at
	 * the start, so each cycle begins from a shown state.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null) {
			if (timeCurrentView != null) {
				statusBlinker.start();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, without the downloadEnabled gate, and shows
	 * Cancel only while DOWNLOADING. The menu is invalidated only when a visibility actually
	 * changed. Invalidating reruns onPrepareOptionsMenu, whose rules then decide the final state.
	 */
	private void updateCacheMenuItems() {
		boolean changed = false;
		boolean downloadable = false;
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			downloadable = (item != null && item.isRemote() && !audioCacheService.isAvailable(file));
			if (downloadItem != null) {
				boolean newVisible = (downloadable && canStartDownload(file));
				if (downloadItem.isVisible() != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean newVisible = (downloadable && isDownloading(file));
				if (cancelDownloadItem.isVisible() != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean newVisible = (item != null && item.isRemote() && audioCacheService != null && audioCacheService.isAvailable(getCurrentUri()));
				if (deleteItem.isVisible() != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The bar is hidden once progress reaches the total. For example, 40 of 100 is shown and 100
	 * of 100 is hidden.
	 */
	private void updateDownloadProgress(int progress, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Visible when a service exists, a track is shown, the service holds this playlist, and the
	 * playlist's current track is a different one.
	 */
	private void updateGotoItemVisibility() {
		if (goToCurrentItem != null) {
			boolean currentVisible = goToCurrentItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
			if (currentVisible != newVisible) {
				goToCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Draws the controls from the service's current state rather than from a broadcast. It uses
	 * the same state-to-status mapping as onPlaybackStateChanged, and returns early without a
	 * bound service.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingCurrentTrack()) {
			// The service is on another track; this one shows as not playing.
			setControlsVisible(false);
			startStatusBlink();
			return;
		}
		setControlsVisible(audioService.isPlaying());
		PlaybackState state = audioService.getState();
		CacheStatus newState = CacheStatus.PLAYING;
		String uri;
		if (state == PlaybackState.Playing) {
			setupSeekBar();
			startStatusBlink();
			uri = getCurrentUri();
			newState = getEffectiveStatus(uri, CacheStatus.PLAYING);
		} else if (state == PlaybackState.Paused) {
			stopStatusBlink();
			newState = CacheStatus.PAUSED;
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startStatusBlink();
			uri = getCurrentUri();
			newState = getEffectiveStatus(uri, CacheStatus.STOPPED);
		} else if (state == PlaybackState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			return;
		} else {
			return;
		}
		setCacheStatus(newState);
	}

	/**
	 * Stores nothing when the URI is null, the cache service is unbound or there is no playlist.
	 */
	private void updateCacheStatus(String uri, CacheStatus cacheStatus) {
		if (uri == null) {
			return;
		}
		if (audioCacheService == null) {
			return;
		}
		if (playlist == null) {
			return;
		}
		// A value of -1 means no audio service is on this track. In that case only the status is
		// stored. With a service on it, the current position is stored together with the status.
		int seekPosition = -1;
		if (isPlayingCurrentTrack()) {
			seekPosition = audioService.getPosition();
		}
		if (seekPosition != -1) {
			audioCacheService.updateProgress(uri, seekPosition, cacheStatus);
		} else {
			audioCacheService.setStatus(uri, cacheStatus);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					// This local variable shadows the field. It holds the playlist's current
					// index, which showTrack then makes the shown track.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
						return true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			case R.id.download: {
				// Calls the bound cache service directly when possible. Otherwise it sends the
				// same request as a DOWNLOAD intent with AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.share: {
				// With no playlist the shared text is the activity title. Otherwise it is the
				// title, followed by any artist, album and parsed date in parentheses joined by ",
				// ", followed by the item URI. For example: Ep 5 (Host, Album) followed by the
				// URI.
				String message = "";
				String property = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							String attributes = title + " (";
							String separator = ", ";
							if (hasArtist) {
								attributes += artist;
								if (hasAlbum) {
									attributes += separator + album;
								}
								if (hasDate) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										attributes += separator + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								attributes += album;
								if (hasDate) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										attributes += separator + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									attributes += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = attributes + ")";
						}
						message = title + " " + audioItem.uri;
					}
					property = message;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, property));
				break;
			}
			case R.id.preferences:
				intent = new Intent(this,PodcastPreferences.class);
				break;
			case R.id.rewind: {
				// The service seeks to 0 whenever it holds this playlist, and the saved progress
				// of the playlist's current item is cleared. The bar is zeroed only when the
				// service is on the shown track.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached only by share and preferences. Every other case returns inside the switch.
		startActivity(intent);
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		// Calls finish before the default back handling runs.
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Rebuilt on every long press. Without a cache service or a playlist, only the header
		// title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean downloadable = (audioItem != null && audioItem.isRemote());
		// Remote items that are not yet cached get download, cancel and stream choices. All other
		// items get play, pause and stop according to the service's state on this track.
		if (downloadable && !audioCacheService.isAvailable(getCurrentUri())) {
			if (downloadEnabled) {
				if (canStartDownload(getCurrentUri())) {
					addMenuItem(menu, DOWNLOAD_AND_PLAY_MENU_ITEM, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_MENU_ITEM, R.string.audio_context_menu_download);
				}
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ITEM, R.string.audio_context_menu_cancel_download);
			}
			boolean canStream;
			CacheStatus status = null;
			if (audioCacheService != null) {
				String file = getCurrentUri();
				status = audioCacheService.getStatus(file);
			}
			// Streaming is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING or PAUSED. For example, QUEUED or CANCELLED still allow streaming.
			canStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING 
					  && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
					  && status != CacheStatus.PAUSED);
			if (canStream) {
				addMenuItem(menu, STREAM_MENU_ITEM, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY_MENU_ITEM, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY_MENU_ITEM, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
				}
			}
		}
		// Rewind is offered only when the bar shows a position above zero. Delete is offered only
		// when the URI is in the cache.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, REWIND_MENU_ITEM, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isAvailable(getCurrentUri())) {
			addMenuItem(menu, DELETE_MENU_ITEM, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
            // A fresh request code from RequestCodes keeps this play PendingIntent distinct from
            // earlier ones, which PendingIntent would otherwise treat as the same. The break leads
            // to the Play analytics event. The return is reached only when there is no playlist or
            // no item.
            case DOWNLOAD_AND_PLAY_MENU_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
						PendingIntent intent2 = Podcast21822.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, intent2);
						} else {
							intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", intent2);
							startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
			case DOWNLOAD_MENU_ITEM:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
					return true;
				}
				intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			case CANCEL_DOWNLOAD_MENU_ITEM:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case STREAM_MENU_ITEM:
				// Forces streaming whatever the saved play mode. PLAY_MENU_ITEM uses the
				// preference instead.
				startPlayback(PlayerType.STREAM);
				break;
			case PLAY_MENU_ITEM:
				startPlayback(playMode);
				break;
			case PAUSE_MENU_ITEM:
				// Both branches consume the click. Only when the service is on this track is a
				// pause sent.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
					return true;
				} else {
					return true;
				}
			case STOP_MENU_ITEM:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case REWIND_MENU_ITEM: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case DELETE_MENU_ITEM:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached by STREAM, PLAY and a successful download-and-play. All three are logged as a
		// Play event.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast21822");
		return true;
	}

    /**
     * Every branch handles a broadcast only if its URI or file matches the shown track, so events
     * for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// Only the two cache files selected in onStart and the connection callback count,
				// so loads of other podcasts' files do not refresh this menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21822_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Finished and already-cached downloads are handled alike. The progress bar is
				// hidden, the status is shown, and DOWNLOADED is stored in the cache, together
				// with the position when the service is on this track.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateCacheMenuItems();
						setCacheStatus(CacheStatus.DOWNLOADED);
						updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted message stays for 4500 ms. After that the status is rebuilt from the
				// service's playing or paused state, or else from the cache's status, and the menu
				// entries are refreshed.
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setCacheStatus(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setCacheStatus(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setCacheStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									} else if (audioCacheService != null) {
										setCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
									updateCacheMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast21822_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setCacheStatus(CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							// A non-empty error message is shown through the error_message format.
							// Without a message, the generic ERROR label is shown.
							setStatusMessage(context.getString(R.string.error_message, error));
						} else {
							setCacheStatus(CacheStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
						if (statusString != null) {
							// The STATUS extra must be the exact name of a CacheStatus constant,
							// because valueOf throws IllegalArgumentException for any other
							// string.
							CacheStatus status = CacheStatus.valueOf(statusString);
							setCacheStatus(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

				// The state applies only for player type 2, when the playlist's current index is
				// the shown track and the broadcast's item is that same current item. Any other
				// state change shows this episode as not playing, with its saved position.
				if (playerType == 2 
				 && playlist != null 
				 && currentItem != null 
				 && playlist.getCurrentIndex() == trackIndex 
				 && currentItem.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(PlaybackState.valueOf(state));
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoItemVisibility();
					}
				} else {
					resetSeekBar();
					restoreDownloadProgress(getCurrentUri());
					setControlsVisible(false);
					startStatusBlink();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Only positions for the shown URI are used. The position moves the bar and is
				// also saved as cache progress, so it survives a restart.
				if (isCurrentUri(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// Follows the service to its new track, but only while the service holds this
				// playlist and the index differs from the shown one.
				if (trackIndex != Podcast21822_Episode.this.trackIndex && isPlaylistPlaying()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// Shown only while a service is bound. Errors that arrive with no service are
					// ignored.
					setCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Tracks progress for the shown URI. With a known total, the status shows bytes of total and
	 * the progress bar uses values converted by toProgressUnits. With a total of 0, only the
	 * downloaded byte count is shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setCacheStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, error));
						} else {
							setCacheStatus(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks the view up on first use. It is used by showTrack and by the download-finished,
	 * cancelled and error handlers.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Context menu item ids. Every value from 11 to 19 is distinct, so onContextItemSelected can
	 * tell the entries apart. addMenuItem adds each one under Menu.NONE.
	 */
	final static private int DOWNLOAD_MENU_ITEM = 12;
	final static private int CANCEL_DOWNLOAD_MENU_ITEM = 13;
	final static private int STREAM_MENU_ITEM = 14;
	final static private int REWIND_MENU_ITEM = 18;
	final static private int PLAY_MENU_ITEM = 15;
	final static private int PAUSE_MENU_ITEM = 16;
	final static private int STOP_MENU_ITEM = 17;
	final static private int DELETE_MENU_ITEM = 19;
	final static private int DOWNLOAD_AND_PLAY_MENU_ITEM = 11;

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// pausePlayback does nothing unless the service is on this track.
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
            // Uses the play mode that onStart loaded from preferences. Every tap is logged as a
            // Play event, whichever branch startPlayback takes.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21822");
		}
	}
}
