/*
 * Shows one episode of a playlist and keeps its controls in step with two bound services:
 * AudioService for playback and AudioCacheService for download status and saved positions.
 * onCreate inflates the controls. onStart takes the playlist from Podcast12455_PlaylistManager,
 * shows the chosen track, binds both services and registers three local broadcast receivers, and
 * onStop undoes all of that. The service connections reconcile the screen's playlist with the one
 * the service holds. The receivers drop any broadcast whose file is not the shown track's URI
 * (getCurrentFile), then update the seek bar, time texts, status text, play/pause buttons and menu
 * items. Playback is driven by intents sent to AudioService with player type 2, and either service
 * reference may be null at any moment because binding is asynchronous.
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

import java.util.Date;

public class Podcast12455_Episode extends MivorioActivity {
	/**
	 * Static, so one checker is shared by every instance of this screen; only isParentReachable
	 * uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not resolved yet. onCreate looks it up once with AppUtils.getActivityIndex, and
	 * showTrack uses it to name the analytics category.
	 */
	int analyticsId = -1;
	
	
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
     * only after getItem returns an item, and onSaveInstanceState keeps it under "Track".
     */
    private int trackIndex = -1;
    /**
     * This can become the very instance the service holds: onServiceConnected adopts the service's
     * playlist when isSamePlaylist matches, so getCurrentIndex then follows the service's track
     * changes.
     */
    private Playlist playlist;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
	/**
	 * Re-read from PodcastPreferences in every onStart. For a remote file that is not cached,
	 * playWithMode uses it to choose between streaming and downloading; the play button and
	 * context Play both pass it.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Static flag that gates the download entries of the context menu and the download, cancel and
	 * delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled;
    
    /**
     * The "Requested" flags stop onStart from calling bindService again while a connection is
     * still pending. The "Bound" flags are set by the connection callbacks, and onStop clears both
     * pairs.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;

	/**
	 * Null until the connection callback delivers a non-null service, and again after onStop or a
	 * disconnect.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Created on the UI thread, so runnables posted to it, such as the status restore after a
	 * delete, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * These view references are looked up lazily by id. onStop clears seekBar and statusText, so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * A non-null receiver means it is registered: onStart creates and registers each one, and
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
    /**
     * Last toolbar swatch colour; onToolbarSwatchReady paints the controls strip and the episode
     * header with it.
     */
    private int toolbarColor;
    /**
     * Tint for icons and texts. If no toolbar theme attribute resolves, applyToolbarColor(-1)
     * leaves this starting value in place.
     */
    private int toolbarColorValue = -0x20000001; // = 0xdfffffff
	/**
	 * Visibility the blinker runnable applies next; it flips after each run.
	 */
	private boolean blinkVisible;

	/**
	 * updateControls swaps these on buttonsView: the pause listener while playing, the play
	 * listener otherwise.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * Captured in onCreateOptionsMenu, so they stay null until the menu is built; every updater
	 * checks for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Set in onCreate. onStart and onStop use it to register and unregister receivers, so it must
	 * exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * Once the cache service connects, it selects the cache files, refreshes the status text and
	 * restores the saved seek position. The position is restored only when AudioService is not
	 * already playing this exact track, because in that case the live position from the player
	 * must win over the stored one.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder has to be a ServiceBinder, otherwise this cast throws ClassCastException.
        	// The reference it holds may yield null, which the next check covers.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	audioCacheBound = true;
        	if (audioCacheService != null) {
        		// The LOADED branch of AudioCacheServiceReceiver reacts to these same two file
        		// names. onStart repeats both calls when already bound, so a change here must be
        		// made in all three places.
        		audioCacheService.setCurrentFile("audio_cache.dat");
        		audioCacheService.preloadFile("Podcast12455_cache.dat");
        		if (playlist != null) {
            		AudioItem item = playlist.getItem(trackIndex);
            		if (item != null) {
                    	updateStatusFor(item.uri);
            			boolean currentTrackIsInService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            			if (!currentTrackIsInService) {
                    		restoreSeekProgress(item.uri);
            			}
            		}
            		// Runs only when a playlist is present; without one, the menu items are left
            		// as they were.
            		updateMenuItems();
        		}
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	audioCacheBound = false;
        	audioCacheService = null;
        }
	};
	
	
	/**
	 * Once connected, reconciles playlists. An empty service playlist receives ours. An equal one
	 * is adopted so the two share state. A different one is replaced only while the service is
	 * idle. Player type 2 tags this screen's playback, and the receivers and the no-playlist
	 * branch filter on it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	// Returns before serviceBound is set, so onStop does not unbind in this case.
        	if (audioService == null) {
        		return;
        	}
        	serviceBound = true;
			// Runs before the reconciliation below, so it compares the service against the
			// screen's playlist as it stood on arrival.
			updateSeekBar();
        	if (playlist != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist == null || servicePlaylist.size() == 0) {
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
        		}
        		else if (playlist.isSamePlaylist(servicePlaylist)) {
            		// From here on the screen reads the service's own playlist object, so
            		// getCurrentIndex reflects the track the service is on.
            		playlist = servicePlaylist;
        		}
        		else {
        			// Keep the service's playlist while it is preparing, playing or paused
        			if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
            		}
        		}
        		// Rebuilds the options menu so onPrepareOptionsMenu can work out go-to-track
        		// visibility against the service that is now bound.
        		supportInvalidateOptionsMenu();
        		boolean currentTrackIsInService = audioService != null && playlist.getCurrentIndex() == trackIndex;
        		if (currentTrackIsInService) {
        			if (audioService.state == AudioService.PlaybackState.Paused) {
            			AudioItem item = playlist.getCurrentItem();
            			if (item != null && item.isSameAs(audioService.getCurrentItem())) {
            				// Paused on this exact item: stopBlink calls blinker.start(), the same
            				// call applyPlaybackState makes for Paused.
            				stopBlink();
            			}
        			}
        		}
        	}
        	else {
        		// sync the episode screen to the service's playlist
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist != null && servicePlaylist.size() > 0) {
        			if (audioService.getPlayerType() == 2) {
        				String activityName = Podcast12455_Episode.this.getClass().getName();
        				if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.classNameFragment)) {
        					playlist = servicePlaylist;
            				showTrack(playlist.getCurrentIndex());
        				}
        			}
        		}
        	}
    	}

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        	audioService = null;
        }
    };

    /**
     * Fills the seekBar field as a side effect, which is why callers use seekBar directly once
     * this returns non-null.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
		return seekBar;
	}

	/**
	 * Each run flips the current-time text between visible and invisible. It does nothing until
	 * currentTimeText has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Handles downloader PROGRESS, CANCELLED and ERROR broadcasts for the file of the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            // getCurrentFile returns "" when no track is shown; the length check rejects an
	            // empty URI before the equals test.
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
				long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);
				// A total of 0 or less means the size is unknown. Only the bytes received so far
				// are shown, and the progress bar is not touched.
				if (totalBytes > 0) {
					String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusText(text);
					// setDownloadProgress hides the bar once progress reaches the maximum, so the
					// final PROGRESS broadcast also clears it.
					setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
				}
				else {
					String text = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					setStatusText(text);
				}
				updateMenuItems();
				return;
			}
			
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
	           	setStatusState(CacheItem.CacheStatus.CANCELLED);
	           	hideDownloadProgress();
	           	updateMenuItems();
	           	return;
			}
			
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
	            String errorText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
	            if (errorText != null && errorText.length() > 0) {
		            // A non-empty message from the downloader replaces the generic ERROR label.
		            setStatusText(context.getString(R.string.error_message, errorText));
	            }
	            else {
	            	setStatusState(CacheItem.CacheStatus.ERROR);
	            }
	        	hideDownloadProgress();
	        	updateMenuItems();
	        }
		}
	}
	
	/**
	 * Follows AudioService broadcasts. State changes apply only when they concern this screen's
	 * track under player type 2; position updates apply only to the shown file.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// All five tests must hold: type 2, a playlist, an item, the playlist's current
				// index equal to trackIndex, and the same item. valueOf throws if the STATE extra
				// is missing or is not a constant name.
				boolean isRightType = playerType == 2;
				if (isRightType && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					applyPlaybackState(AudioService.PlaybackState.valueOf(newState));
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
						// Reaching Playing can change whether the service's track differs from the
						// shown one, so the go-to-track item is re-evaluated.
						updateGoToTrackItem();
					}
				}
				else {
					// state change for another player or track
					resetSeekBar();
					// resetSeekBar shows 0:00 first, then the stored position is laid on top if
					// one above 0 exists; the screen shows the track as idle.
					restoreSeekProgress(getCurrentFile());
					updateControls(false);
					startBlink();
				}
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String currentFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
	            if (currentFile == null || !isCurrentFile(currentFile)) {
	            	return;
	            }
	            // Positions are in milliseconds, the same unit as the seek bar maximum, so they
	            // are set without scaling. Saving through setProgress lets the track resume there
	            // after the screen or service is gone.
	            int mSecondsPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
	            // Example: a SEEK_POSITION of 90500 moves the bar to 90500 and shows the time that
	            // TimeFormatter.formatTime gives for 90500 ms.
	            if (getSeekBar() != null) {
	            	seekBar.setProgress(mSecondsPosition);
					setCurrentTimeText(TimeFormatter.formatTime(mSecondsPosition));
	            }
	            // Storing each position lets playWithMode and restoreSeekProgress resume from it
	            // later.
	            if (audioCacheService != null) {
                	audioCacheService.setProgress(currentFile, mSecondsPosition);
	            }
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Accepted by the filter, but this screen makes no change for it.
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackNumber = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it plays this playlist. An index
				// equal to trackIndex is skipped, so the same episode is not redrawn.
				if (newTrackNumber != trackIndex && isPlaylistActive()) {
					showTrack(newTrackNumber);
				}
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// Errors arriving while no service is bound are dropped.
				if (audioService == null) {
					return;	
				}
				setStatusState(CacheItem.CacheStatus.ERROR);
				return;
			}
		}
	}

	/**
	 * Mirrors AudioCacheService events into the status text, the download progress bar and the
	 * menu items. Apart from LOADED, it ignores events for files other than the shown track's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (cacheFileName != null) {
					// Only the two cache files selected at connection time count. Once one has
					// loaded, availability of the episode may have changed, so the menu is
					// refreshed.
					if (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast12455_cache.dat")) {
						updateMenuItems();
					}
				}
				return;
			}
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            String currentFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
	            if (currentFile == null || currentFile.length() == 0) {
	            	return;
	            }
	            if (currentFile.equals(getCurrentFile())) {
					String newStatus = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (newStatus != null) {
						// valueOf throws IllegalArgumentException for a status name that is not a
						// CacheStatus constant.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(newStatus);
		            	setStatusState(cacheStatus);
		    			updateMenuItems();
					}
	            }
				return;
			}
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
				updateMenuItems();
				return;
			}
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
	            // Handles both a finished download and one already cached. The status is also
	            // written back to the cache: together with the live position when AudioService is
	            // on this track, otherwise on its own.
	            hideDownloadProgress();
				updateMenuItems();
	            setStatusState(CacheItem.CacheStatus.DOWNLOADED);
	            // The service position is stored with the DOWNLOADED status when the service is on
	            // this track. -1 means there is no position, so only the status is written.
	            if (audioCacheService != null && playlist != null) {
	            	// isPlayingCurrent confirms audioService is non-null, so getPosition on the
	            	// next line is reached only with a bound service.
	            	if (isPlayingCurrent()) {
	            		int mSecondsPosition = audioService.getPosition();
	            		if (mSecondsPosition != -1) {
	            			audioCacheService.updateProgress(fromUri, mSecondsPosition, CacheItem.CacheStatus.DOWNLOADED);
	            		}
	            		else {
	            			audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
	            		}
	            	}
	            	else {
	            		audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
	            	}
	            }
	            return;
			}
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
				// "Deleted" stays on screen for 4500 ms. The delayed task then replaces it with
				// the playback state, or else the cache status.
				setStatusText(context.getString(R.string.status_deleted));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
				        @Override
				        public void run() {
							// If both services have been unbound by then, as after onStop, no
							// status is set and updateMenuItems hides the download, cancel and
							// delete items.
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setStatusState(CacheItem.CacheStatus.PLAYING);
								}
								else if (audioService.isPaused()) {
									setStatusState(CacheItem.CacheStatus.PAUSED);
								}
								else if (audioCacheService != null) {
									setStatusState(audioCacheService.getStatus(getCurrentFile()));
								}
							}
							else if (audioCacheService != null) {
								setStatusState(audioCacheService.getStatus(getCurrentFile()));
							}
							updateMenuItems();
				        }
				    }, 4500);
				}
				Toast.makeText(Podcast12455_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				return;
			}
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
	           	setStatusState(CacheItem.CacheStatus.CANCELLED);
	           	updateMenuItems();
	           	return;
			}
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
	            	return;
	            }
	            String errorText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
	            if (errorText != null && errorText.length() > 0) {
		            setStatusText(context.getString(R.string.error_message, errorText));
	            }
	            else {
	            	setStatusState(CacheItem.CacheStatus.ERROR);
	            }
	            updateMenuItems();
	        }
		}
	}
    /**
     * Prefers the cache's status over the given default. NONE or an unbound cache falls back to
     * the default. Example: if the cache reports DOWNLOADED while playback starts, the label shows
     * DOWNLOADED, not PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String currentFile, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
    	if (audioCacheService != null) {
    		cacheStatus = audioCacheService.getStatus(currentFile);
    	}
    	if (cacheStatus == CacheItem.CacheStatus.NONE) {
    		cacheStatus = defaultStatus;
    	}
		return cacheStatus;
	}

    /**
     * -1 means derive the tint from the theme's toolbar_theme attribute, using the text colour of
     * a context themed with it. If the attribute resolves to 0, the previous toolbarColorValue is
     * kept. The local view variables shadow the fields of the same names, so those fields are not
     * filled here.
     */
    private void applyToolbarColor(int newToolbarColor) {
    	if (newToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
            	Context autoToolbarColor = ThemeUtils.createThemedContext(this, toolbarTheme);
            	newToolbarColor = ThemeUtils.getTextColor(autoToolbarColor);
            	toolbarColorValue = newToolbarColor;
            }
    	}
    	else {
			toolbarColorValue = newToolbarColor;
    	}
    	ImageView playButton = (ImageView) findViewById(R.id.play);
    	if (playButton != null) {
    		// SRC_IN replaces the icon's own colours with the tint and keeps only its shape.
    		playButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
    	}
    	TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    	if (currentTimeText != null) {
    		currentTimeText.setTextColor(toolbarColorValue);
    	}
    	TextView statusTextView = (TextView) findViewById(R.id.status_text);
    	if (statusTextView != null) {
    		statusTextView.setTextColor(toolbarColorValue);
    	}
    	TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    	if (totalTimeText != null) {
    		totalTimeText.setTextColor(toolbarColorValue);
    	}
    	TextView trackText = (TextView) findViewById(R.id.track_text);
    	if (trackText != null) {
    		trackText.setTextColor(toolbarColorValue);
    	}
    	TextView dateText = (TextView) findViewById(R.id.date_text);
    	if (dateText != null) {
    		dateText.setTextColor(toolbarColorValue);
    	}
    }

    /**
     * Starts playback in the mode from preferences, then logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast12455");
		}
    }

    /**
     * pausePlayback does nothing unless the service is on this playlist and this track.
     */
    final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
    }

    /**
     * startService is sent every time, so the service keeps running after unbinding. Binding
     * happens only when not yet bound; an existing binding gets no new onServiceConnected, so the
     * seek bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
    	startService(intent);
		if (!serviceBound) {
	        serviceBindRequested = true;
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
    }
    
    /**
     * Returns the URI of the shown track, or "" with no playlist or no item at trackIndex. The
     * receivers use it to decide whether a broadcast concerns this screen.
     */
    private String getCurrentFile() {
    	if (playlist == null) {
    		return "";
    	}
    	AudioItem item = playlist.getItem(trackIndex);
    	if (item == null) {
    		return "";
    	}
    	return item.uri;
    }
    
    /**
     * False for null and "", so an empty file extra never matches even when no track is shown.
     */
    private boolean isCurrentFile(String currentFile) {
    	return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
    }

    /**
     * Compares against the playlist's current index. Once the service's playlist has been adopted,
     * that index is the track the service is on.
     */
    private boolean isCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
   
    /**
     * Applies only positions above 0. A stored 0 or a missing entry leaves the bar as the caller
     * set it, usually 0:00 after resetSeekBar.
     */
    private void restoreSeekProgress(String currentFile) { 
    	if (audioCacheService == null) {
    		return;
    	}
		int mSecondsPosition = audioCacheService.getProgress(currentFile);
		if (mSecondsPosition > 0 && getSeekBar() != null) {
			seekBar.setProgress(mSecondsPosition);
			String elapsedTimeText = TimeFormatter.formatTime(mSecondsPosition);
			setCurrentTimeText(elapsedTimeText);
		}
    }
    
    /**
     * Looks the view up lazily and ignores the call if the layout lacks it.
     */
    private void setStatusText(String text) {
		if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
    		statusText.setText(text);
		}
    }
    
    private void setCurrentTimeText(String text) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
    		currentTimeText.setText(text);
		}
    }

    private void setTotalTimeText(String text) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
    		totalTimeText.setText(text);
		}
    }

    /**
     * Values are in the units of TimeFormatter.toProgressUnits. The maximum is set before the
     * progress so the value is not clamped to an old maximum. Example: 200 of 500 keeps the bar
     * visible, while 500 of 500 hides it.
     */
    private void setDownloadProgress(int mSecondsValue, int totalProgressValue) {
    	if (downloadProgress == null) {
    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
    	if (downloadProgress != null) {
    		downloadProgress.setMax(totalProgressValue);
    		downloadProgress.setProgress(mSecondsValue);
    		downloadProgress.setVisibility(mSecondsValue < totalProgressValue ? View.VISIBLE : View.GONE);
		}
    }    
    
    /**
     * Called when a download ends, fails or is cancelled, and by showTrack for tracks not
     * downloading.
     */
    private void hideDownloadProgress() {
    	if (downloadProgress == null) {
    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
		}
    }
    
	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text in place.
	 */
	private void updateStatusFor(String file) {
		if (audioCacheService == null) {
			return;
		}
		setStatusState(audioCacheService.getStatus(file));
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	private void setStatusState(CacheItem.CacheStatus state) {
		if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText == null) {
			return;
		}

		if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
			statusText.setText("");
		}
		else {
			statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Maps a broadcast playback state onto the buttons, seek bar, blink and status text. States
	 * other than the four handled here only update the buttons.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		updateControls(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			// Playing shows the cache status when one exists, so a downloaded file reads as
			// downloaded; otherwise it shows PLAYING.
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
	    		AudioItem item = playlist.getItem(trackIndex);
	    		// "Buffering" appears only for a remote item the cache cannot serve; a cached file
	    		// needs no buffering.
	    		if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
	    			setStatusText(getString(R.string.buffering));
	    		}
			}
		}
	}

	/**
	 * Same mapping as applyPlaybackState, but it reads the state straight from the service. It is
	 * used by showTrack, where no broadcast is at hand.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		// Returns early when no service is bound, leaving the controls untouched.
		if (!isPlayingCurrent()) {
			// The service is on another track; this one shows as not playing.
			updateControls(false);
			startBlink();
			return;
		}
		updateControls(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
	    		AudioItem item = playlist.getItem(trackIndex);
	    		if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
	    			setStatusText(getString(R.string.buffering));
	    		}
			}
		}
	}

	/**
	 * Passing true shows the pause button, hides play and makes a tap on buttonsView pause;
	 * passing false does the opposite.
	 */
	private void updateControls(boolean isPlaying) {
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
    		buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
    	}
    	if (playButton != null) {
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
	}
	
	/**
	 * True only while the bound service holds a playlist that isSamePlaylist reports equal to this
	 * one.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * False while unbound or while the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Every
	 * other status, including NONE, ERROR and CANCELLED, allows a download.
	 */
	private boolean isDownloadable(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);
		if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING) {
			return false;
		}
		return true;
	}
	
	/**
	 * Used for the cancel entries: a queued download can be cancelled as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);
		if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Narrower than isQueuedOrDownloading; updateMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);
		if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the track at newTrackNumber and makes it current. An index with no item returns at
	 * once and leaves trackIndex as it was. After setting trackIndex it fills the texts, sets the
	 * status and seek bar, refreshes the menus, syncs with the service and logs a Show Track
	 * event.
	 */
	private void showTrack(int newTrackNumber) {
    	if (playlist == null) {
    		return;
    	}
    	AudioItem item = playlist.getItem(newTrackNumber);
    	if (item == null) {
    		return;
    	}
		trackIndex = newTrackNumber;
    	String name = item.title;
		String desc = item.description;
		String date = item.date;
		
		if (date != null && date.length() > 0) {
			// If parsing fails, the raw date string is shown as given. Otherwise it becomes an
			// abbreviated relative span at minute resolution, measured from now.
			java.util.Date parsedDate = DateParser.parse(date);
			java.util.Date now = new java.util.Date();
			if (parsedDate != null) {
				date = android.text.format.DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
		}
		
		// title
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(name);
		}

		// track
		textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The index is zero-based, so index 0 of a 12-item playlist reads as "1 of 12" in the
			// x_of_y format.
			String trackXOfY = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackXOfY);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		//date
		textView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		// description
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			// Only null gets the placeholder; an empty description is shown as empty.
			if (desc == null) {
				desc = getString(R.string.no_description);
			}
			textView.setText(desc);
		}
		
		// artist block
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		
		if ("".length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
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
		
		updateStatusFor(item.uri);
		// The progress bar stays only while this file is downloading; otherwise it would still
		// show the previous track's download.
		if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		if (item.duration > 0) {
			String totalTime = TimeFormatter.formatDuration(item.duration);
			setTotalTimeText(totalTime);
			if (getSeekBar() != null) {
				// The item duration is in seconds and the seek bar counts milliseconds, so 125 s
				// gives a maximum of 125000. An int overflows for durations above 2147483 s.
				int maxProgressValue = item.duration * 1000;
				seekBar.setMax(maxProgressValue);
			}
		}
		// Reset first so the old track's position does not linger, then lay any stored position
		// for this track on top.
		resetSeekBar();
		restoreSeekProgress(item.uri);

		updateGoToTrackItem();
		updateMenuItems();

		// Must come after trackIndex is set, since isPlayingCurrent compares the service's index
		// with it.
		syncPlaybackState();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", name);
	}
	
	/**
	 * NONE stands for an unbound cache service.
	 */
	private CacheItem.CacheStatus getCacheStatus(String currentFile) {
		return audioCacheService != null ? audioCacheService.getStatus(currentFile) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Acts only when the service is on this playlist and this track. It marks the file PAUSED in
	 * the cache before sending PAUSE, so the stored status is right even if this screen stops
	 * first.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null) {
			return;
		}
		boolean isPlaylistFile = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
		if (!isPlaylistFile) {
			return;
		}
		if (audioCacheService != null) {
			String currentFile = getCurrentFile();
			audioCacheService.setStatus(currentFile, CacheItem.CacheStatus.PAUSED);
		}
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Milliseconds, in the same units as the player; 0 if the seek bar is not in the layout.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Hands this playlist to the bound service, then chooses how to play the shown item. Local and
	 * asset files are played directly. For remote non-live files it plays from cache if available,
	 * streams in STREAM mode, and otherwise starts a download. If the cache service is unbound,
	 * remote files cannot proceed and a toast is shown.
	 */
	private void playWithMode(PlayerType playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocal() || item.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar's position, so a position dragged or restored
			// while idle is honoured. It is also stored in the cache for later resumes.
			int mSecondsPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", mSecondsPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, mSecondsPosition);
			}
            setStatusState(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}
		if (!item.type.isLiveStream() && item.isRemote()) {
			if (audioCacheService == null) {
				Toast.makeText(Podcast12455_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			String fileName = item.uri;
			boolean fileCached = audioCacheService.isAvailable(fileName);
			if (fileCached) {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				int mSecondsPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", mSecondsPosition);
				audioCacheService.setProgress(item.uri, mSecondsPosition);
	            // STREAMING is shown only if the service is already on this file and streaming;
	            // otherwise PLAYING.
	            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
				startAudioService(intent);
				return;
			}

			if (playMode == PlayerType.STREAM) {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				int mSecondsPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", mSecondsPosition);
				audioCacheService.setProgress(item.uri, mSecondsPosition);
				// Mirrors the line above: PLAYING only if the service is already on this file and
				// playing from cache; otherwise STREAMING.
				setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
				startAudioService(intent);
				return;
			}

			// selected mode is download, but file is not yet downloaded
			boolean downloadable = isDownloadable(fileName);
			if (downloadable) {
				// An empty URI cannot be downloaded, so it quits silently.
				if (fileName == null || fileName.length() <= 0) {
					return;
				}
				if (!StorageUtils.isExternalStorageAvailable()) {
					Toast.makeText(Podcast12455_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					return;
				}
				// The seek position is saved before the download, so playback after it resumes
				// there.
				audioCacheService.setProgress(item.uri, getSeekPosition());
				boolean result = audioCacheService.download(fileName, true);
				// A false return means the download did not start, and a toast reports it.
				if (!result) {
					Toast.makeText(Podcast12455_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}
    
    /**
     * Works out the wanted visibility of the download, cancel and delete items and invalidates the
     * menu only if one actually changed. This keeps frequent progress broadcasts from rebuilding
     * the menu each time. Invalidating leads to onPrepareOptionsMenu, which sets these items again
     * under its own conditions.
     */
    private void updateMenuItems() {
		boolean visibleStateChanged = false;
    	if (audioCacheService != null && playlist != null) {
    		String currentFile = getCurrentFile();
    		AudioItem item = playlist.getItem(trackIndex);
    		// Downloading applies only to remote items the cache does not hold yet.
    		boolean canDownload = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFile);
    		if (downloadItem != null) {
    			boolean visible = downloadItem.isVisible();
    			boolean shouldBeVisible = canDownload && isDownloadable(currentFile);
    			if (visible != shouldBeVisible) {
    				downloadItem.setVisible(shouldBeVisible);
    				visibleStateChanged = true;
			}
		}
    		if (cancelDownloadItem != null) {
    			boolean visible = cancelDownloadItem.isVisible();
    			boolean shouldBeVisible = canDownload && isDownloading(currentFile);
    			if (visible != shouldBeVisible) {
    				cancelDownloadItem.setVisible(shouldBeVisible);
    				visibleStateChanged = true;
			}
		}
    		if (deleteItem != null) {
    			boolean visible = deleteItem.isVisible();
    			boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile());
    			if (visible != shouldBeVisible) {
    				deleteItem.setVisible(shouldBeVisible);
    				visibleStateChanged = true;
			}
		}
    	}
    	else {
    		if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			visibleStateChanged = true;
			}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			visibleStateChanged = true;
			}
    		if (deleteItem != null && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
    			visibleStateChanged = true;
			}
    	}
    	if (visibleStateChanged) {
    		supportInvalidateOptionsMenu();
    	}
    }

    /**
     * The item is shown only while the service plays this playlist and its current track differs
     * from the one on screen.
     */
    private void updateGoToTrackItem() {
    	if (goToTrackItem == null) {
    		return;
    	}
		boolean isVisible = goToTrackItem.isVisible();
		boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
		if (isVisible != shouldBeVisible) {
			goToTrackItem.setVisible(shouldBeVisible);
			supportInvalidateOptionsMenu();
		}    	
    }

    /**
     * Looks the seek bar up afresh and, with a service bound, fills it from the live player if the
     * service is prepared on this track, or else from the stored position. It then installs the
     * drag listener and sets the buttons. Nothing happens without a seek bar or a bound service.
     */
    private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
    		boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    		boolean currentTrackIsInService = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
    		if (audioService.isPrepared() && currentTrackIsInService) {
        		// getDuration is in milliseconds here, and it replaces the maximum showTrack
        		// derived from item.duration.
        		seekBar.setMax(audioService.getDuration());
        		int mSecondsPosition = audioService.getPosition();
        		if (mSecondsPosition > 0) {
        			seekBar.setProgress(mSecondsPosition);
        			String elapsedTimeText = TimeFormatter.formatTime(mSecondsPosition);
        			setCurrentTimeText(elapsedTimeText);
        		}
        		else {
        			seekBar.setProgress(0);
        			String elapsedTimeText = "0:00";
        			setCurrentTimeText(elapsedTimeText);
        		}

        		int duration = audioService.getDuration();
        		String totalTimeText = "0:00";
        		if (duration > 0) {
            		totalTimeText = TimeFormatter.formatTime(duration);
        		}
    			setTotalTimeText(totalTimeText);

        		if (audioService.isPlaying()) {
        			// Starts the once-a-second progressUpdater chain, which reposts itself only
        			// while the service is playing.
        			seekBar.postDelayed(progressUpdater, 1000);
        		}
    		}
    		else {
        		AudioItem item = null;
        		if (playlist != null) {
        			item = playlist.getItem(trackIndex);
        		}
    			if (audioCacheService != null && item != null) {
	        		int mSecondsPosition = audioCacheService.getProgress(item.uri);
	        		if (mSecondsPosition > 0) {
	        			seekBar.setProgress(mSecondsPosition);
	        			String elapsedTimeText = TimeFormatter.formatTime(mSecondsPosition);
	        			setCurrentTimeText(elapsedTimeText);
	        		}
	        		else {
	        			seekBar.setProgress(0);
	        			String elapsedTimeText = "0:00";
	            		setCurrentTimeText(elapsedTimeText);
	        		}
	        	}
    			else {
	    			seekBar.setProgress(0);
    			}
    		}

    		// Setting a listener replaces the one from an earlier call, so repeated calls leave
    		// one listener.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        @Override
		        public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
			    		boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			    		boolean currentTrackIsInService = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
			    		// A drag seeks the player only when the service is on this track.
			    		// Otherwise only the shown time and the stored position change, and
			    		// playWithMode starts from there later.
			    		if (currentTrackIsInService) {
		    				audioService.seekTo(progress);
			    		}
		        		String elapsedTimeText = TimeFormatter.formatTime(progress);
		        		setCurrentTimeText(elapsedTimeText);
                        if (audioCacheService != null) {
	                    	String currentFile = getCurrentFile();
	                    	audioCacheService.setProgress(currentFile, progress);
                        }
					}
		        }

		        @Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
		    });
    		// The pause button is shown only when the service is playing this very track.
    		updateControls(audioService.isPlaying() && currentTrackIsInService);
    	}
    }

	/**
	 * Zeroes the seek bar and shows 0:00; the maximum is not changed.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		String elapsedTimeText = "0:00";
		setCurrentTimeText(elapsedTimeText);
	}

    /**
     * Runs on the UI thread via the seek bar's post queue. It refreshes position and time while
     * the service is on this track, and reposts itself every 1000 ms only while playing. Once
     * paused, one last refresh runs and the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrackIsInService = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                if (currentTrackIsInService) {
            		int mSecondsPosition = audioService.getPosition();
            		if (mSecondsPosition > 0) {
            			seekBar.setProgress(mSecondsPosition);
            			String elapsedTimeText = TimeFormatter.formatTime(mSecondsPosition);
                		setCurrentTimeText(elapsedTimeText);
            		}
            		else {
            			seekBar.setProgress(0);
            			String elapsedTimeText = "0:00";
                		setCurrentTimeText(elapsedTimeText);
            		}
                }
            	if (audioService.isPlaying()) {
	    			seekBar.postDelayed(this, 1000);
            	}
        		
        	}
        }
    };

	/**
	 * Calls blinker.start(), and its runnable flips currentTimeText visibility. It is used for the
	 * Paused state.
	 */
	private void stopBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Calls blinker.stop() and leaves the time visible. It needs currentTimeText to have been
	 * looked up, otherwise nothing happens.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The order matters. The playlist and track come first so showTrack has data; the bindings and
	 * receivers follow; updateSeekBar comes last, and it does nothing if the service has not
	 * connected yet, as onServiceConnected calls it again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast12455_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
	    	int trackIndexToShow = -1;
			// A trackIndex kept across stop and start, or restored in onCreate, takes precedence
			// over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				trackIndexToShow = trackIndex;
		    	showTrack(trackIndexToShow);
			}
			else {
		        Intent intent = getIntent();
		        if (intent != null) {
					trackIndexToShow = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (trackIndexToShow != -1) {
		        		showTrack(trackIndexToShow);
		        	}
		        }
			}
		}

		playerMode = PodcastPreferences.getPlayMode(this);
        
    	// Binding alone with BIND_AUTO_CREATE creates the audio service for as long as it is
    	// bound. It is started for real only when playback begins in startAudioService.
    	if (!serviceBound && !serviceBindRequested) {
	        serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}		
        
    	if (!audioCacheBound && !audioCacheBindRequested) {
	        audioCacheBindRequested = true;
	    	Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	// The cache service is both started and bound, so it keeps running after this screen
	    	// unbinds.
	    	startService(intent);
	        bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    	}
    	else {
    		// Already bound from before, so no new onServiceConnected will arrive; the cache file
    		// setup is repeated here instead.
    		if (audioCacheBound) {
    			if (audioCacheService != null) {
	                audioCacheService.setCurrentFile("audio_cache.dat");
	                audioCacheService.preloadFile("Podcast12455_cache.dat");
    			}
    		}
    	}

        // establish connections between UI and services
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
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        
		// Fills the seek bar only if the audio service is already bound.
		updateSeekBar();
	}

	/**
	 * Saves the cache while audioCacheService is still set, then unbinds both services and
	 * unregisters all receivers. Every flag is reset so the next onStart binds and registers
	 * again.
	 */
	@Override
    public void onStop() {
    	super.onStop();
    	AudioCacheService.requestCacheSave(this, audioCacheService);
    	if (serviceBound) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
            serviceBindRequested = false;
    		audioService = null;
    	}
    	if (audioCacheBound) {
    		unbindService(audioCacheServiceConnection);
    		audioCacheBound = false;
    		audioCacheBindRequested = false;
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

		// Cleared so the next start looks the views up again instead of using stale references.
		statusText = null;
		seekBar = null;
    }
    
	/**
	 * The track index is read back in onCreate from the "Track" key, not here.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() { 
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Builds the long-press menu of the playback buttons, using ids 11 to 19 that
	 * onContextItemSelected handles. For a remote file not yet cached it offers download, cancel,
	 * stream, pause and stop as they apply; otherwise play, pause and stop. Rewind and delete are
	 * then added by seek position and cache state. Nothing beyond the header appears while the
	 * cache service is unbound or there is no playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFile())) {
	    		if (Podcast12455_Episode.downloadEnabled && isDownloadable(getCurrentFile())) {
	    			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	    			addMenuItem(menu, 12, R.string.audio_context_menu_download);
	    		}
	    		if (isQueuedOrDownloading(getCurrentFile())) {
	    			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    		}
	    		boolean streamable = true;
	    		String currentFile = getCurrentFile();
	    		if (audioCacheService != null) {
	    			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);
	    			// Streaming is not offered while the file is already streaming, downloading,
	    			// downloaded, playing or paused.
	    			if (cacheStatus == CacheItem.CacheStatus.STREAMING || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.PAUSED) {
	    				streamable = false;
	    			}
	    		}
	    		if (streamable) {
	    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	    		}
	    		if (isPlayingCurrent() && audioService.isPlaying()) {
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    		}
	    	}
	    	else {
	    		if (audioService == null) {
	    			// With no service bound, isPlayingCurrent is false, so the first operand is
	    			// true and Play is added without calling audioService.
	    			if (!isPlayingCurrent() || !audioService.isPlaying()) {
	    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    			}
	    		}
	    		else {
	    			if (!isPlayingCurrent() || !audioService.isPlaying()) {
	    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    			}
	    			if (isPlayingCurrent() && audioService.isPlaying()) {
	    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    			}
	    			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
	    				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    			}
	    		}
	    	}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isAvailable(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	/**
	 * Adds an item only if its id is not already present, which prevents duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int index, int stringResourceId) {
		if (menu.findItem(index) == null) {
			menu.add(0, index, 0, stringResourceId);
		}
	}
	/**
	 * Unlike isCurrentTrack, this checks the service's own currentTrackIndex and requires the
	 * bound service to hold the same playlist.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Handles the ids 11 to 19 from onCreateContextMenu. While the cache service is unbound,
	 * download and delete go to it as intents that carry the file URI, and cancel does nothing.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 12:
        	if (audioCacheService != null) {
	        	audioCacheService.download(getCurrentFile(), false);
        	}
        	else {
            	Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
            	intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                startService(intent);
        	}
            return true;
        case 11: // Download and Play
        	if (playlist == null) {
        		return true;
        	}
        	AudioItem currentItem = playlist.getItem(trackIndex);
        	if (currentItem == null) {
        		return true;
        	}
        	// A fresh request code keeps this PendingIntent from being matched to and reused for
        	// an earlier one with an equal intent, so each download carries its own play target.
        	int requestCode = RequestCodes.next();
	    	PendingIntent autoPlayIntent = Podcast12455.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
        	if (audioCacheService != null) {
	        	audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
        	}
        	else {
            	Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
            	intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
            	intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
        	}
	        getActivityTitleForAnalytics();
	        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12455");
            return true;
        case 13: // Cancel download
        	if (audioCacheService != null) {
	        	audioCacheService.cancelDownload(getCurrentFile());
        	}
            return true;
        case 14: // Stream
			playWithMode(PlayerType.STREAM);
	        getActivityTitleForAnalytics();
	        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12455");
			return true;
        case 15: // Play
			playWithMode(playerMode);
	        getActivityTitleForAnalytics();
	        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12455");
			return true;
        case 16: // Pause
        	// Pause, like Stop below, is checked again at selection time because playback may have
        	// changed since the menu was built.
        	if (isPlayingCurrent()) {
        		pausePlayback();
        	}
    		return true;
        case 17: // Stop
        	if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
        	}
    		return true;
        case 18: // Rewind to Start
        	if (isPlaylistActive()) {
        		audioService.seekTo(0);
	            if (audioCacheService != null && playlist != null) {
	                // The stored position is cleared for the playlist's current item, which is the
	                // service's track, not necessarily the one shown.
	                AudioItem rewindItem = playlist.getCurrentItem();
	                if (rewindItem != null) {
	                	audioCacheService.setProgress(rewindItem.uri, 0);
	                }
	            }
        		// The bar is zeroed only if the shown track is the one just rewound.
        		if (getSeekBar() != null && isPlayingCurrent()) {
	    			seekBar.setProgress(0);
	        		String elapsedTimeText = "0:00";
	        		setCurrentTimeText(elapsedTimeText);
        		}
        	}
    		return true;
        case 19:
        	if (audioCacheService != null) {
	        	audioCacheService.deleteDownload(getCurrentFile());
        	}
        	else {
            	Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            	intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                startService(intent);
        	}
            return true;
        }
        return super.onContextItemSelected(item);
    }

	/**
	 * A toolbar colour of -1 leaves the backgrounds alone. The icon colour is passed on as is, and
	 * -1 there means the theme-derived tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newIconColor) {
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout mediaLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaLayout != null) {
	            mediaLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(newIconColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
    public void onBackPressed() {
		// finish() runs before the default back handling, so this screen closes even if the parent
		// would handle back differently.
		finish();
		super.onBackPressed();
		return;
    }

	/**
	 * Replaces the stored intent so later getIntent calls see the new one. The manager's playlist
	 * is taken if there is one, and the requested track is shown; -1 keeps the current one.
	 */
	@Override
    public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast12455_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndexToShow = intent.getIntExtra("TRACK_INDEX", -1);
        	if (trackIndexToShow != -1) {
        		showTrack(trackIndexToShow);
        	}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back under the same key.
		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Inflates the playback controls into the stub and registers the buttons for the long-press
	 * menu. It then resolves analyticsId and picks the track to show. On a new instance the
	 * playlist is still null here, so the track is actually shown in onStart, from the restored
	 * trackIndex or from the intent's TRACK_INDEX.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast12455_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1); // no reference is kept; the views are looked up by id
			View controlsView = stub.inflate();
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
		}
    	if (buttonsView != null) {
    		// the playback buttons open a context menu when long-clicked
    		registerForContextMenu(buttonsView);
    	}

		if (analyticsId == -1) {
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12455");
		}

    	int trackIndexToShow = -1;
    	if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }	
		if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
				trackIndexToShow = intent.getIntExtra("TRACK_INDEX", -1);
				// The playlist is refetched from the manager before showTrack, which returns at
				// once if the manager has none.
				playlist = Podcast12455_PlaylistManager.getCurrentPlaylist();
	        	showTrack(trackIndexToShow);
	        }
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // target media volume
		// Gives the controls a theme-derived tint until onToolbarSwatchReady supplies a colour.
		applyToolbarColor(-1);
	}

	/**
	 * Keeps references to the four dynamic items so the update methods can change them without
	 * rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    goToTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null) {
			    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	    item.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
		}
		else {
			menu.removeItem(R.id.share);
		}
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes the dynamic items each time the menu is prepared. Go-to-track needs the bound
	 * service on this playlist, a current index other than -1, and one different from the shown
	 * track. The download items also need downloadEnabled and a bound cache service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToTrackItem.setVisible(false);
			}
			else {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isPlaylistActive && currentTrack != -1 && (currentTrack != trackIndex));
			}
		}
		
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
    		boolean canDownload = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
			}
		}
		else {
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
	 * Handles the toolbar actions. Rewind and stop act only while the service plays this playlist;
	 * download and delete fall back to intents while the cache service is unbound.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
    	Intent intent = null;
        switch (item.getItemId()) {
            case R.id.rewind:
            	if (isPlaylistActive()) {
            		audioService.seekTo(0);
		            if (audioCacheService != null && playlist != null) {
		                AudioItem audioItem = playlist.getCurrentItem();
		                if (audioItem != null) {
		                	audioCacheService.setProgress(audioItem.uri, 0);
		                }
		            }
            		if (getSeekBar() != null && isPlayingCurrent()) {
		    			seekBar.setProgress(0);
		        		String elapsedTimeText = "0:00";
		        		setCurrentTimeText(elapsedTimeText);
            		}
            	}
        		return true;
            case R.id.goto_current_track:
            	if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						showTrack(position);
						return true;
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
            	}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
            case R.id.download:
            	if (audioCacheService != null) {
		        	audioCacheService.download(getCurrentFile(), false);
            	}
            	else {
                	intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                	intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                	intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
            	}
                return true;
            case R.id.cancel_download:
            	if (audioCacheService != null) {
		        	audioCacheService.cancelDownload(getCurrentFile());
            	}
                return true;
            case R.id.delete:
            	if (audioCacheService != null) {
		        	audioCacheService.deleteDownload(getCurrentFile());
            	}
            	else {
                	intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                	intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    startService(intent);
            	}
                return true;
            case R.id.stop:
            	if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
            	}
        		return true;
            // Builds "Title (artist, album, date) uri", leaving out empty parts and any date that
            // fails to parse. For example, a title T with artist A, album B and uri U gives "T (A,
            // B) U". If the playlist has no item at trackIndex, titleText becomes "".
            case R.id.share:
            	Intent shareIntent;
        		String shareText = "";
        		String titleText = getTitle().toString();
                if (playlist != null) {
                	AudioItem shareItem = playlist.getItem(trackIndex);
                	if (shareItem != null) {
                		String sharedName = shareItem.title;
    					String artist = shareItem.artist;
    					String album = shareItem.album;
    					String date = shareItem.date;
    					boolean hasArtist = artist != null && artist.length() > 0;
    					boolean hasAlbum = album != null && album.length() > 0;
    					boolean hasDate = date != null && date.length() > 0;
                		if (hasArtist || hasAlbum || hasDate) {
            				sharedName += " (";
        					if (hasArtist) {
        						sharedName += artist;
        						if (hasAlbum) {
        							sharedName += ", " + album;
        						}
        						if (hasDate) {
        							java.util.Date parsedDate = DateParser.parse(date);
        							if (parsedDate != null) {
        		                        String dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        								sharedName += ", " + dateText;
        							}
        						}
        					}
        					else if (hasAlbum) {
        						sharedName += album;
        						if (hasDate) {
        							java.util.Date parsedDate = DateParser.parse(date);
        							if (parsedDate != null) {
        		                        String dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        								sharedName += ", " + dateText;
        							}
        						}
        					}
        					else if (hasDate) {
        						java.util.Date parsedDate = DateParser.parse(date);
        						if (parsedDate != null) {
        	                        String dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        							// With only a date, no separator is placed before it.
        							sharedName += dateText;
        						}
        					}
            				sharedName += ")";
                		}
                	    sharedName += " ";
                	    sharedName += shareItem.uri;
                	    shareText = sharedName;
                	}
                	titleText = shareText;
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	// The result is wrapped in the listening_to string and offered to any app that
            	// accepts plain text.
            	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
				startActivity(shareIntent);
				return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
		// Uses the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the activity title string; the analytics events send a fixed label instead of
		// this return value.
		return getString(R.string.Podcast12455_activity_title);
	}
}
