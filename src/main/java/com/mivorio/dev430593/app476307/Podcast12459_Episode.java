/*
 * Shows one podcast episode from a playlist and drives its playback, download and cache controls.
 * In onStart it binds to AudioService for playback and to AudioCacheService for downloaded files,
 * saved positions and cache status, and it unbinds in onStop. Each connection callback fills its
 * service field, and every helper checks both fields for null, because either service may connect
 * first or not at all. Three local broadcast receivers turn service events for the current file
 * into status text, seek bar position, download bar and menu visibility. showTrack is the central
 * path: it sets trackIndex and redraws every view from the playlist item, the cache and the player
 * state, and most guards compare playlist and trackIndex with the service's playlist and
 * currentTrackIndex.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast12459_Episode extends MivorioActivity {

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

	/**
	 * Index of this screen in the app's activity list. It is looked up once in onCreate and used
	 * to name the screen in the "Show Track" analytics event; -1 means not yet looked up.
	 */
	int categoryId = -1;

    /**
     * Menu items cached by onCreateOptionsMenu so broadcasts can change their visibility later.
     * They stay null until the menu exists, so each use checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// current track
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 until showTrack accepts an index. It is
	 * saved under "Track" for recreation and compared with the service's currentTrackIndex to tell
	 * whether the service is on this episode.
	 */
	private int trackIndex = -1;

	/**
	 * Read by onCreateOptionsMenu: true keeps the share item pinned to the toolbar, false removes
	 * it from the menu.
	 */
	private boolean showShareOption = true;

	/**
	 * Set by playerConnection once the service is bound, and cleared on disconnect and in onStop,
	 * so every use checks it for null.
	 */
	private AudioService audioService;
	private boolean playerServiceBound;
	/**
	 * True while a bindService call for the player has not yet connected. onStart and
	 * startAndBindService check it so they do not bind twice.
	 */
	private boolean playerBindingPending;
	/**
	 * Reread from PodcastPreferences on each onStart; playTrack streams an uncached remote file
	 * only when this is STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Reconciles this screen's playlist with the one the player service holds, then brings the
	 * controls in line with the service's state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// The binder holds a reference that can yield null; in that case nothing is marked
			// bound and the screen keeps working without the player.
			audioService = (AudioService) b.serviceReference.get();
			if (audioService != null) {
				playerServiceBound = true;
				refreshPlayback();

                if (playlist != null) {
                    // Four cases: the service has no items, so this playlist is handed over; it
                    // holds the same playlist, so its instance is adopted and both sides share one
                    // current index and state; it holds another playlist that is idle, so that
                    // playlist is replaced; or it holds another playlist that is still active, so
                    // it is left alone.
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Tags the service with player type 2, the value the STATE_CHANGED
                        // receiver and the adoption check below compare against.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(pl)) {
                        // the service already holds this playlist
                        playlist = pl;
                    } else if (!(pl.state == AudioService.PlaybackState.Preparing
                            || pl.state == AudioService.PlaybackState.Playing
                            || pl.state == AudioService.PlaybackState.Paused)) {
                        // A different playlist is replaced only when it is not preparing, playing
                        // or paused, so a playlist still in use in the service is left in place.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto-current-track item depends on whether the playlists are now shared,
                    // so the menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on the very item shown, the current time starts
                    // blinking, the same cue the Paused broadcast gives.
                    if ((audioService != null)
                            && (playlist.getCurrentIndex() == trackIndex)
                            && (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if ((curItem != null) && (curItem.isSameAs(audioService.getCurrentItem()))) {
                            // show paused state
                            startBlink();
                        }
                    }
                } else {
                    // With no playlist of our own, the service's playlist is adopted only if it is
                    // non-empty and of player type 2. Its owner must also match this class, either
                    // by full name or by the class name containing classNameFragment. The screen then
                    // jumps to the service's current index.
                    Playlist pl = audioService.getPlaylist();
                    if ((pl != null)
                            && (pl.size() > 0)
                            && (audioService.getPlayerType() == 2)
                            && ((getClass().getName().equals(pl.activityClassName)) || (getClass().getName().contains(pl.classNameFragment)))) {
                        playlist = pl;
                        // Jumps the screen to the episode the service is on, e.g. to index 4 if
                        // the service is on its fifth item.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference so every guard treats the player as absent until it connects
			// again.
			playerServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Set in cacheConnection and cleared on disconnect and in onStop. The pending flag stops
	 * onStart from binding again while a bind is in flight.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindingPending;

	private AudioCacheService audioCacheService;
	/**
	 * Once the cache service connects, it selects the cache files, then shows the current track's
	 * cache status and saved position and refreshes the menu.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			// Marked bound before the null check, so onStart does not bind again while the
			// connection exists even if the reference came back empty.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// current cache file
				audioCacheService.setCurrentFile("audio_cache.dat");
				// preloads podcast-specific file cache
				audioCacheService.preloadFile("Podcast12459_cache.dat");

				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						// update cache status text
						updateCacheState(currentTrack.uri);

						// fetch playback position from audio service (preferable) or cache
						boolean wasRestored = false;
						// When the player service is on this very track of the same playlist, the
						// seek bar keeps the live position the player connection drew. Otherwise
						// the position saved in the cache is restored.
						if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex)) {
							wasRestored = true;
						}
						if (!wasRestored) {
							restoreProgress(currentTrack.uri);
						}
					}
					
					// Menu items need both the cache service and the playlist, and these are only
					// known to be ready here.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Static flag read by onPrepareOptionsMenu and onCreateContextMenu; the download entries
	 * appear only while it is true.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Each receiver is non-null only while registered: onStart registers it only when it is null,
	 * and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens that count as this activity's parent, read from a string
		// array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker, passing the fixed key "material".
		return Podcast12459_Episode.navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported with analytics events, taken from the same string resource as the toolbar
        // title.
        return getString(R.string.Podcast12459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the delayed
     * status reset after a delete, run on the UI thread.
     */
    private final Handler handler = new Handler();
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Swatch color last applied to the controls and header backgrounds.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and the colour of the time, status, track and date labels;
	 * applyColor replaces this starting value.
	 */
	private int iconColor = -536870913;
	/**
	 * Created once so updatePlayPauseButtons can swap the click action of the buttons view between
	 * the same two listener objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * A swatchColor of -1 means no swatch, so both backgrounds keep their colour. The text colour
	 * is always passed on, and applyColor treats -1 as a request for the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColor(swatchTextColor);
	}

	/**
	 * With -1 the toolbar theme's text colour is used. If the theme attribute resolves to 0,
	 * iconColor keeps its previous value. Any other value is used as given, and the result is
	 * applied to both icons and five labels.
	 */
	private void applyColor(int color) {
		if (color == -1) {
			// no color given - use theme color
			int res = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (res != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, res));
			}
		} else {
			iconColor = color;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with iconColor.
			playView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView curView = (TextView) findViewById(R.id.time_current);
		if (curView != null) {
			curView.setTextColor(iconColor);
		}
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(iconColor);
		}
		TextView totView = (TextView) findViewById(R.id.time_total);
		if (totView != null) {
			totView.setTextColor(iconColor);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(iconColor);
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(iconColor);
		}
	}
	
	/**
	 * Handles download progress, cancel and error broadcasts for the file on screen; other actions
	 * fall through without effect.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// update download progress
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				// Events for other files are dropped. getCurrentFile returns an empty string when
				// no track is shown, and empty names are rejected first, so nothing matches then.
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
				
				// A total of 0 means the size is unknown, so only the byte count is shown and the
				// bar is left as it was. Both bar values go through toProgressUnits, so max and
				// progress share one scale.
				if (totalBytes > 0) {
					String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusText(text);
					
					// showDownloadProgress hides the bar itself once progress reaches max.
					showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
				} else {
					String text = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					setStatusText(text);
				}
				
				// update menu items
				updateMenuItems();
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// update status icon
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				// A cancelled download has no progress left to show, so the bar is hidden and the
				// menu goes back to offering a download.
				updateStatusText(CacheItem.CacheStatus.CANCELLED);
				
				hideDownloadProgress();
				
				updateMenuItems();
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				// update status icon
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				// A message from the downloader is shown inside error_message; with none, the
				// generic ERROR label is used.
				if ((error != null) && (error.length() > 0)) {
					setStatusText(context.getString(R.string.error_message, error));
				} else {
					updateStatusText(CacheItem.CacheStatus.ERROR);	
				}
				
				hideDownloadProgress();
				
				updateMenuItems();
			}			
		}
	}
	
	/**
	 * Applies player broadcasts to the controls: state changes, position ticks, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // Only a broadcast from player type 2 whose current item is the playlist's current
                // item, with that index equal to trackIndex, drives the controls. Any other state
                // change leaves this episode idle: the position is reset and then restored from
                // the cache, and the pause button and blinking are cleared.
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (currentAudioItem != null) &&
                            (playlist.getCurrentIndex() == trackIndex) &&
                            (currentAudioItem.isSameAs(playlist.getCurrentItem()))) {
                    // stateString must be a PlaybackState name; valueOf throws on null or on an
                    // unknown name.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        refreshPlayback(); // update seek bar and current time
                        stopBlink();
                        // The cache status, e.g. DOWNLOADED, wins over the plain PLAYING label
                        // whenever the cache knows the file.
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped) {
                        // A stopped track shows 0:00 rather than the last position.
                        resetProgress(); // resets seek bar and time (to 0:00)
                        stopBlink();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote track the cache does not hold,
                            // because cached or local audio needs no network wait.
                            if ((currentTrack != null) && (currentTrack.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isAvailable(currentTrack.uri)))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playback starts, the goto-current-track item may need to appear or
                    // disappear.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    restoreProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// update seek bar position
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Only position ticks for the file on screen move the seek bar.
				if (isCurrentFile(fileName)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					}
					
					// update cache
					if (audioCacheService != null) {
						// Storing each tick keeps the cache position current, so restoreProgress
						// can show it later without the service.
						audioCacheService.setProgress(fileName, seekPos);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// update track info
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when it plays this screen's playlist and
				// the index actually changed.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// Shown only while the player is bound; the broadcast carries no file name to
				// match.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);	
				}
			}
 		}
	}
	
	/**
	 * Reacts to cache service events for the file on screen, plus LOADED for the two cache files
	 * this screen selects.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// LOADED for either cache file chosen in cacheConnection can change which files are
			// available, so the menu is refreshed.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if ((filename != null) &&
					((filename.equals("audio_cache.dat")) || 
						(filename.equals("Podcast12459_cache.dat")))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				updateMenuItems();
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||				
				"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				// The file is complete, so the bar is hidden. saveProgress then marks it
				// DOWNLOADED in the cache, keeping the current playback position when the player
				// service is on this track.
				hideDownloadProgress();
				
				// The download item gives way to delete now that the file is cached.
				updateMenuItems();

				updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
				
				saveProgress(fileName);
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				// The deleted message stays for 4.5 seconds and is then replaced by the runnable
				// below.
				setStatusText(context.getString(R.string.status_deleted));

				if (handler != null) {
					// replace the message a few seconds later
					Runnable r = new Runnable() {
			 			@Override
			 			public void run() {
			 				// figure current status
			 				if (audioService != null) {
					 			if (audioService.isPlaying()) {
					 				updateStatusText(CacheItem.CacheStatus.PLAYING);
					 			} else if (audioService.isPaused()) {
					 				updateStatusText(CacheItem.CacheStatus.PAUSED);	
					 			} else {
					 				if (audioCacheService != null) {
					 					updateStatusText(audioCacheService.getStatus(getCurrentFile()));
					 				}
					 			}
			 				} else {
			 					// figure cache status
			 					if (audioCacheService != null) {
			 						updateStatusText(audioCacheService.getStatus(getCurrentFile()));
			 					}
			 				}
			 				
			 				updateMenuItems();
			 			}
			 		};
			
			 		// 4500 ms, the time the deleted message stays visible.
			 		handler.postDelayed(r, 4500);
				}
				
				// Posted right away, independent of the delayed status reset.
				Toast.makeText(Podcast12459_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				updateStatusText(CacheItem.CacheStatus.CANCELLED);
				
				updateMenuItems();
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
								
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0)) {
					setStatusText(context.getString(R.string.error_message, error));
				} else {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
				
				updateMenuItems();
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (fileName == null || 
					fileName.length() <= 0 || 
					!fileName.equals(getCurrentFile())) {
					return;
				}
				
				String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
				if (status != null) {
					// The extra must be a CacheStatus name; valueOf throws on an unknown name.
					CacheItem.CacheStatus itemStatus = CacheItem.CacheStatus.valueOf(status);
					
					updateStatusText(itemStatus);
					
					updateMenuItems();
				}
			}
		}
	}

	/*
	 * Player buttons
	 */
	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays with the mode from preferences, then records a Play analytics event.
		 */
		@Override
		public void onClick(View v) {
			playTrack(playMode);

			getActivityTitleForAnalytics();

			Analytics.trackEvent("Podcast " +
					"Episode",
					"Play",
					"Podcast12459");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pausePlayback itself checks that the service is on this track.
			pausePlayback();
		}
	}

	/**
	 * Looks views up lazily, because they come from the layout inflated into the stub. With
	 * isPlaying true only pause is visible and a tap on the buttons area pauses; with false only
	 * play is visible and a tap plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Cached on first lookup by onCreate or updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Does nothing unless trackIndex is a valid index into the playlist. Assets and local files
	 * start at once. Remote files play from the cache if cached, or stream in STREAM mode.
	 * Otherwise, if their cache status allows it, a download is requested. In every branch the
	 * seek bar position is written to the cache first, so playback or a later play resumes from
	 * there.
	 */
	private void playTrack(PlayerType playerType) {
		// Does nothing without a playlist or with a trackIndex outside it, e.g. -1.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			if (audioService != null) {
                // The service gets this playlist and is marked active before the PLAY intent, so
                // the intent's TRACK_INDEX refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isAsset() || item.isLocal()) {
					Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

					// SEEK_TO takes the seek bar position, so playback starts where the bar shows,
					// e.g. a restored 125000 resumes there instead of at 0:00.
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPos);
					// remember the seek position in the cache
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPos);
					}
					
					updateStatusText(CacheItem.CacheStatus.PLAYING);
					
					// Starting and binding also makes sure the controls are wired to the service.
					startAndBindService(intent);					
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isAvailable(item.uri)) {
	
							Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
							// remember the seek position in the cache
							if (audioCacheService != null) {
								audioCacheService.setProgress(item.uri, seekPosition);
							}
	
							// STREAMING when the service is already streaming this same file,
							// otherwise PLAYING.
							updateStatusText((audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
	
							startAndBindService(intent);						
						} else if (playerType == PlayerType.STREAM) {
							Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
							// remember the seek position in the cache
							if (audioCacheService != null) {
								audioCacheService.setProgress(item.uri, seekPosition);
							}
	
							updateStatusText((audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isPlayingFromCache()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
							
							startAndBindService(intent);
						} else if (isDownloadable(item.uri)) {
	
							String filename = item.uri;
							if ((filename != null) && (filename.length() > 0)) {							
								// Downloads go to external storage, so without it only an error
								// toast is shown.
								if (StorageUtils.isExternalStorageAvailable()) {
									int seekPos = getSeekPosition();
									if (audioCacheService != null) {
										// remember the seek position in the cache
										audioCacheService.setProgress(item.uri, seekPos);
										// download file
										if (!audioCacheService.download(filename, true)) {
											Toast.makeText(Podcast12459_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
								} else {	
									Toast.makeText(Podcast12459_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();	
								}
							}
						}
					} else {
						// Remote files need the cache service even to stream; without a binding
						// only an error is shown.
						Toast.makeText(Podcast12459_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();	
					}
				}
			}
		}
	}

	/**
	 * URI of the track on screen, or an empty string when there is none; every receiver filters
	 * its events by this value.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) {
				return currentTrack.uri;	
			}
		}
		
		return "";
	}

	/**
	 * Null and empty names never match, so an empty current file matches nothing.
	 */
	private boolean isCurrentFile(String filename) {
		return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFile())));
	}
	
	/**
	 * 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();
		
		if (seekBar != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Cached on first use and cleared in onStop.
	 */
	private TextView statusView;
	
	/**
	 * STOPPED and READY clear the label; every other status shows its own label.
	 */
	private void updateStatusText(CacheItem.CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusView != null) {
			// stopped and ready states show no text
			if ((status == CacheItem.CacheStatus.STOPPED) || 
				(status == CacheItem.CacheStatus.READY)) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Free text such as errors or "buffering", which bypasses the status labels.
	 */
	private void setStatusText(String statusText) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusView != null) {
			statusView.setText(statusText);
		}
	}
	
	/**
	 * The service is started first so it runs on its own terms and not only while bound. It is
	 * bound only once; when already bound, no new connection callback will come, so the controls
	 * are refreshed here.
	 */
	private void startAndBindService(Intent serviceIntent) {		
		startService(serviceIntent);	
		
		if (!playerServiceBound) {
			playerBindingPending = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayback();
		}
	}

	/**
	 * Pauses only when the service holds this playlist on this track, so pause can never stop
	 * another episode. PAUSED goes to the cache before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null) && 
				(playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) && 
				(audioService.currentTrackIndex == trackIndex)) {
			
			// sets paused status in cache
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Cached by getSeekBar, always reloaded by refreshPlayback and cleared in onStop.
	 */
	private SeekBar seekBar;

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);	
		}
		return seekBar;
	}

    /**
     * Each run of the blinker flips the current-time label between visible and invisible; it waits
     * until the label has been looked up.
     */
    private boolean blinkOn;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Used for the paused state, so a paused track shows a flashing current time.
     */
    private void startBlink() {
        if (blinker != null) blinker.start();
    }

    /**
     * The label is made visible again so a stop in mid-blink never leaves it hidden. Without a
     * label looked up, nothing is stopped.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts itself again every 1000 ms while the service plays. The chain ends once playback
     * pauses or stops, the service unbinds, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && 
				(audioService != null) &&
				(audioService.isPlaying() || audioService.isPaused())) {

				// The bar only follows the service when it is on this playlist and track; the loop
				// keeps running either way while the service plays.
				boolean isPlayingCurrentTrack = 
					((playlist != null) && 
					 (playlist.isSamePlaylist(audioService.getPlaylist())) && 
					 (audioService.currentTrackIndex == trackIndex));

				if (isPlayingCurrentTrack) {
					// set current time
					int currentPos = audioService.getPosition();
					// Positions of 0 or less show as 0 and "0:00".
					if (currentPos > 0) {
						seekBar.setProgress(currentPos);

						setCurrentTime(TimeFormatter.formatTime(currentPos));
					} else {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);			
				}
			}
		}
	};

	/**
	 * Zeroes the bar and label; callers restore a saved position afterwards when there is one.
	 */
	private void resetProgress() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);		
		}

		setCurrentTime("0:00");
	}
	
	/**
	 * Two paths fill the seek bar. If the service is prepared on this playlist and track, its
	 * duration becomes the max and its position the progress, and the 1 s loop starts while
	 * playing. Otherwise the position saved in the cache for the shown track is used. Either way
	 * the drag listener is installed and the buttons are set. It does nothing while the service is
	 * unbound.
	 */
	private void refreshPlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			
			boolean isPlayingCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
			
			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPos = audioService.getPosition();
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.formatTime(currentPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	
				int duration = audioService.getDuration();
				// A zero or unknown duration shows "0:00" as the total time.
				setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
	
				if (audioService.isPlaying()) {
					// Starts the progress loop, which then keeps itself going.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// restore state from current track
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}				
				if ((audioCacheService != null) && 
					(item != null)) {
					// get progress from track
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);

						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or a track the bar goes to 0, but the time label
					// keeps its text.
					seekBar.setProgress(0);
				}				
			}
			
			// Only drags by the user count. The service seeks only when it is on this track. The
			// position is always stored in the cache, so a later play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean isPlayingCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));						
						if (isPlayingCurrentTrack) {
							audioService.seekTo(progress);					
						}
						
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						// remember the seek position in the cache
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			
			// Pause shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);	
		}		
	}

	// applies the audio service's current state to the controls
	private void syncPlaybackState() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				// The service is on another track; this one shows as not playing.
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			// Mirrors the STATE_CHANGED handling, but reads the state straight from the service;
			// showTrack uses it to redraw after a track switch without waiting for a broadcast.
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlayback();
				stopBlink();
				updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				updateStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if ((currentTrack != null) && (currentTrack.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isAvailable(currentTrack.uri)))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Also the view the blinker toggles; looked up on first use.
	 */
	private TextView currentTimeView;
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Looked up on first use by setTotalTime.
	 */
	private TextView totalTimeView;
	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);		
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Compares with the playlist's own current index and needs no service, e.g. false when the
	 * playlist's current index is 3 and trackIndex is 1.
	 */
	private boolean isCurrentTrackIndex() {
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}
	
	/**
	 * True whenever the service holds this playlist positioned on trackIndex, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return ((audioService != null) &&
				(playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
					 (audioService.currentTrackIndex == trackIndex));		
	}

	/**
	 * Any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING may start a download, so e.g.
	 * CANCELLED or ERROR can be retried. It is false while the cache service is unbound.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus folderState = audioCacheService.getStatus(fileName);
		
		return (folderState != CacheItem.CacheStatus.QUEUED &&
				folderState != CacheItem.CacheStatus.DOWNLOADING &&
				folderState != CacheItem.CacheStatus.DOWNLOADED &&
				folderState != CacheItem.CacheStatus.PLAYING);
	}
	
	/**
	 * Only an active DOWNLOADING status counts; a QUEUED file returns false.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus folderState = audioCacheService.getStatus(fileName);
		
		return (folderState == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Counts queued files as well; it decides whether a cancel option is offered.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus folderState = audioCacheService.getStatus(fileName);
		
		return (folderState == CacheItem.CacheStatus.QUEUED ||
				folderState == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * True when the bound service holds this same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) && 
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	/**
	 * Visible when the service plays this playlist on a track other than the one shown. The menu
	 * is invalidated only when visibility actually changes.
	 */
	private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = ((audioService != null) &&
                    (trackIndex != -1) &&
                    (isPlaylistActive()) &&
                    (!isCurrentTrackIndex())) ? true : false;

            if (wasVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
	
	/**
	 * Changes visibility only where it differs and invalidates the menu once at the end, so
	 * frequent broadcasts such as download progress do not rebuild the menu each time.
	 * onPrepareOptionsMenu then works out the final visibility.
	 */
	private void updateMenuItems() {
		// download items need to be modified on the fly
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			// download is active if current track is a remote file that is not cached
			String filename = getCurrentFile();
            AudioItem currentTrack = playlist.getItem(trackIndex);
			// Download-related items apply only to a remote track that is not yet cached.
			boolean isDownloadActive = ((currentTrack != null) &&
					(currentTrack.isRemote()) &&
					(!audioCacheService.isAvailable(filename)));
			
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = (isDownloadActive && isDownloadable(filename));
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					changed = true;				
				}
			}

			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = (isDownloadActive && isDownloading(filename));
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				// Delete applies to a remote track whose file is in the cache.
				boolean isVisible = (currentTrack != null && currentTrack.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					changed = true;
				}
			}
		} else {
			// With no cache service or no playlist, all three items are hidden.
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
	 * A player service on this track supplies the position saved together with DOWNLOADED.
	 * Otherwise -1 marks that no position is known, and only the status is changed.
	 */
	private void saveProgress(String file) {
		if ((file != null) && 
			(audioCacheService != null) && 
			(playlist != null)) {
			// E.g. if the service is on this track at 42000, updateProgress stores 42000 with
			// DOWNLOADED; if it is elsewhere, only the status changes and the saved position
			// stays.
			int secs = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
			if (secs != -1) {
				audioCacheService.updateProgress(file, secs, CacheItem.CacheStatus.DOWNLOADED);
			} else {
				audioCacheService.setStatus(file, CacheItem.CacheStatus.DOWNLOADED);
			}
		}
	}
	
	/**
	 * Applies only positive saved positions; with none the bar is left as it was, which is why
	 * showTrack calls resetProgress first.
	 */
	private void restoreProgress(String filename) {
		// sync with cache
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				
				if (seekBar != null) {
					seekBar.setProgress(progress);
					
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}		
	}

	/**
	 * Leaves the label unchanged while the cache service is unbound.
	 */
	private void updateCacheState(String filename) {
		if (audioCacheService != null) {
			// update state
			updateStatusText(audioCacheService.getStatus(filename));
		}
	}

	/**
	 * Looked up lazily and shared with showDownloadProgress.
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
	 * The bar shows only while progress is below max, e.g. 40 of 100 is visible and 100 of 100
	 * hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);

			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);	
		}
	}

	private ProgressBar downloadProgress;

	/**
	 * Reused activity: the manager's current playlist replaces ours when it has one, and a
	 * TRACK_INDEX of -1 keeps the track on screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		
		if (intent != null) {
			setIntent(intent);

			// set new current playlist
			Playlist pl = Podcast12459_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * An index with no item changes nothing, not even trackIndex. Otherwise it redraws the text
	 * views, cache status, progress, menu and playback state in that order.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
            AudioItem item = playlist.getItem(index);
			if (item != null) {
				// update track index
				trackIndex = index;

				String title = item.title;
				String description = item.description;

				String dateStr = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					// has date, show it relative to now
					Date date = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (date != null) {
						dateStr = DateUtils.getRelativeTimeSpanString(
								date.getTime(), 
								currentDate.getTime(), 
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH |
								DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateStr = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				
				// track index
				TextView track = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The index is shown 1-based, e.g. index 0 of a 12-item playlist passes 1 and
					// 12 to the x_of_y string.
					String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (track != null) {
						track.setText(trackLabel);
						track.setVisibility(View.VISIBLE);
					}					
				} else {
					if (track != null) {
						track.setVisibility(View.GONE);
					}
				}
				
				// date
				TextView date = (TextView) findViewById(R.id.date_text);
				// The date view is hidden when no date text could be built.
				if ((dateStr != null) && (dateStr.length() > 0)) {
					if (date != null) {
						date.setText(dateStr);
						date.setVisibility(View.VISIBLE);
					}					
				} else {
					if (date != null) {
						date.setVisibility(View.GONE);
					}
				}
				
				// description
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the no_description text instead of leaving the
					// previous track's text.
					if (description != null) {
						descriptionView.setText(description);						
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}
				
				// artist section
				TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
				View authorLine = findViewById(R.id.artist_line);
				TextView authorTextView = (TextView) findViewById(R.id.artist_text);
				String authorText = "";
				if (authorText.length() > 0) {
					if (authorHeading != null) {
						authorHeading.setVisibility(View.VISIBLE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.VISIBLE);
					}
					if (authorTextView != null) {
						authorTextView.setText(authorText);
						authorTextView.setVisibility(View.VISIBLE);
					}					
				} else {
					if (authorHeading != null) {
						authorHeading.setVisibility(View.GONE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.GONE);
					}
					if (authorTextView != null) {
						authorTextView.setVisibility(View.GONE);
					}
				}
				
				// cache
				updateCacheState(item.uri);

				// download progress
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// total time
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The bar is reset before the saved position is restored, so the previous track's
				// position never carries over.
				resetProgress();
				restoreProgress(item.uri);
				
				updateGotoItem();

				updateMenuItems();
				
				// Runs last, so a service on this track overwrites the cached position with its
				// live state.
				syncPlaybackState();

				// analytics
				getActivityTitleForAnalytics();
				// Names the screen through categoryId and sends the track title as the event
				// label.
				Analytics.trackEvent("Podcast (" +
						AppUtils.getActivityName(this, categoryId) +
						")", "Show Track", title);
			}
		}
	}
	
	/**
	 * NONE while the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}
	
	/**
	 * The cache's status wins unless it is NONE, e.g. DOWNLOADED is shown instead of PLAYING,
	 * while NONE or an unbound cache gives the fallback.
	 */
	private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallbackState)
	{
		// if cache service exists, check if state available
		CacheItem.CacheStatus itemState = audioCacheService != null
				? audioCacheService.getStatus(filename)
				: CacheItem.CacheStatus.NONE;
				
		return (itemState != CacheItem.CacheStatus.NONE) ? itemState : fallbackState;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12459_activity_title);

        // inflate inner content view containing episode controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                // disable because the view is not available
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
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

        // find category ID and store it
		if (categoryId == -1) {
			categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12459");
		}

		// restore current track
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// set new current playlist
				playlist = Podcast12459_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}
		
		// onDelayedAdLoad loads the banner into this container again.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The theme colour is used until onToolbarSwatchReady supplies one.
		applyColor(-1);
	}

	/**
	 * Caches the goto, download, cancel and delete items for later visibility changes, and keeps
	 * or removes share depending on showShareOption.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// store specific items for customization
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		
		if (showShareOption) {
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs on each invalidation and sets the final visibility. Goto needs the shared playlist, and
	 * the download, cancel and delete items need downloadsEnabled plus the cache service and the
	 * playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// E.g. a playlist whose current index is 3 while track 1 is shown shows goto; an
				// index of -1 or equal to trackIndex hides it.
				gotoCurrentTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean isDownloadActive = ((currentTrack != null) &&
					(currentTrack.isRemote()) &&
					(!audioCacheService.isAvailable(filename)));

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadActive && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				// Cancel is offered for queued as well as running downloads.
				cancelDownloadItem.setVisible(isDownloadActive && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Seeks the service to 0 when it holds this playlist, and zeroes the cached position
			// of the playlist's current item. The seek bar moves only if that item is the one
			// shown.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// remember the seek position in the cache
					if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							audioCacheService.setProgress(currentTrack.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if ((seekBar != null) && (isPlayingCurrentTrack())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
				
			// Stops only a service playing this playlist, so another screen's audio is not stopped
			// from here.
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);				
				}
				
				return true;

			// Downloads through the bound service, or otherwise sends a DOWNLOAD intent that also
			// starts the service, with AUTOPLAY false.
			case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());						
                    // download now, do not play when complete
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
				
			// Needs the bound service; otherwise the tap is consumed with no effect.
			case R.id.cancel_download:
				if (audioCacheService != null) {					
					audioCacheService.cancelDownload(getCurrentFile());
				}
					
				return true;
				
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());	
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				
				return true;
				
			// Shows the playlist's current track, or a toast when there is no playlist or no
			// current index.
			case R.id.goto_current_track:
				int messageId = -1;
				if (playlist != null) {
					int newIndex = playlist.getCurrentIndex();
					if (newIndex != -1) {
						showTrack(newIndex);
						return true;
					} else {
						messageId = R.string.no_current_track;						
					}					
				} else {
                    messageId = R.string.error_no_playlist;
                }
				
				if (messageId != -1) {
					Toast.makeText(Podcast12459_Episode.this, messageId, Toast.LENGTH_LONG).show();
				}
				
				return true;
				
			// The text is built as "title (author, album, date) uri", leaving out missing parts,
			// e.g. "T (A, <date>) <uri>", or "T <uri>" with no metadata. Without a playlist the
			// activity title is shared, and with no track on screen the text is empty.
			case R.id.share:
                String sharedMessage = "";
                String titleString = getTitle().toString();
                String shareTitle = titleString;
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
						String trackTitle = currentTrack.title;
                        String authorString = currentTrack.author;
                        String groupString = currentTrack.album;
                        String dateString = currentTrack.date;

                        boolean hasAuthor = authorString != null && authorString.length() > 0;
                        boolean hasGroup = groupString != null && groupString.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        if (hasAuthor || hasGroup || hasDate) {
                            trackTitle += " (";
                            if (hasAuthor) {
                                trackTitle += authorString;
                                if (hasGroup) trackTitle += ", " + groupString;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasGroup) {
                                    trackTitle += groupString;
                                    if (hasDate) {
                                        Date date = DateParser.parse(dateString);
                                        if (date != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // Date only: the formatted date alone goes inside the brackets, e.g.
                            // "T (<date>) <uri>".
                            if (hasDate && !hasAuthor && !hasGroup) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
						trackTitle += " ";
						trackTitle += currentTrack.uri;

                        sharedMessage = trackTitle;
                    }
                    shareTitle = sharedMessage;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The built text is placed into the listening_to string and sent as plain text
				// through a share chooser.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
				intent = sendIntent;

				startActivity(intent);
                return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the long-press menu with ids 11 to 19, which onContextItemSelected handles. A remote
	 * uncached track gets download, cancel, stream, pause and stop options. Any other track gets
	 * play, pause and stop. Rewind and delete are added last, and nothing is added without the
	 * cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.isAvailable(getCurrentFile())) {
				
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					// add Download and download & play options
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				} 
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (canPlayStream(getCurrentFile())) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack() && ((audioService.isPlaying() || audioService.isPaused()))) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				
			} else {		

				if (audioService == null) {	
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isPlayingCurrentTrack() && ((audioService.isPlaying() || audioService.isPaused()))) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears only when the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);				
			}
			
			if ((audioCacheService.isAvailable(getCurrentFile()))) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already in the menu, so an item added by more than one branch appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

    /**
     * False while the cache service is unbound, so the stream option is then hidden.
     */
    private boolean canPlayStream(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);

            return ((cacheStatus != CacheItem.CacheStatus.STREAMING) &&
                    (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                    (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                    (cacheStatus != CacheItem.CacheStatus.PLAYING) &&
                    (cacheStatus != CacheItem.CacheStatus.PAUSED));
        }
        return false;
	}

	/**
	 * Ids 11 to 19 are the ones added in onCreateContextMenu; other ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: // download and play
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing one created earlier with the same intent.
                        int rc = RequestCodes.next();
                        PendingIntent playIntent = Podcast12459.createPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, rc);

                        if (audioCacheService != null) {
                            // With the service unbound, the same request goes as a DOWNLOAD intent
                            // with AUTOPLAY true and the play PendingIntent attached.
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();

                        Analytics.trackEvent("Podcast " +
                                "Episode",
                                "Play",
                                "Podcast12459");
                    }
				}

				return true;
				
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					// download now, do not play when complete
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);					
					startService(intent);
				}
				
				return true;
				
			case 13: // cancel download
				if (audioCacheService != null) {					
					audioCacheService.cancelDownload(getCurrentFile());
				}
				
				return true;
				
			case 14: // stream
				// Streams whatever mode preferences hold; playTrack still uses the cache when the
				// file is there.
				playTrack(PlayerType.STREAM);

                getActivityTitleForAnalytics();

				Analytics.trackEvent("Podcast " +
						"Episode",
						"Play",
						"Podcast12459");

                return true;
				
			case 15: // play
				// Uses the preferred mode, like the play button.
				playTrack(playMode);

                getActivityTitleForAnalytics();

				Analytics.trackEvent("Podcast " +
						"Episode",
						"Play",
						"Podcast12459");

				return true;
				
			case 16: // pause
				// Checked here as well as in pausePlayback, so pause acts only on this track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				
				return true;
				
			case 17: // stop
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);					
				}
				
				return true;
			
			// Same steps as the rewind option in the options menu.
			case 18: // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// remember the seek position in the cache
					if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							audioCacheService.setProgress(currentTrack.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if ((seekBar != null) && (isPlayingCurrentTrack())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				}
				return true;
			
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());	
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Puts the banner into the same container onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Set in onCreate; all three receivers are registered with and removed from this local
	 * manager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Fetches the playlist if needed and shows the saved or requested track, rereads the play
	 * mode, binds both services, registers the receivers and finally syncs the seek bar. The
	 * receivers are registered before any service broadcast can arrive for this session.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The manager's current playlist is used only when none is loaded, so a playlist adopted
		// from the service is kept.
		if (this.playlist == null) {
			this.playlist = Podcast12459_PlaylistManager.getCurrentPlaylist();	
		}
		if (this.playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					} 	
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The player is only bound, with no startService, so binding alone does not start
		// playback; the START action and player type 2 go along with the bind intent.
		if (!playerServiceBound && !playerBindingPending) {
			playerBindingPending = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);	
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it outlives this screen;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheServiceBound && !cacheBindingPending) {
			// Establish a connection with the service and bind it
			cacheBindingPending = true;
	        Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			// preloads podcast-specific file cache
			audioCacheService.preloadFile("Podcast12459_cache.dat");
		}
		
		// Register broadcast receiver
		if (audioReceiver == null) {
			// Player actions this screen listens for; the receiver handles four of them.
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
		}

		// Register broadcast receiver
		if (downloaderReceiver == null) {
			// Downloader actions; progress, cancel and error are the ones acted on.
			IntentFilter downloaderFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }			
		}

		if (cacheReceiver == null) {
			// Cache actions for the file on screen plus LOADED for the cache files.
			IntentFilter cacheFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }			
		}
		
		// sync with audio service
		refreshPlayback();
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
	 * Asks the cache service to save its data first, then unbinds both services, resets the flags
	 * so onStart binds again, and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// request cache save, in case it's dirty
		AudioCacheService.requestCacheSave(this, audioCacheService);
		
		// Detach player service
		if (playerServiceBound) {
			unbindService(playerConnection);
			playerServiceBound = false;
			playerBindingPending = false;
			audioService = null;
		}
		
		// Detach cache service
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindingPending = false;
			audioCacheService = null;
		}
		
		// Unregister broadcast receivers
		if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
		}
		
		if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
		}

		// Cleared so they are looked up again on the next start; a null seekBar also ends the
		// progress loop.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// record the current track to preserve it across recreation
		super.onSaveInstanceState(savedInstanceState);

		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
}
