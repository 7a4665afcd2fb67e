/*
 * Shows one podcast episode from a playlist and controls its playback and offline download. In
 * onStart the activity binds to AudioService, which plays the audio, and to AudioCacheService,
 * which handles downloads, cache status and saved positions, and it registers three local
 * broadcast receivers; onStop unbinds both services and unregisters the receivers. Broadcasts and
 * service callbacks update the seek bar, the play/pause buttons, the status text and the menu
 * items. trackIndex says which episode is shown, and it is compared with the service's playlist
 * and currentTrackIndex to decide whether service state applies to this screen. Either service
 * reference can be null before binding completes or after onStop, so most methods check it first.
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

/**
 * Episode detail screen. Most view references are looked up lazily and cached, and onStop clears
 * statusView and seekBar so that both are looked up again on the next start.
 */
public class Podcast12445_Episode extends MivorioActivity {

	/**
	 * Used as the label of the "Play" analytics events sent from the play button and the context
	 * menu.
	 */
	private static final String PLAYLIST_NAME = "Podcast12445";
	/**
	 * This podcast's cache file. It is preloaded into AudioCacheService on connect and on each
	 * later onStart, and LOADED broadcasts for it, or for "audio_cache.dat", refresh the menu.
	 */
	private static final String CACHE_FILE_NAME = "Podcast12445_cache.dat";
	
	/**
	 * Created in the constructor and bound from onStart and from startAudioService.
	 */
	private ServiceConnection audioConnection;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * True only after onServiceConnected receives a non-null AudioService. onStop clears it
	 * together with serviceBinding.
	 */
	private boolean serviceBound;
	/**
	 * Set before bindService is called, so that a second onStart arriving before the connection
	 * callback does not issue another bind request.
	 */
	private boolean serviceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Taken from Podcast12445_PlaylistManager in onStart or onNewIntent. onServiceConnected may
	 * replace it with the service's own instance when both describe the same playlist, so that the
	 * current index and state are shared.
	 */
	private Playlist playlist;

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. loadTrack passes it
     * to AppUtils.getActivityName for the analytics category.
     */
    int analyticsId = -1;
    /**
     * The constructor sets this to false, so onCreateOptionsMenu takes the branch that removes the
     * share item.
     */
    private boolean showShare;
    /**
     * These four menu items are cached in onCreateOptionsMenu and stay null until the menu exists,
     * which is why each updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * -1 means no episode is loaded. Only loadTrack assigns it, and only for an index whose item
     * exists. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    
	/**
	 * Flipped on each run of the blinker runnable, so the current-time view alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	private Blinker blinker;
	/**
	 * Gates the download entries of both the context menu and the options menu. While it is false,
	 * those entries are hidden or not added.
	 */
	private static boolean downloadEnabled;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Starts as STREAM and is re-read from PodcastPreferences on each onStart. The play button and
	 * the PLAY context item both play with this mode.
	 */
	private PlayerType playMode;
	private int toolbarColor;
	/**
	 * Set in onCreate. All three receivers are registered through it, so they only see broadcasts
	 * sent within this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The two service connections and the blinker are built here so they exist before onCreate and
	 * onStart use them.
	 */
	public Podcast12445_Episode() {
        showShare = false;
        analyticsId = -1;
        trackIndex = -1;
        playMode = PlayerType.STREAM;

    	audioConnection = new ServiceConnection() {
    	    public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder only holds a reference to the service. That reference can come back
                // null, and in that case nothing is marked bound.
                audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
                if (audioService != null) {
	                serviceBound = true;
	                updateSeekBar();
                
                	// When this screen has a playlist, it decides whether to hand it to the
                	// service. If the service has no playlist, it takes ours. If it has a
                	// different one, it takes ours only when idle, so playback started elsewhere
                	// is not replaced. If it is the same playlist, we adopt the service's
                	// instance.
                	if (playlist != null) {
		                Playlist currentPlaylist = audioService.getPlaylist(); 
		                if (currentPlaylist == null || currentPlaylist.size() == 0) {
		                	// No playlist. Play requested.
		                    audioService.setPlaylist(playlist);
		                    // Player type 2 is the same value this activity puts into its PLAY and
		                    // START intents and requires in STATE_CHANGED broadcasts before
		                    // treating them as its own.
		                    audioService.playerType = 2;   // Use internal player
		                } else if (!playlist.isSamePlaylist(currentPlaylist)) {
		                	// Different playlist.
		        			if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused) {
		        				// Audio service is idle. Switch to different playlist
		        				audioService.setPlaylist(playlist);
		                        audioService.playerType = 2;   // Use internal player
		        			}
		                } else {
	                    	// Same playlist
		                    playlist = currentPlaylist;
		                }
		                
		                // Invalidate menu since state may have changed
		                supportInvalidateOptionsMenu();
	
				        // If the service is paused on the shown episode and holds the same item,
				        // blinking is stopped, the same way a Paused broadcast would stop it.
				        if (audioService != null) {
				        	if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
				        		AudioItem audioItem = playlist.getCurrentItem();
				        		if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
				        			stopBlink();
				        		}
				        	}
					    }
                	} else {
                        // Restore state
                        Playlist currentPlaylist = audioService.getPlaylist();
                        // With no playlist of our own, this screen takes over the service's
                        // playlist only if it was playing with player type 2 and the playlist
                        // names this class, by its full class name or by containing
                        // classNameFragment. It then loads the service's current index.
                        if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                            // Only restore if audio service was using our (this class) playlist 
                            String className = Podcast12445_Episode.this.getClass().getName();
                            if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.classNameFragment)) {
                                playlist = currentPlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            // Called when the service connection is lost unexpectedly. serviceBinding is left as
            // it was, so onStart does not bind again until onStop resets it.
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
                audioService = null;
            }
        };
        
    	cacheConnection = new ServiceConnection() {
    	    public void onServiceConnected(ComponentName className, IBinder service) {
                // Unlike the audio connection, cacheBound is set even when the reference comes
                // back null, so onStart will not bind again in that case.
                audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                if (audioCacheService != null) {
                	// The same pair of calls is repeated in onStart when the service is already
                	// bound, so that this podcast's cache data is loaded on every start.
                	audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.preloadFile(CACHE_FILE_NAME);
                    
                    if (playlist != null) {
                    	// If no episode item is available, only the menu items are refreshed.
                    	AudioItem item = playlist.getItem(trackIndex);
                    	
                    	if (item != null) {
	                    	updateStatus(item.uri);
	
	                    	// The saved position is restored only when the service is not on this
	                    	// track. Otherwise the live position written by updateSeekBar and
	                    	// POSITION_CHANGED broadcasts takes precedence.
	                    	boolean isAudioServiceActive = audioService != null &&
							(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex); 
	
                    	    if (!isAudioServiceActive) {
	                            restoreProgress(item.uri);
	                        }
                    	}
                        
	                    updateMenuItems();
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                audioCacheService = null;
            }
        };
        
    	blinker = new Blinker(
			new Runnable() {
				// Each call flips the current-time view: visible when blinkVisible was true,
				// invisible otherwise. It does nothing until setCurrentTime or startBlink has
				// looked the view up.
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
		);
	}
	
	/**
	 * Created with the activity and used only to post the delayed status refresh after a DELETED
	 * broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * The cache service's status wins over the playback state. Only when it is NONE, or no cache
	 * service is bound, is the given fallback used. For example, a cache status of DOWNLOADING
	 * shows DOWNLOADING while playing, and NONE shows the passed PLAYING.
	 */
	private CacheItem.CacheStatus getEffectiveState(String uri, CacheItem.CacheStatus audioServiceState)
    {
    	CacheItem.CacheStatus state;
    	
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		} else {
			state = CacheItem.CacheStatus.NONE;
		}
		
		if (state == CacheItem.CacheStatus.NONE) {
			state = audioServiceState;
		}
		
		return state;
    }
    
    /**
     * Used until applyTint resolves a theme colour or receives an icon colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * A colour of -1 asks for the text colour of the toolbar theme attribute. If that attribute
     * does not resolve (id 0), the previous tintColor is kept. The result is applied to the play
     * and pause icons with SRC_IN, which recolours their opaque pixels, and to the five text views
     * of the controls.
     */
    private void applyTint(int color)
    {
    	if (color == -1) {
    		int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    		if (attrId != 0) {
    			Context theme = ThemeUtils.createThemedContext(this, attrId);
    			color = ThemeUtils.getTextColor(theme);
    			tintColor = color;
    		}
    	} else {
    		tintColor = color;
    	}
        
        ImageView icon;
        TextView text;
        
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
        	icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
        	icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView)findViewById(R.id.status_text);
        if (text != null) {
        	text.setTextColor(tintColor);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
        	text.setTextColor(tintColor);
        }
        text = (TextView)findViewById(R.id.track_text);
        if (text != null) {
        	text.setTextColor(tintColor);
        }
        text = (TextView)findViewById(R.id.date_text);
        if (text != null) {
        	text.setTextColor(tintColor);
        }
    }
    
	/**
	 * cacheBound and cacheBinding follow the same protocol as serviceBound and serviceBinding, and
	 * are reset together in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private ServiceConnection cacheConnection;
	
	/**
	 * Starts playback of the shown episode in the preferred playMode and logs a "Play" event.
	 */
	final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	playWithMode(playMode);
            
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", PLAYLIST_NAME);
        }
    }
	/**
	 * updateControls swaps this listener and pauseClickListener on the button strip, so only one
	 * instance of each is needed.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	pausePlayback();
        }
    }
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Acts only when the service is on our playlist and on the shown track. The cache status is
	 * set to PAUSED first so that status queries already agree. The service is then paused with a
	 * PAUSE intent delivered through startService.
	 */
	private void pausePlayback()
    {
        if (audioService != null && playlist != null) {
	        final boolean isAudioServiceActive = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	        if (isAudioServiceActive) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
	        }
        }
    }
    
	/**
	 * Receives STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR
	 * from AudioService and mirrors them on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String state;
				int playerType;
				AudioItem currentItem;
				
				state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				
				// Process update if it's our player and for the current track.
				currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A state change that belongs to another player type, to no item, or to a track
				// other than the shown one leaves this screen showing not playing. The seek bar is
				// reset to 0 first, then any saved position for the shown episode overrides that
				// 0, the play button is shown and blinking starts.
				if ((playerType != 2) ||
                	(playlist == null) ||
                	(currentItem == null) ||
                	(playlist.getCurrentIndex() != trackIndex) || 
					(!currentItem.isSameAs(playlist.getCurrentItem()))) 
                {
					resetSeekBar();
					restoreProgress(getCurrentUri());
					updateControls(false);
                    startBlink();
				} else {
					// Enum.valueOf throws on a null or unknown name, so the STATE extra must be
					// the exact name of an AudioService.PlaybackState constant.
					AudioService.PlaybackState itemState = AudioService.PlaybackState.valueOf(state);
					
					// The pause button is shown only while Playing; every other state shows the
					// play button.
					updateControls(itemState == AudioService.PlaybackState.Playing);
					
					if (itemState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
					    startBlink();
					    // getEffectiveState lets a cache status such as DOWNLOADING or STREAMING
					    // replace the plain PLAYING label.
					    CacheItem.CacheStatus status = getEffectiveState(getCurrentUri(), CacheItem.CacheStatus.PLAYING); 
					    setStatusState(status);
					} else if (itemState == AudioService.PlaybackState.Paused) {
						stopBlink();
					    setStatusState(CacheItem.CacheStatus.PAUSED);
					} else if (itemState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
					    startBlink();
					    CacheItem.CacheStatus status = getEffectiveState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
	                    setStatusState(status);
					} else if (itemState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
	                        AudioItem item = playlist.getItem(trackIndex);
	                        if (item != null) {
		                        if (item.isRemote()) {
		                        	boolean needDownload = (audioCacheService == null || !audioCacheService.isAvailable(item.uri));
		                        	if (needDownload) {
			                            setStatusMessage(getString(R.string.buffering));
		                        	}
		                        }
	                        }
                        }
                    }

					// The goto item is re-checked only for Playing, because only then can the
					// playlist's current index differ from the shown track in a way the user can
					// jump to.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				
    			
    		} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
    			String file;
    			
				// Update elapsed time IF current file
    			file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
    			// Position updates for any other file are ignored. For the shown file, the seek
    			// bar and time text move, and the position is written into the cache so it can be
    			// restored later.
    			if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
    			}
    			
    	    } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
    	    	// Show the correct item
    	    	int index = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
    	    	// Follows the service when it moves to another track of our playlist. An index
    	    	// equal to the shown one is skipped to avoid reloading the views.
    	    	if (index != trackIndex && isPlaylistActive()) {
    				loadTrack(index);
    	    	}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
			    // The error status is shown only while the service is bound.
			    if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
    		}
    	}
    }
	
	/**
	 * Reflects FileDownloader progress, cancellation and errors, but only for the episode
	 * currently shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

    		if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
	    		String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				// getCurrentUri returns "" when nothing is loaded, and empty uris are rejected
				// here, so with no episode shown no broadcast matches.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					
					// With a known total, the status shows "x of y" and the bar is filled in
					// toProgressUnits. With an unknown total of 0, only the received amount is
					// shown and the bar is left as it is.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						int value = TimeFormatter.toProgressUnits(progress);
						int max = TimeFormatter.toProgressUnits(total);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							// The bar is hidden once value reaches max, that is, when the whole
							// file has arrived.
							downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(
							TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusState(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
					
        		}
				
        	} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
        		String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					
					// A supplied error text is shown inside the error_message string. Without one,
					// the generic ERROR label is used.
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusState(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
		        }
			}
    	}
    }
	
	/**
	 * Reflects AudioCacheService events. All events except LOADED act only when they name the
	 * shown episode's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

        	if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
        		if (filename != null) {
        			// Loading either cache file can change which episodes are available offline,
        			// so the menu is re-evaluated.
        			if (filename.equals("audio_cache.dat") ||
        				filename.equals(CACHE_FILE_NAME)) 
        			{
	        			updateMenuItems();
                	}
        		}
	       	} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        		String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        		if (uri != null && uri.length() > 0) {
        			if (uri.equals(getCurrentUri())) {
	    				updateMenuItems();
        			}
        		}
	       	} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        		       "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
        	{
        		// A finished download and an already-cached file are handled the same way: the
        		// progress bar is hidden, the menu is updated and the status is set to DOWNLOADED.
        		final String to = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        		if (to != null && to.length() > 0) {
        			if (to.equals(getCurrentUri())) {
        				hideDownloadProgress();
                		updateMenuItems();
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        
	                    if (to != null && audioCacheService != null && playlist != null) {
	                    	// When the audio service is not on this track, position is -1 and only the
	                    	// status is written. Otherwise the current play position is stored together
	                    	// with DOWNLOADED.
	                    	int position = isPlayingCurrent() ? audioService.getPosition() : -1;
	                    	if (position != -1) {
	                    		audioCacheService.updateProgress(to, position, CacheItem.CacheStatus.DOWNLOADED);
	                    	} else {
	                    		audioCacheService.setStatus(to, CacheItem.CacheStatus.DOWNLOADED);
	                    	}
	                    }
        			}
        		}
	       	} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
        		String to = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        		if (to != null && to.length() > 0) {
        			if (to.equals(getCurrentUri())) {
	                    // "Deleted" stays visible for 4500 ms. After that, the status is replaced
	                    // by the service's playing or paused state, or otherwise by the cache
	                    // status of the shown episode, and a long toast is shown at once.
	                    setStatusMessage(context.getString(R.string.status_deleted));
	                    if (handler != null) {
	                        handler.postDelayed(new Runnable() {
                                    // Runs after the delay even if the activity has been stopped
                                    // meanwhile. That is why both service references are checked
                                    // again here rather than captured.
                                    public void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                setStatusState(CacheItem.CacheStatus.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                setStatusState(CacheItem.CacheStatus.PAUSED);
                                            } else if (audioCacheService != null) {
                                                CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                                                setStatusState(status);
                                            }
                                        } else if (audioCacheService != null) {
                                            CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                                            setStatusState(status);
                                        }
                                        updateMenuItems();
                                    }
	                        	},
	                        4500);
	                    }
	
	                    Toast.makeText(Podcast12445_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
	                }
        		}
		   	} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
        		String to = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        		if (to != null && to.length() > 0) {
        			if (to.equals(getCurrentUri())) {
        				setStatusState(CacheItem.CacheStatus.CANCELLED);
                    	updateMenuItems();
        			}
        		}
	       	} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
        		String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        		if (from != null && from.length() > 0) {
        			if (from.equals(getCurrentUri())) {
        				String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
        			
        				if (error != null && error.length() > 0) {
        					setStatusMessage(context.getString(R.string.error_message, error));
        				} else {
        					setStatusState(CacheItem.CacheStatus.ERROR);
        				}
        				updateMenuItems();
        			}
		        }
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        		if (file != null && file.length() > 0) {
        			if (file.equals(getCurrentUri())) {
                		String state;
                		CacheItem.CacheStatus status;
                		
	                    state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
	                    if (state != null) {
	                    	// CacheStatus.valueOf throws on an unknown name, so the STATUS extra
	                    	// must be the exact name of a CacheStatus constant.
	                    	status = CacheItem.CacheStatus.valueOf(state);
	                    	setStatusState(status);
                    		updateMenuItems();
	                    }
        			}
        		}
        	}
    	}
    }
	
	/**
	 * Besides swapping the two buttons' visibility, this re-targets the button strip's click, so a
	 * tap on the strip pauses while playing and plays otherwise. Views are looked up on first use.
	 */
	private void updateControls(boolean playing)
	{
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * Looks the bar up lazily, so it also works before any progress broadcast has cached it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing unless the playlist holds an item at index. Otherwise it makes index the shown
	 * track, fills title, position, date, description and artist, sets status and seek bar from
	 * the cache, refreshes menus, syncs with the service and logs a "Show Track" event.
	 */
	@SuppressWarnings("deprecation")
	private void loadTrack(int index)
	{
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				
		   		String title = item.title;
		   		String description = item.description;
		   		String date = "";
		   		String artist = "";
		   		
                // A date that DateParser can read is shown relative to now at minute resolution
                // with abbreviations, such as a span of minutes or days ago. An unreadable date is
                // shown as its raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    
                    if (parsedDate != null) {
                    	date = DateUtils.getRelativeTimeSpanString(
                    		parsedDate.getTime(), 
                    		currentDate.getTime(),
                    		DateUtils.MINUTE_IN_MILLIS, 
                    		DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                    	date = item.date;
                    }
                }
                
		    	TextView text; 
				
		    	text = (TextView)findViewById(R.id.title_text);
		    	if (text != null) {
		    		text.setText(title);
		    	}
		    	text = (TextView)findViewById(R.id.track_text);
		    	if (trackIndex != -1 && playlist != null) {
		    		// The position is 1-based: trackIndex 2 in a 10-item playlist passes 3 and 10
		    		// to the x_of_y string.
		    		String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			    	if (text != null) {
			    		text.setText(trackText);
			        	text.setVisibility(View.VISIBLE);
			    	}
		    	} else {
		    		if (text != null) {
		    			text.setVisibility(View.GONE);
		    		}
		    	}
	            text = (TextView)findViewById(R.id.date_text);
	            if (date != null && date.length() > 0) {
	            	if (text != null) {
	            		text.setText(date);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (text != null) {
	            		text.setVisibility(View.GONE);
	            	}
	            }
	            
	            text = (TextView)findViewById(R.id.description_text);
	            if (text != null) {
	        		// A missing description is replaced by the no_description text, so the view is
	        		// never left showing the previous episode's text.
	        		if (description == null) {
	        			description = getString(R.string.no_description);
	        		}
	        		text.setText(description);
	            }
	            
	            TextView header = (TextView)findViewById(R.id.artist_heading);
	            View view = findViewById(R.id.artist_line);
	            text = (TextView)findViewById(R.id.artist_text);
	            // artist is initialised empty above and not set from the item, so this test takes
	            // the else branch and the heading, divider and text are hidden.
	            if (artist != null && artist.length() > 0) {
	            	if (header != null) {
	            		header.setVisibility(View.VISIBLE);
	            	}
	            	if (view != null) {
		            	view.setVisibility(View.VISIBLE);
	            	}
	            	if (text != null) {
	        			text.setText(artist);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (header != null) {
	            		header.setVisibility(View.GONE);
	            	}
	            	if (view != null) {
		            	view.setVisibility(View.GONE);
	            	}
	            	if (text != null) {
	            		text.setVisibility(View.GONE);
	            	}
	            }
	            
	    		updateStatus(item.uri);
	    		CacheItem.CacheStatus state = getCacheState(item.uri);
            	// The download bar stays visible only while the cache reports DOWNLOADING for this
            	// episode.
            	boolean downloading = (state == CacheItem.CacheStatus.DOWNLOADING);
            	if (!downloading) {
	            	hideDownloadProgress();
            	}
				// The seek bar works in units 1000 times those of item.duration: a duration of
				// 1800 gives a max of 1800000. With a duration of 0 or less, the previous max and
				// total text are kept.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The order matters: the reset shows 0:00, then a saved positive position, if any,
				// overrides it.
				resetSeekBar();
				restoreProgress(item.uri);
				
		        updateGotoItem();
		        updateMenuItems();
		        
		        // Run last so that the live service state replaces the saved position and status
		        // set above when the service is on this track.
		        syncPlaybackState();
		        
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId)+ ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * finish() is called before the superclass handling, so the activity closes even if the
	 * superclass would do otherwise.
	 */
	public void onBackPressed()
	{
		finish();
        super.onBackPressed();
	}

    /**
     * Puts a banner into the same contentAdLayout container that onCreate uses.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adMobLayout);
    }
    
    public void onDestroy()
    {
        super.onDestroy();
    }
    
	/**
	 * Built for the play button, the pause button and the button strip, which are all registered
	 * in onCreate. For a remote episode not yet cached, download, cancel, stream, pause and stop
	 * are offered depending on state. Otherwise play, pause and stop depend on the service. Rewind
	 * appears when the bar has progress, and delete appears when the file is cached.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentUri())) {
	            // Both download entries need downloads enabled and a cache status that canDownload
	            // accepts.
	            boolean showDownload = downloadEnabled && canDownload(getCurrentUri());
	            if (showDownload) {
	            	addMenuItem(menu, DOWNLOAD_AND_PLAY_MENU_ITEM_ID, R.string.audio_context_menu_download_and_play);
	    			addMenuItem(menu, DOWNLOAD_MENU_ITEM_ID, R.string.audio_context_menu_download);
	            }
    			if (isQueuedOrDownloading(getCurrentUri())) {
    				addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ITEM_ID, R.string.audio_context_menu_cancel_download);
    			}
    			
                String uri = getCurrentUri();
                boolean showStream;
                if (audioCacheService == null) {
                	showStream = false;
                } else { 
                	CacheItem.CacheStatus streamState = audioCacheService.getStatus(uri);
	        		// Streaming is offered only while the episode is not already streaming,
	        		// downloading, downloaded, playing or paused.
	        		showStream = (streamState != CacheItem.CacheStatus.STREAMING &&
    					          streamState != CacheItem.CacheStatus.DOWNLOADING &&
    					          streamState != CacheItem.CacheStatus.DOWNLOADED &&
                                  streamState != CacheItem.CacheStatus.PLAYING &&
					              streamState != CacheItem.CacheStatus.PAUSED);
                }
	        	if (showStream) {
                    addMenuItem(menu, STREAM_MENU_ITEM_ID, R.string.audio_context_menu_stream);
	        	}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_MENU_ITEM_ID, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_MENU_ITEM_ID, R.string.audio_context_menu_stop);
				}
    		} else if (audioService == null) {
	            if (!isPlayingCurrent() || !audioService.isPlaying()) {
	            	addMenuItem(menu, PLAY_MENU_ITEM_ID, R.string.audio_context_menu_play);
	            }
    		} else {
	            if (!isPlayingCurrent() || !audioService.isPlaying()) {
	            	addMenuItem(menu, PLAY_MENU_ITEM_ID, R.string.audio_context_menu_play);
	            }
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_MENU_ITEM_ID, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_MENU_ITEM_ID, R.string.audio_context_menu_stop);
				}
	        }
	        
	        // Rewind is offered only once the bar has moved past 0.
	        if (seekBar != null && seekBar.getProgress() > 0) {
	        	addMenuItem(menu, REWIND_MENU_ITEM_ID, R.string.audio_context_menu_rewind);
	        }
	        if (audioCacheService.isAvailable(getCurrentUri())) {
	        	addMenuItem(menu, DELETE_MENU_ITEM_ID, R.string.audio_context_menu_delete);
	        }
        }
	}

	/**
	 * Item ids within group 0. onContextItemSelected switches on these values, so they must stay
	 * distinct from each other and from ids the superclass handles.
	 */
	private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_ID = 0x0b;
	private static final int DOWNLOAD_MENU_ITEM_ID = 0x0c;
	private static final int CANCEL_DOWNLOAD_MENU_ITEM_ID = 0x0d;
	private static final int STREAM_MENU_ITEM_ID = 0x0e;
	private static final int PLAY_MENU_ITEM_ID = 0x0f;
	private static final int PAUSE_MENU_ITEM_ID = 0x10;
	private static final int STOP_MENU_ITEM_ID = 0x11;
	private static final int REWIND_MENU_ITEM_ID = 0x12;
	private static final int DELETE_MENU_ITEM_ID = 0x13;
	
	/**
	 * findItem prevents duplicate entries when the same id would be added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId)
	{
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resId);
		}
	}
	
	/**
	 * True when the service's playlist is ours, whatever track it is on. isPlayingCurrent
	 * additionally requires that the service is on the shown track.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Counts both waiting and active downloads. This is used for the cancel entries of the context
	 * menu and of onPrepareOptionsMenu.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Only an active download counts here, not a queued one. updateMenuItems uses this for the
	 * cancel item.
	 */
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * False when no cache service is bound. Otherwise a download may be started in any state
	 * except queued, downloading, downloaded or playing, so NONE, PAUSED and STREAMING all allow
	 * one.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED &&
			   status != CacheItem.CacheStatus.DOWNLOADING &&
			   status != CacheItem.CacheStatus.DOWNLOADED &&
			   status != CacheItem.CacheStatus.PLAYING;
	}
	
	/**
	 * Returns "" when no playlist or no item is loaded. Callers compare broadcast uris with this
	 * value only after rejecting empty ones.
	 */
	private String getCurrentUri()
	{
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Cases that start playback leave the switch with break and log the "Play" event at the end.
	 * Download and play does the same once it finds the episode. The other cases return true
	 * directly, without logging.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		PlayerType type;
	    
		switch (item.getItemId()) {
            case DOWNLOAD_AND_PLAY_MENU_ITEM_ID:
            	if (playlist != null) {
            		AudioItem episode = playlist.getItem(trackIndex);
            		if (episode != null) {
		        		// A fresh request code from RequestCodes.next() is given to the pending
		        		// play intent that the cache service receives for autoplay after the
		        		// download.
		        		int seq = RequestCodes.next();
		                PendingIntent pendingIntent = 
		    				Podcast12445.buildPendingPlayIntent(
		                		this, playlist, trackIndex, episode.title, seq);
		                
			            // With the cache service bound, the download starts directly. Otherwise a
			            // DOWNLOAD intent carries the uri, the AUTOPLAY flag and the pending
			            // intent, so the service can act on it without a binding.
			            if (audioCacheService != null) {
		            		audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
				        } else {
			                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
			                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
			                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
			                startService(intent);
			            }
			            break;
            		}
            	}
            	return true;
            case DOWNLOAD_MENU_ITEM_ID:
	            if (audioCacheService != null) {
	            	audioCacheService.download(getCurrentUri(), false);
		        } else {
	                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
	                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
	                startService(intent);
	            }
                return true;
            case CANCEL_DOWNLOAD_MENU_ITEM_ID:
	            if (audioCacheService != null) {
	            	audioCacheService.cancelDownload(getCurrentUri());
		        }
                return true;
            case STREAM_MENU_ITEM_ID:
        		type = PlayerType.STREAM;
            	playWithMode(type);
                break;
        	case PLAY_MENU_ITEM_ID:
            	type = playMode;
            	playWithMode(type);
                break;
            case PAUSE_MENU_ITEM_ID:
        		if (isPlayingCurrent()) {
            		pausePlayback();
	            }
                return true;
            case STOP_MENU_ITEM_ID:
        		if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
	            }
                return true;
            case REWIND_MENU_ITEM_ID:
	            // Rewind requires the service to be on our playlist. It seeks to 0, stores 0 as
	            // the saved position of the playlist's current item, and clears the bar only when
	            // the service is on the shown track.
	            if (isPlaylistActive()) {
	            	audioService.seekTo(0);
	            	if (audioCacheService != null && playlist != null) {
	            		AudioItem audioItem = playlist.getCurrentItem();
	            		if (audioItem != null) {
		            		audioCacheService.setProgress(audioItem.uri, 0);
	            		}
	            	}
	            	if (getSeekBar() != null) {
		            	if (isPlayingCurrent()) {
			            	seekBar.setProgress(0);
				    		setCurrentTime("0:00");
						}
					}
	            }
                return true;
            case DELETE_MENU_ITEM_ID:
                String uri;
                
	            if (audioCacheService != null) {
	            	uri = getCurrentUri();
	            	audioCacheService.deleteDownload(uri);
		        } else {
	                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                uri = getCurrentUri();
	                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", uri);
	                startService(intent);
	            }
                return true;
            default:
            	return super.onContextItemSelected(item);
	    }
	    
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", PLAYLIST_NAME);

	    return true;
	}
	
	/**
	 * Inflates the episode controls into their stub, wires the buttons and their context menus,
	 * resolves the analytics index, restores a saved track, loads the banner, routes the volume
	 * keys to the music stream and applies the theme tint.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12445_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.episode_controls);
        	// With NO_ID, inflate() keeps the inflated root's own id from the layout instead of
        	// assigning a new one.
        	viewStub.setInflatedId(View.NO_ID);
        	
        	View inflatedView = viewStub.inflate();
	        if (inflatedView == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
        }

    	if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
		
	    // Resolved only once per instance, because analyticsId is -1 only until this assignment.
	    if (analyticsId == -1) {
	    	analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12445");
	    }
	   
	    if (savedInstanceState != null) {
	    	// onSaveInstanceState always writes "Track", so a recreated activity gets back the
	    	// index it showed, -1 included.
	    	trackIndex = savedInstanceState.getInt("Track");
	        if (playlist != null && trackIndex != -1) {
	        	loadTrack(trackIndex);
            }
	    }
	    
        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
            if (intent != null) {
                // "TRACK_INDEX" is the plain key used by intents that open this screen, as also
                // read by onStart and onNewIntent.
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12445_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adMobLayout);
      
	   // Set the hardware buttons to control the music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 makes applyTint take the text colour from the toolbar theme.
        applyTint(-1);
	}
	
	/**
	 * Free text such as buffering or download progress, as opposed to setStatusState, which shows
	 * a status label.
	 */
	private void setStatusMessage(String message)
	{
        if (statusView == null) {
        	statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
	}
	
	/**
	 * STOPPED and READY clear the text, because there is nothing to report. Every other status
	 * shows its own label via getLabel.
	 */
	private void setStatusState(CacheItem.CacheStatus status)
	{
        if (statusView == null) {
        	statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
        	if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        		statusView.setText("");
        	} else {
        		statusView.setText(status.getLabel(this));
            }
        }
	}	
	
	/**
	 * Looked up lazily. onStop clears seekBar, so the first call after a restart finds the view
	 * again.
	 */
	private SeekBar getSeekBar()
	{
        if (seekBar == null) {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
	}
	
	/**
	 * Needs a valid trackIndex. The playlist is handed to the service unconditionally here, even
	 * if another playlist is active. Then local files and assets play directly, live streams do
	 * nothing, cached remote files play, STREAM mode plays from the network, and anything else is
	 * downloaded. With no cache service bound, a remote item only shows an error toast.
	 */
	private void playWithMode(PlayerType type)
	{
    	int seekPosition;
        Intent intent;
		
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
        	return;
        }
        
        // Player type 2 and setActive(true) make the following PLAY intent and the resulting
        // broadcasts count as this screen's playback.
        if (audioService != null) {
        	audioService.setPlaylist(playlist);
	        audioService.playerType = 2;
	        audioService.setActive(true);
        }
        
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		
        if (audioItem.isLocal() || audioItem.isAsset()) {
        	// Local file or direct remote file that does not need to be downloaded/cached 
        	
            intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        
            // The start position is the bar's current progress, which loadTrack set from the saved
            // position. Writing it back keeps the cache and the service in agreement.
            seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekPosition);
            }
            setStatusState(CacheItem.CacheStatus.PLAYING);
            
            startAudioService(intent);
        } else if (audioItem.type.isLiveStream()) {
        	// A live stream has no file to play or download here
        } else if (audioItem.isRemote()) {
        	// File may be in cache
        	if (audioCacheService != null) {
        		if (audioCacheService.isAvailable(audioItem.uri)) {
		            intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		        
		            seekPosition = getSeekPosition();
		            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
		                
		            audioCacheService.setProgress(audioItem.uri, seekPosition);
					CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
		        	// A cached file shows STREAMING instead of PLAYING when the service is already
		        	// streaming this same file.
		        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
		        		status = CacheItem.CacheStatus.STREAMING;
		        	}
		            setStatusState(status);
		            
		            startAudioService(intent);
	        	} else if (type == PlayerType.STREAM) {
		            intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		            
		            seekPosition = getSeekPosition();
		            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
		            
		            audioCacheService.setProgress(audioItem.uri, seekPosition);
			        CacheItem.CacheStatus status;
		        	// A streaming request shows PLAYING when the service is already playing this
		        	// file from the cache, and STREAMING otherwise.
		        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
		        		status = CacheItem.CacheStatus.PLAYING;
		        	} else {
		        		status = CacheItem.CacheStatus.STREAMING;
		        	}
		            setStatusState(status);
		
		            startAudioService(intent);
	        	} else {
	        		// A download is started only when canDownload allows it and the uri is
	        		// non-empty. External storage must be available, or the user is told and
	        		// nothing else happens.
	        		if (canDownload(audioItem.uri)) {
		        		String uri = audioItem.uri;
		        		if (uri != null && uri.length() > 0) {
		        			if (!StorageUtils.isExternalStorageAvailable()) {
		                        /* Tell the user the sdcard is not available now. */
		                        Toast.makeText(this,
	                               R.string.error_external_storage_not_available,
	                               Toast.LENGTH_LONG).show();
		                        return;
		                    }
		        		
		        			// The current bar position is saved before downloading, so playback
		        			// can resume there once the file is ready. A false result from
		        			// download shows a toast.
		        			audioCacheService.setProgress(audioItem.uri, getSeekPosition());
		        			if (!audioCacheService.download(uri, true)) {
	        					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		        			}
		        		}
		        	}
	        	}
        	} else {
                Toast.makeText(this,
                       R.string.error_unable_to_access_cache,
                       Toast.LENGTH_LONG).show();
        	}
        }
	}
	
	/**
	 * The four overrides below supply fixed answers used by MivorioActivity for analytics, window
	 * colour and toolbar handling.
	 */
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast12445_activity_title);
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    // MivorioActivity
    protected void setContentView()
    {
        // The layout must contain the music_controls stub and the view ids that onCreate and
        // loadTrack look up.
        setContentView(R.layout.audio_episode_main);
    }
	
	protected boolean isParentReachable()
	{
        // Uses the shared static checker with the "material" argument.
        return navigationHelper.isReachable(this, "material");
	}
	
    protected boolean isDetailActivity()
	{
	    return true;
	}
	
	/**
	 * Candidate parent activities come from the activity_000_classes string array.
	 */
	public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Caches the goto, download, cancel and delete items for later visibility updates, and removes
	 * the share item unless showShare is set. The menu is then passed to the superclass's
	 * three-argument variant.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		int itemId;

        itemId = R.id.goto_current_track;
        gotoTrackItem = menu.findItem(itemId);
        itemId = R.id.download;
        downloadItem = menu.findItem(itemId);
        itemId = R.id.cancel_download;
        cancelDownloadItem = menu.findItem(itemId);
        itemId = R.id.delete;
        deleteItem = menu.findItem(itemId);
                
		//
		// Setup Share button
		//
        itemId = R.id.share;
		if (showShare) {
	        MenuItem shareItem = menu.findItem(itemId);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
		} else {
			menu.removeItem(itemId);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Share and preferences build an intent and break to the common startActivity call at the end.
	 * Every other handled item returns true directly.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent startActivityIntent;
		String text;
		
    	switch (item.getItemId()) {
    	case R.id.rewind:
            // Same rewind steps as the REWIND context item: seek to 0, save 0 as progress, and
            // clear the bar only when the service is on the shown track.
            if (isPlaylistActive()) {
            	audioService.seekTo(0);
            	if (audioCacheService != null && playlist != null) {
            		AudioItem audioItem = playlist.getCurrentItem();
            		if (audioItem != null) {
	            		audioCacheService.setProgress(audioItem.uri, 0);
            		}
            	}
            	if (getSeekBar() != null) {
	            	if (isPlayingCurrent()) {
		            	seekBar.setProgress(0);
			    		setCurrentTime("0:00");
					}
				}
            }
    		return true;
    	case R.id.goto_current_track:
    		int index;
    		
            if (playlist != null) {
	        	index = playlist.getCurrentIndex();
	            // An index of -1 from the playlist means the playlist has no current track, which
	            // is reported with a toast.
	            if (index != -1) {
        			loadTrack(index);
	            } else {
	                Toast.makeText(this,
	                   R.string.no_current_track,
	                   Toast.LENGTH_LONG).show();
	            }
	        } else {
                Toast.makeText(this,
                   R.string.error_no_playlist,
                   Toast.LENGTH_LONG).show();
	        }
            return true;
    	case R.id.stop:
            if (isPlaylistActive()) {
		        startActivityIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, 
		        	getApplicationContext(), AudioService.class);
				startService(startActivityIntent);
		    }
            return true;
    	case R.id.download:
            if (audioCacheService != null) {
            	audioCacheService.download(getCurrentUri(), false);
	        } else {
                startActivityIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, 
            		getApplicationContext(), AudioCacheService.class);
                startActivityIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                startActivityIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                startService(startActivityIntent);
            }
            return true;
    	case R.id.cancel_download:
            if (audioCacheService != null) {
            	audioCacheService.cancelDownload(getCurrentUri());
	        }
            return true;
    	case R.id.delete:
            if (audioCacheService != null) {
            	audioCacheService.deleteDownload(getCurrentUri());
            } else {
                startActivityIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, 
            		getApplicationContext(), AudioCacheService.class);
                startActivityIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                startService(startActivityIntent);
            }
            return true;
		case R.id.share:
		    // The activity title is used when there is no playlist. With a playlist but no item at
		    // trackIndex, the text becomes "".
		    text = getTitle().toString();
		    
		    if (playlist != null) {
		    	String shareText = "";
		        AudioItem audioItem = playlist.getItem(trackIndex);
		        
		        if (audioItem != null) {
		            String title = audioItem.title;
		            
		            String author = audioItem.author; 	
		            String genre = audioItem.album; 	
		            String date = audioItem.date;
		            
		            boolean hasAuthor = author != null && author.length() > 0;
		            boolean hasGenre = genre != null && genre.length() > 0;
		            boolean hasDate = date != null && date.length() > 0;
		            
		            // Builds "title (author, album, date) uri", leaving out missing parts. For
		            // example, a title "Ep 5" with author "A", no album and a parseable date gives
		            // "Ep 5 (A, <short date>) " followed by the uri. The album field is shown in
		            // the genre position.
		            if (hasAuthor || hasGenre || hasDate) {
		                title += " (";
		                if (hasAuthor) {
		                    title += author;
		                    if (hasGenre) {
		                        title += ", " + genre;
		                    }
		                    if (hasDate) {
	                            Date parsedDate = DateParser.parse(date);
		                        if (parsedDate != null) {
		                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                        }
		                    }
		                } else if (hasGenre) {
		                    title += genre;
		                    if (hasDate) {
	                            Date parsedDate = DateParser.parse(date);
		                        if (parsedDate != null) {
		                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                        }
		                    }
		                } else if (hasDate) {
	                        Date parsedDate = DateParser.parse(date);
	                        if (parsedDate != null) {
		                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                        }
		                }
		                title += ")";
		            }
		            title += " ";
		            shareText = title + audioItem.uri;
		        }
		        text = shareText;
		    }
            startActivityIntent = new Intent(android.content.Intent.ACTION_SEND);
            startActivityIntent.setType("text/plain");
            // The composed text is wrapped in the listening_to string and offered as plain text to
            // any app that accepts ACTION_SEND.
            startActivityIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
            
			break;
    	case R.id.preferences:
            startActivityIntent = new Intent(this, PodcastPreferences.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		startActivity(startActivityIntent);
        return true;
	}
	
	/**
	 * The goto item is shown only when the service is on our playlist at a known index that
	 * differs from the shown track. All download items are hidden unless downloads are enabled and
	 * both the cache service and a playlist are present.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
		        boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
    	        gotoTrackItem.setVisible(activePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
        		gotoTrackItem.setVisible(false);
            }
		}
		
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
            String uri = getCurrentUri();
        	AudioItem item = playlist.getItem(trackIndex);
        	
        	// Downloadable and not yet in the cache
    		boolean notCached = (item != null && item.isRemote() && !audioCacheService.isAvailable(uri));
    		
    		if (downloadItem != null) {
    			downloadItem.setVisible(notCached && canDownload(uri));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(uri));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
    		}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	private void setTotalTime(String text)
	{
        if (totalTimeView == null) {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
	}
    
	private void setCurrentTime(String text)
	{
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
	}
	 
	/**
	 * A null or empty file never matches, so a screen with no episode loaded ignores position
	 * updates.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}
	
	/**
	 * 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int position = 0;
		
		if (getSeekBar() != null) {
        	position = seekBar.getProgress();
		}
		
		return position;
	}
	
	private CacheItem.CacheStatus getCacheState(String uri)
	{
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * True when the service has this playlist and is on the shown track, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrent()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Checks only the playlist's own current index and ignores the service. updateGotoItem
	 * combines it with isPlaylistActive.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Only a positive saved position is applied. A position of 0, or none, leaves whatever the bar
	 * already showed, usually the 0:00 from resetSeekBar.
	 */
	private void restoreProgress(String file)
	{
		if (audioCacheService != null) {
		    int progress = audioCacheService.getProgress(file);
							
		    if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));    			
		    }
		}
	}
	
	private void updateStatus(String uri)
	{
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
    		setStatusState(status);
		}
	}

	/**
	 * The item is changed and the menu rebuilt only when the visibility actually changes, which
	 * avoids rebuilding the menu on each playing broadcast.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = 
				audioService != null && 
				trackIndex != -1 && 
				isPlaylistActive() && 
				!isCurrentTrack();
				
			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Collects all visibility changes first and then rebuilds the menu at most once. Without a
	 * cache service or playlist, every download item is hidden.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
        	}
        } else {
        	String uri = getCurrentUri();
        	
        	// Downloadable and not yet in the cache
        	AudioItem item = playlist.getItem(trackIndex);
			boolean notCached = item != null && item.isRemote() && !audioCacheService.isAvailable(uri);
        			
        	if (downloadItem != null) {
				boolean shouldBeVisible = notCached && canDownload(uri);
				if (downloadItem.isVisible() != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
        	}
        	if (cancelDownloadItem != null) {
				boolean shouldBeVisible = notCached && isDownloading(uri);
				if (cancelDownloadItem.isVisible() != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
        	}
        	if (deleteItem != null) {
				boolean shouldBeVisible = audioCacheService.isAvailable(getCurrentUri());
				if (deleteItem.isVisible() != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
        	}
        }
        if (changed) {
			supportInvalidateOptionsMenu();
    	}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);      
	}

	/**
	 * Clears both the bar and the time text. Callers that want a saved position call
	 * restoreProgress afterwards.
	 */
	private void resetSeekBar()
	{
        if (seekBar == null) {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}
	
	/**
	 * Refreshes the bar once a second. It reposts itself only while the service is playing, so
	 * pausing or stopping ends the loop until updateSeekBar starts it again. Positions from
	 * another track are not shown, but the loop keeps running while that track plays.
	 */
	private Runnable progressUpdater = 
		new Runnable()
		{
			public void run() 
			{
				if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isAudioServiceActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex); 
					if (isAudioServiceActive) {
				        // Update the progress bar
						int position = audioService.getPosition();
						if (position > 0) {
			        		seekBar.setProgress(position);
			        		setCurrentTime(TimeFormatter.formatTime(position));
			        	} else {
			        		seekBar.setProgress(0);
				    		setCurrentTime("0:00");
			        	}
				    }
			    
				    if (audioService.isPlaying()) {
					    // Posted on the seek bar, so it runs on the UI thread through that view.
					    seekBar.postDelayed(progressUpdater, 1000);
					}
			    }
			}
		};
	
	/**
	 * A new intent replaces the playlist with the manager's current one when there is one, and
	 * loads the requested index. An intent without TRACK_INDEX keeps the shown episode.
	 */
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
	        Playlist newPlaylist = Podcast12445_PlaylistManager.getCurrentPlaylist();
	  	    if (newPlaylist != null) {
	  	    	playlist = newPlaylist;
	  	    }
	  	    int index = intent.getIntExtra("TRACK_INDEX", -1);
	  	    if (index != -1) {
	  		    loadTrack(index);
	  	    }
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);

	    // Read back in onCreate so a recreated activity shows the same episode.
	    outState.putInt("Track", trackIndex);
	}
	
	/**
	 * A colour of -1 means no swatch was found, and the backgrounds keep their colours. The tint
	 * is applied in both cases, and an iconColor of -1 makes applyTint fall back to the theme.
	 */
	protected void onToolbarSwatchReady(int color, int iconColor)
	{
		if (color != -1) {
			toolbarColor = color;
			
	        LinearLayout layout;
	        layout = (LinearLayout)findViewById(R.id.music_controls);
	        if (layout != null) { 
	            layout.setBackgroundColor(toolbarColor);
	        }
	        layout = (LinearLayout)findViewById(R.id.episode_header);
	        if (layout != null) { 
	            layout.setBackgroundColor(toolbarColor);
	        }
		}
    	applyTint(iconColor);
	}

	/**
	 * Loads the playlist and the episode, re-reads the play mode, binds both services if needed,
	 * registers the receivers and refreshes the seek bar. The service-dependent parts run again in
	 * the connection callbacks once binding completes.
	 */
	public void onStart()
	{
	    super.onStart();
	    
	    if (playlist == null) {
	    	playlist = Podcast12445_PlaylistManager.getCurrentPlaylist();
	    }
	
	    if (playlist != null) {
		    if (trackIndex != -1) {
			    loadTrack(trackIndex);
		    } else {
		    	Intent intent = getIntent();
		        if (intent != null) {
		            int index = intent.getIntExtra("TRACK_INDEX", -1);
		            if (index != -1) {
		    	    	loadTrack(index);
					}
		        }
			}
	    }
	    
	    playMode = PodcastPreferences.getPlayMode(this);
	    
	    if (!serviceBound && !serviceBinding) {		    
	    	serviceBinding = true;  	// Set to true here to prevent multiple binding requests
	    	
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            // The service is only bound here, not started. The START action and player type 2
            // travel in the bind intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
	    
		if (!cacheBound && !cacheBinding) {		    
			cacheBinding = true;
			
	        Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        // The cache service is started as well as bound, so it keeps running after onStop
	        // unbinds it. BIND_IMPORTANT raises the priority of the binding.
	        startService(intent);
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(CACHE_FILE_NAME);
		}
	
	    // Each receiver is registered only when its field is null. onStop unregisters it and nulls
	    // the field, so it is registered exactly once per start.
	    if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, filter);
	        }
	    }
	    
	    if (downloadReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloadReceiver = new FileDownloaderReceiver();
	        if (downloadReceiver != null) {
	        	broadcastManager.registerReceiver(downloadReceiver, filter);
	        }
	    }
	
	    if (audioCacheReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
	        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	        	broadcastManager.registerReceiver(audioCacheReceiver, filter);
	        }
	    }
	    
	    // If the service is not bound yet, this call does nothing and onServiceConnected calls
	    // updateSeekBar again.
	    updateSeekBar();
	}

	/**
	 * Applies the service's current state to this screen in the same way STATE_CHANGED broadcasts
	 * do, for use right after a track is loaded.
	 */
	private void syncPlaybackState()
	{
	    if (audioService != null) {
			if (!isPlayingCurrent()) {
				// The service is on another track; this one shows as not playing.
				updateControls(false);
				startBlink();
				return;
			}
	    	// Update screen update play/pause button
			updateControls(audioService.isPlaying());
			
			// Update status
		    AudioService.PlaybackState state = audioService.getState();
		    // As in the receiver, getEffectiveState lets a cache status such as DOWNLOADING
		    // replace the PLAYING label.
		    if (state == AudioService.PlaybackState.Playing) {
		    	updateSeekBar();
		        startBlink();
		        CacheItem.CacheStatus status = getEffectiveState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			    setStatusState(status);
		    } else if (state == AudioService.PlaybackState.Paused) {
		        stopBlink();
			    setStatusState(CacheItem.CacheStatus.PAUSED);
		    } else if (state == AudioService.PlaybackState.Stopped) {
	            resetSeekBar();
		        startBlink();
		        CacheItem.CacheStatus status = getEffectiveState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			    setStatusState(status);
		    } else if (state == AudioService.PlaybackState.Preparing) {
		        startBlink();
		        if (playlist != null) {
			        AudioItem item = playlist.getItem(trackIndex);
			        if (item != null) {
				        if (item.isRemote()) {
				        	boolean needDownload = (audioCacheService == null || !audioCacheService.isAvailable(item.uri));
				        	if (needDownload) {
					            setStatusMessage(getString(R.string.buffering));
				        	}
				        }
			        }
		        }
		    }
	    }
	}

    public void onStop()
	{
	    super.onStop();
	    
	    // The cache is asked to save before the binding is dropped. audioCacheService may already
	    // be null here if the service was never bound.
	    AudioCacheService.requestCacheSave(this, audioCacheService);
	    
	    // The callbacks of a deliberate unbind do not run, so the flags and the reference are
	    // reset here by hand. Both binding flags go back to false, so the next onStart binds
	    // again.
	    if (serviceBound) {
		    unbindService(audioConnection);
	        serviceBound = false;
	        serviceBinding = false;
	        audioService = null;
		}
	    if (cacheBound) {
		    unbindService(cacheConnection);
	        cacheBound = false;
	        cacheBinding = false;
	        audioCacheService = null;
		}
	    
	    if (audioReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
	    }
	    
	    if (downloadReceiver != null) {
    		broadcastManager.unregisterReceiver(downloadReceiver);
	        downloadReceiver = null;
	    }
	    
	    if (audioCacheReceiver != null) {
    		broadcastManager.unregisterReceiver(audioCacheReceiver);
	        audioCacheReceiver = null;
	    }
	
		// Cleared so the next start looks these views up again instead of reusing old references.
		statusView = null;
		seekBar = null;
	}
	
	/**
	 * A started service keeps playing after this activity unbinds. When not yet bound, binding
	 * happens here and onServiceConnected refreshes the bar. When already bound, no callback will
	 * come, so the bar is refreshed right away.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
    
    public void onResume()
    {
        super.onResume();
    }
    
    public void onPause()
    {
        super.onPause();
    }
    	
	private void stopBlink()
	{
		if (blinker != null) {
		    blinker.stop(); 
		}			
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up. The view is made visible at once, so
	 * blinking starts from a shown state.
	 */
	private void startBlink()
	{
		if (blinker != null && currentTimeView != null) {
		    blinker.start(); 
		    
		    if (currentTimeView != null) {
		    	currentTimeView.setVisibility(View.VISIBLE);
        	}
		}
	}

	/**
	 * Looks the bar up every time. When the service is prepared on the shown track, it shows the
	 * live maximum, position and duration and starts progressUpdater while playing. Otherwise it
	 * shows the saved cache position. In both cases it installs the drag listener and refreshes
	 * the play/pause buttons.
	 */
	private void updateSeekBar()
	{
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
			boolean isAudioServiceActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex); 
            if (audioService.isPrepared() && isAudioServiceActive) {
                seekBar.setMax(audioService.getDuration());
                
                int position = audioService.getPosition();
                if (position > 0) {
	        		seekBar.setProgress(position);
	        		setCurrentTime(TimeFormatter.formatTime(position));
	        	} else {
	        		seekBar.setProgress(0);
		    		setCurrentTime("0:00");
	        	}
                
                // A duration of 0 or less shows 0:00 as the total time.
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
		        	// Update the progress bar
					seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
            	// A saved position of 0, or none, shows 0:00. Without a cache service or item,
            	// only the bar is cleared and the time text is left as it was.
            	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            	
            	if (audioCacheService != null && item != null) {
            		int progress = audioCacheService.getProgress(item.uri);
            		if (progress > 0) {
                		seekBar.setProgress(progress);
                		setCurrentTime(TimeFormatter.formatTime(progress));
		        	} else {
		        		seekBar.setProgress(0);
		        		setCurrentTime("0:00");
		        	}
            	} else {
            		seekBar.setProgress(0);
            	}
            }
            
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags count. They seek the service only when it is on the
                        // shown track, but the new position always updates the time text and is
                        // saved in the cache, so a later play starts from there.
                        if (fromUser && audioService != null) {
                		    boolean isAudioServiceActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex); 
                			if (isAudioServiceActive) {
	                            audioService.seekTo(i);
                			}
                            setCurrentTime(TimeFormatter.formatTime(i));
                            if (audioCacheService != null) {
                            	audioCacheService.setProgress(getCurrentUri(), i);
                            }
	                    }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
            	});
            
            // The pause button appears only while the service is playing the shown track.
            updateControls(audioService.isPlaying() && isAudioServiceActive);
        }
	}
}
