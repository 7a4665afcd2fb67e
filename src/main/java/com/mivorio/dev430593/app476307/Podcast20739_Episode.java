/*
 * Shows one podcast episode from a shared Playlist and drives its playback and caching through two
 * bound services: AudioService plays the audio, and AudioCacheService tracks download status,
 * saved positions and cached files. onStart attaches the playlist, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters them,
 * so the service fields are null outside the started state and every use checks them. showTrack
 * renders the chosen item and then syncs status, seek bar, menu items and play/pause buttons from
 * whatever service state is available. Broadcasts from the player, downloader and cache act only
 * when their file or track matches the one on screen.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Extends MivorioActivity and overrides its hooks near the end of the class: the content view, the
 * toolbar swatch callback, the analytics names and the parent checks.
 */
public class Podcast20739_Episode extends MivorioActivity {
	/**
	 * Index of this activity among the app's activities. onCreate looks it up by class name while
	 * it is still -1, and showTrack uses it in its analytics label.
	 */
	int sourceId = -1;
	/**
	 * Playlist position of the episode on screen, where -1 means none. Only showTrack sets it, and
	 * only when the item exists. It is saved under "Track" in onSaveInstanceState. getCurrentFile
	 * reads it, as does every check that compares it with the service's current track.
	 */
	private int trackIndex = -1;
	/* true if this episode screen has intents to share itself */
	private boolean shareEnabled = false;

	/**
	 * onPrepareOptionsMenu hides the download, cancel and delete items unless this is true. The
	 * context menu offers its download entries only when it is true.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Play choice used by the play button and the context menu Play entry, and refreshed from
	 * PodcastPreferences in onStart. It only matters for remote items not in the cache: STREAM
	 * streams them, and any other mode starts a download instead.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
    private Playlist playlist;    // the current playlist for this activity: past, present, or future
    private LocalBroadcastManager localBroadcastManager;    // used to receive local broadcasts from the services
 
 // keep references to these menu items so we can enable them as needed
    private MenuItem gotoTrackItem;
    /**
     * These three items are shown or hidden both by updateMenuItems, on cache events, and by
     * onPrepareOptionsMenu, each time the menu is prepared.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * The view references below are found lazily with findViewById on first use. onStop sets
     * statusText and seekBar back to null, so they are looked up again after the next start.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * The blinker runnable flips this on each run to alternate the current time text between
     * visible and invisible.
     */
    private boolean statusBlinkVisible;
    
    /**
     * Last non-white swatch colour from onToolbarSwatchReady, painted behind the player controls
     * and the episode header.
     */
    private int toolbarColor;    
    /**
     * A single checker shared by every instance; isParentReachable queries it with this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    // audio service
    private AudioService audioService;
    
    // audio service connection
    private boolean serviceBound;    // try not to bind to the service multiple times
    /**
     * Set when a bind to AudioService is requested and cleared only in onStop. This keeps onStart
     * from issuing a second bind while the first is still pending or connected.
     */
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handler on the main thread. The DELETED cache broadcast uses it to restore the normal status
     * text 4500 ms after showing the deleted message.
     */
    private final Handler handler = new Handler();
 
    // cache service
    private AudioCacheService audioCacheService;    
    /**
     * Bound and binding flags for AudioCacheService, with the same roles as serviceBound and
     * serviceBinding. They are set in onStart and the connection callback and reset in onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
 
    /**
     * Colour for the play and pause icons and for the time, status, track and date texts.
     * applyIconColor replaces it.
     */
    private int iconColor = 0xDFFFFFFF;    
    
    /**
     * Returns the seek bar, looking it up once and caching it in the field; it is null if the
     * layout has no R.id.seekbar view. Callers test this result and then use the field, which this
     * call has just filled.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	return seekBar;
    }
    
    /**
     * Prefers the cache's own status for the file and falls back to newState only when that status
     * is NONE or the cache service is unbound. For example, passing PLAYING for a file the cache
     * reports as DOWNLOADED returns DOWNLOADED; with no cache service the same call returns
     * PLAYING.
     */
    private CacheStatus resolveCacheState(String fileName, CacheStatus newState) {
		CacheStatus cacheState = null;
		
		if (audioCacheService != null)
			cacheState = audioCacheService.getStatus(fileName);
		else
			cacheState = CacheStatus.NONE;
		
		if (cacheState != CacheStatus.NONE) 
			return cacheState;
		else
			return newState;
    }
    
    /**
     * Color.WHITE is taken as a request for the toolbar theme's text colour. When
     * R.attr.toolbar_theme resolves to a non-zero theme, iconColor takes that theme's text colour;
     * otherwise it keeps its previous value. Any other colour is used as given. Each view is
     * null-checked because the controls come from an optional stub.
     */
    private void applyIconColor(int newIconColor) {
    	if (newIconColor == Color.WHITE) {
    		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    		
    		if (toolbarTheme != 0) {
    			Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
    			int textColor = ThemeUtils.getTextColor(toolbarThemeContext);
    			this.iconColor = textColor;
    		}
    	} else
    		this.iconColor = newIconColor; 
    	
    	ImageView play = (ImageView)findViewById(R.id.play);
    	
    	// SRC_IN keeps the icon's shape and replaces its colours with iconColor.
    	if (play != null)
    		play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    	
    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	
    	if (pause != null)
    		pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);    	
    	
    	TextView current = (TextView)findViewById(R.id.time_current);
    	
    	if (current != null)
    		current.setTextColor(iconColor);
    	
    	TextView status = (TextView)findViewById(R.id.status_text);
    	
    	if (status != null)
    		status.setTextColor(iconColor);    	
    	
		TextView total = (TextView)findViewById(R.id.time_total);
    	
		if (total != null)
			total.setTextColor(iconColor);
		
    	TextView trackText = (TextView)findViewById(R.id.track_text);
    	
    	if (trackText != null)
    		trackText.setTextColor(iconColor);
    	TextView publishedDate = (TextView)findViewById(R.id.date_text);
    	
    	if (publishedDate != null)
    		publishedDate.setTextColor(iconColor);
    }
    
    
    /**
     * Starts AudioService with the PLAY intent so it keeps running after the activity unbinds, and
     * binds only if not already bound. When already bound, onServiceConnected will not run again,
     * so the seek bar and buttons are refreshed here instead.
     */
    private void startAndBindService(Intent intent) {
    	startService(intent);
				
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else 
			refreshPlayback();
        
    }
    //------------------------------------
    // Context Menu Support
    //------------------------------------    
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;

    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_DELETE = 19;

	/**
	 * STOPPED and READY clear the status text instead of showing a label, so an idle or ready
	 * episode has an empty status line. Every other status shows its getLabel text.
	 */
	private void showStatus(CacheStatus newStatus) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
				
		if (statusText != null) {
			if (newStatus == CacheStatus.STOPPED || newStatus == CacheStatus.READY)
				 statusText.setText("");
			else {
				String sStatus = newStatus.getLabel(this);	
			
				statusText.setText(sStatus);
			}			
		}					
	}
    
    /**
     * Shows exactly one of the play and pause buttons. It also rewires the surrounding buttons
     * view so a tap anywhere on it performs the visible button's action: pause while playing, play
     * otherwise.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);	
		
		if (buttonsView != null) {
			if (isPlaying)			
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}
		
		if (playButton != null)
			playButton.setVisibility(isPlaying? View.GONE: View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying? View.VISIBLE: View.GONE);
	}
    
    /**
     * Plays trackIndex, choosing a source in order. Local files and assets play directly. Remote
     * non-live items play from the cache if available; otherwise they are streamed in STREAM mode
     * or downloaded in any other mode. Each PLAY intent carries the track index, player type 2 and
     * the seek bar position, which is also stored as the item's saved progress. An invalid index
     * does nothing.
     */
    private void startPlayback(PlayerType player)
    {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		// The playlist is handed to the service first, so the TRACK_INDEX in the PLAY intent
    		// refers to this playlist. This happens only once the bind has connected.
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);    		
    			audioService.playerType = 2;
    			audioService.setActive(true);
    		}
    		
    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null) {
   				if (item.isLocal() || item.isAsset()) {
    				// play a local app file, or an asset
    				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
        			getApplicationContext(), AudioService.class);
    			
    				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
    				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
    			
    				// Resumes from the seek bar position, which restoreProgress or refreshPlayback
    				// filled from the saved progress. It is 0 when there is no seek bar.
    				int seekPos = getSeekPosition();
    			
    				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPos);
    				
    				if (audioCacheService != null)
    					audioCacheService.setProgress(item.uri, seekPos);	
    				
    				showStatus(CacheStatus.PLAYING);
    			
    				startAndBindService(intent);
    			} else if (!item.type.isLiveStream() && item.isRemote()) {
    				if (audioCacheService != null) {
    					if (audioCacheService.isAvailable(item.uri)) {
    						// play a cached file
    						Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                			getApplicationContext(), AudioService.class);
                				
    						intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
    						intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
    					
    						int seekPos = getSeekPosition();
                		
    						intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPos);
    						audioCacheService.setProgress(item.uri, seekPos);
    						// A cached file normally shows PLAYING. If the service is already
    						// streaming this same file, the status shows STREAMING to match what
    						// the player is doing.
    						CacheStatus streamStatus = CacheStatus.PLAYING;
                	
    						if (audioService != null)
    							if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
    								streamStatus = CacheStatus.STREAMING;
                	
    						showStatus(streamStatus);
    						startAndBindService(intent);    					
    					} else {
    						// not in cache
    						if (player == PlayerType.STREAM) {
    							// play a streamed file
    							Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
    							getApplicationContext(), AudioService.class);
    	        				
    							intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
    							intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
    						
    							int seekPos = getSeekPosition();
	                    	
    							intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPos);
    							audioCacheService.setProgress(item.uri, seekPos);
    							// Mirror of the cached case: a streamed file shows STREAMING
    							// unless the service is already playing this file from the cache.
    							CacheStatus streamStatus = CacheStatus.STREAMING;
	                    	
    							if (audioService != null)
    								if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
    									streamStatus = CacheStatus.PLAYING;
                    	
    							showStatus(streamStatus);
    							startAndBindService(intent);
    						} else {
    							// not in cache, not streaming - download it
    							if (canDownload(item.uri)) {
    								String sFilename = item.uri;
                    	
    								if (sFilename != null && sFilename.length() > 0) {
    									if (StorageUtils.isExternalStorageAvailable()) {		   
    										int seekPos = getSeekPosition();
                                	
    										// The progress is saved before the download starts, so
    										// later playback can resume from it.
    										audioCacheService.setProgress(item.uri, seekPos);
                                	            	                                	
    										boolean downloading = audioCacheService.download(sFilename, true);
    										
    										// A false result means the cache service could not
    										// start the download, and the user is told with a
    										// toast.
    										if (!downloading)
    											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                		}
    									else
    										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    								}
    							}
    						}
    					}
    				} else 
    					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();	
    			}
    		}
    	}
    }
   
    /**
     * True only when the cache service is bound and the file is not QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Any other status, including NONE, allows a download.
     */
    private boolean canDownload(String fromUri) {
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(fromUri);
		
		return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING)
			&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
	}
    
    /**
     * Shows the playlist item at index and makes it the current episode. An index with no item,
     * such as -1 or one past the end, changes nothing. After filling the title, count, date and
     * description, it refreshes status, download bar, seek range, saved position, menu items and
     * player state. This makes it the one entry point for switching episodes.
     */
    private void showTrack(int index)
    {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(index);
    		
    		if (item != null) {
    			trackIndex = index;
    			
    			String title = item.title;
    			String description = item.description;
    			String publishedDate = "";
    			
    			// A parsed date is shown relative to now at minute granularity, with abbreviated
    			// units and months. A string DateParser cannot parse is shown as it is, and a
    			// missing date hides the date view.
    			if (item.date != null && item.date.length() > 0) {
    				Date date = DateParser.parse(item.date);
    				Date now = new Date();
                	
    				if (date != null) {
    					long then = date.getTime();    					
    					long nowMillis = now.getTime();
    					
    					publishedDate = DateUtils.getRelativeTimeSpanString(then, nowMillis, DateUtils.MINUTE_IN_MILLIS,
    							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else
    					 publishedDate = item.date;
    			}
    			
    			TextView titleText = (TextView)findViewById(R.id.title_text);
    			
    			if (titleText != null)
    				titleText.setText(title);   			    			
    			
    			TextView trackText = (TextView)findViewById(R.id.track_text);
				
				if (trackIndex != -1 && playlist != null) {
					// Track numbers are shown one-based: index 2 in a playlist of 10 fills x_of_y
					// with 3 and 10.
					String sTrackOf = getString(R.string.x_of_y, trackIndex + 1, playlist.size() );
                	
					if (trackText != null) {					
						trackText.setText(sTrackOf);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null)
					trackText.setVisibility(View.GONE);
				
				TextView publishedDateText = (TextView)findViewById(R.id.date_text);
    			
				if (publishedDate != null && publishedDate.length() > 0) {
					if (publishedDateText != null) {
						publishedDateText.setText(publishedDate);
						publishedDateText.setVisibility(View.VISIBLE);
					}
				} else if (publishedDateText != null)
					publishedDateText.setVisibility(View.GONE);
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
    			
				if (descriptionText != null) {
					// Only a null description is replaced by no_description; an empty string is
					// shown as empty.
					if (description == null)
						description = getString(R.string.no_description);

					descriptionText.setText(description);
				}
				
				TextView artistMetadataHeading = (TextView)findViewById(R.id.artist_heading);
				View artistMetadataLine = findViewById(R.id.artist_line); 
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				
				String sMetadata = "";
				
				// The artist heading, line and text are shown together only when sMetadata has
				// text; otherwise all three are hidden.
				if (sMetadata.length() > 0) {						
                    if (artistMetadataHeading != null)
                    	artistMetadataHeading.setVisibility(View.VISIBLE);
                    
                    if (artistMetadataLine != null)
                    	artistMetadataLine.setVisibility(View.VISIBLE);
                    
                	if (artistText != null) {
                		artistText.setText(sMetadata);
                		artistText.setVisibility(View.VISIBLE);
                	}
				} else {
					if (artistMetadataHeading != null)
						artistMetadataHeading.setVisibility(View.GONE);
                        
					if (artistMetadataLine != null)
						artistMetadataLine.setVisibility(View.GONE);
                        
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// The status comes from the cache service; while that service is unbound, the
				// previous status text remains.
				updateStatusFor(item.uri);		       
						
				CacheStatus status = getCacheStatus(item.uri);
				
				// A progress bar left from another episode is hidden unless this file is
				// downloading. FileDownloaderReceiver shows it again on the next PROGRESS
				// broadcast.
				if (status != CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				
				// A duration of zero or less leaves the previous total time and seek bar maximum
				// in place. A duration of 1800 gives a maximum of 1800000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					int progress = item.duration * 1000;   // progress is in milliseconds
									
					if (getSeekBar() != null)
						seekBar.setMax(progress);	
				}
				// Progress is cleared before restoring, so an episode with no saved position shows
				// 0:00 rather than the previous episode's time. restoreProgress writes only
				// positive values.
				resetProgress();
				restoreProgress(item.uri);
											
				updateGotoTrackItem();
				updateMenuItems();
		        syncPlayerState();
				
				getActivityTitleForAnalytics();
				// The event category joins "Podcast" with the activity name for sourceId, and the
				// label is the episode title.
				Analytics.trackEvent("Podcast " + "(" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);					
			}
		}
	}

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist matches with ours,
     * whichever track it is on.
     */
    private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
    
    /**
     * Unlike isQueuedOrDownloading, a QUEUED file counts as not downloading here. updateMenuItems
     * uses this check for the cancel item.
     */
    private boolean isDownloading(String fromUri) {
		if (audioCacheService == null)
			return false;       
		
		CacheStatus status = audioCacheService.getStatus(fromUri);
		
		return (status == CacheStatus.DOWNLOADING);
	}

    /**
     * Compares with the playlist's own current index, not the service's, so it gives an answer
     * without a bound service.
     */
    private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
    
    private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(fromUri);
		
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}

    /**
     * Stricter than isPlaylistActive: the service's current track must also be trackIndex. The
     * result decides whether the player's position and state belong to this episode.
     */
    private boolean isCurrentPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
			&& (audioService.currentTrackIndex == trackIndex);
	}

    /**
     * Null or empty URIs never match, so broadcasts that lack the file extra are ignored.
     */
    private boolean isCurrentFile(String fromUri) {
		return (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()));
	}

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String fromUri) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(fromUri);
		else
			return CacheStatus.NONE;
	}
	
    /**
     * Pauses only when the service is on this very episode of our playlist. The cache status is
     * marked PAUSED before the PAUSE intent is sent, and no view is changed here.
     */
    private void pausePlayback() {
    	if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
		   && (audioService.currentTrackIndex == trackIndex))
    	{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
		
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
			getApplicationContext(), AudioService.class);

			startService(intent);
		}   		
	}
    
    /**
     * Current seek bar value, in the same milliseconds as the seek bar maximum, or 0 without a
     * seek bar. startPlayback sends it as SEEK_TO.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null)
    		return seekBar.getProgress();
    	else
    		return 0;
    }
    
    private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(text);			
	}
    
    /**
     * URI of the item at trackIndex, or an empty string when there is no playlist or item. The
     * receivers compare broadcast URIs with this to decide whether an event concerns this episode.
     */
    private String getCurrentFile() {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null)
    			return item.uri;
		}
		
		return "";
	}

    private void updateStatusFor(String fromUri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fromUri);
				
			showStatus(status);				
		}
	}

    private void hideDownloadProgress() {
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}
    
    /**
     * Copies the saved position of a file from the cache into the seek bar and the current time
     * text. A value of zero or less, or an unbound cache, leaves both unchanged.
     */
    private void restoreProgress(String fromUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fromUri);
			
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

    /**
     * Shows the go-to-current-track item only when the service plays our playlist on a track other
     * than the one on screen. The options menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean makeVisible = false;		
			
			if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
				if (!isCurrentTrack())
					makeVisible = true;
			}
			
			if (visible != makeVisible) {
				gotoTrackItem.setVisible(makeVisible);
				supportInvalidateOptionsMenu();	
			}
		}
	}
	
    private void setTotalTime(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
    
    /**
     * Recomputes the download, cancel and delete items from the cache service. Download needs a
     * remote, uncached item that passes canDownload. Cancel needs a remote, uncached item with a
     * DOWNLOADING status. Delete needs the file to be cached. With no cache service all three are
     * hidden. The menu is invalidated once, at the end, only if something changed.
     */
    private void updateMenuItems() {
		boolean doInvalidate = false;
		String sFileName = "";
		
		if (audioCacheService != null) {
			boolean showDownloadItem = false;
			boolean showCancelDownloadItem = false;
			boolean showDeleteItem = false;
			
			if (playlist != null) {
				sFileName = getCurrentFile();    // the current downloadable file
				boolean canCache = false;
			    
				AudioItem item = playlist.getItem(trackIndex);
				
				if (item != null) {
					canCache = item.isRemote();
					
					if (canCache)
						if (!audioCacheService.isAvailable(sFileName)) 
							showDownloadItem = true;
				}
			}
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean makeVisible = showDownloadItem && canDownload(sFileName);
				
				if (visible != makeVisible) {
					downloadItem.setVisible(makeVisible);
					doInvalidate = true;			
				}		
			}
			
			if (cancelDownloadItem != null) {	
				boolean visible = cancelDownloadItem.isVisible();
				
				// Cancel is considered only while the file is not yet available, so a finished
				// download never shows it.
				if (showDownloadItem)
					showCancelDownloadItem = isDownloading(sFileName);
				
				boolean makeVisible = showCancelDownloadItem;
				
				if (visible != makeVisible) {
					cancelDownloadItem.setVisible(makeVisible);
					doInvalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean makeVisible = false;
				
				// Delete follows availability alone, so local items and downloaded remote items
				// are treated the same.
				showDeleteItem = audioCacheService.isAvailable(getCurrentFile());
		    	
				
				makeVisible = showDeleteItem;
				
				if (visible != makeVisible) {
					deleteItem.setVisible(makeVisible);
					doInvalidate = true;
				}
			}
		} else {						
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				doInvalidate = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())	{
				cancelDownloadItem.setVisible(false);
				doInvalidate = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				doInvalidate = true;
			}
		}
		
		if (doInvalidate)
			supportInvalidateOptionsMenu();
	}
    
    private void setCurrentTime(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(text);		
	}
    
    /**
     * Brings buttons, blink and status in line with the service. When the player is on another
     * track, this episode shows play and a blinking time. Playing refreshes the seek bar and
     * resolves status against the cache. Paused stops the blink and shows PAUSED. Stopped clears
     * progress. Preparing shows buffering for uncached remote files and returns without a status
     * label.
     */
    private void syncPlayerState() {
		if (audioService == null) 
			return;
		if (!isCurrentPlaying()) {
			// The service is on another track; this one shows as not playing.
			setPlayPauseVisibility(false);
			startBlink();
			return;
		}
		
		setPlayPauseVisibility(audioService.isPlaying());
		CacheStatus cacheState = null;    // let resolver substitute the current state
		
		AudioService.PlaybackState state = audioService.getState();
				
		if (state == AudioService.PlaybackState.Playing) {
			refreshPlayback();
			startBlink();			
			cacheState = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			cacheState = CacheStatus.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();
			
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				
				if (item != null && item.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
						setStatusText(getString(R.string.buffering));
					}
				}					
			}
			
			// Preparing returns early so the buffering text, or whatever status was already shown,
			// is not overwritten by showStatus below.
			return;
		}
		
		if (cacheState != null)
			showStatus(cacheState);
	}
    
    /**
     * Zeroes the seek bar and shows 0:00, using the same lazy lookup as getSeekBar.
     */
    private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");		
	}

    /**
     * Looks the seek bar up again on every call. If the player is prepared and holds this episode,
     * it fills the bar from the player: duration as maximum, live position and total time.
     * Otherwise it fills it from the saved cache position. It then installs the drag listener and
     * shows play or pause. Without a seek bar or bound AudioService it does nothing.
     */
    private void refreshPlayback()
    {    	
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar != null && audioService != null) {
    		// first, determine if this track is currently playing or is ready to play
    		boolean isAudioCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
    			&& audioService.currentTrackIndex == trackIndex);
    		    		    		
    		if (audioService.isPrepared() && isAudioCurrent) {
    			// our file is in the player and can be played, apply its settings
    			
    			// duration
    			int progress = audioService.getDuration();
				// The maximum is the player's duration, in the same unit as getPosition, so
				// progress values can be passed straight to seekTo.
				seekBar.setMax(progress);
				
				// position
				int mediaPos = audioService.getPosition();
				
				if (mediaPos > 0) {
					seekBar.setProgress(mediaPos);
					setCurrentTime(TimeFormatter.formatTime(mediaPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");	
				}
				
				// total time
				int duration = audioService.getDuration();
				
				if (duration > 0) 
					setTotalTime(TimeFormatter.formatTime(duration));
				else
					setTotalTime("0:00");   
				
				// Starts the seekBarUpdater loop only while playing; the loop then reposts itself
				// each second for as long as playback continues.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
    		} else {
    			// no file in the player
    			AudioItem currentTrack = null;
    			
    			if (playlist != null)
    				currentTrack = playlist.getItem(trackIndex);
				
				if (audioCacheService != null && currentTrack != null) {
					// set progress without duration info, since the file isn't in the player
					int position = audioCacheService.getProgress(currentTrack.uri);
					
					if (position > 0) {
    					seekBar.setProgress(position);
    					setCurrentTime(TimeFormatter.formatTime(position));
	    			} else {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");	
	    			}
				} else
					seekBar.setProgress(0);
    		}
    		
    		// Only user drags act, and only with a bound AudioService. The player seeks only if it
    		// holds this episode, but the time text and saved cache progress update either way. A
    		// drag on an idle episode therefore sets where the next play starts.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar tseekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isAudioCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
				    			&& audioService.currentTrackIndex == trackIndex);							
														
							if (isAudioCurrent)
								audioService.seekTo(progress);
							
							setCurrentTime(TimeFormatter.formatTime(progress));

							if (audioCacheService != null)
								audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}						
				}
			    
			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar) {}
			    @Override
			    public void onStopTrackingTouch(SeekBar seekBar) {}
			});

    		setPlayPauseVisibility(audioService.isPlaying() && isAudioCurrent);
    		
    	}
    }
    
   /**
    * Handles FileDownloader broadcasts for the file on screen only. PROGRESS shows byte counts
    * and, when the total is known, fills the download bar. CANCELLED and ERROR show a status, hide
    * the bar and refresh the menu items. DOWNLOADED is in the filter registered in onStart but has
    * no branch here.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						long lTotalBytesDownloaded = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
						long lTotalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
						
						// With a known total, the text shows downloaded of total, and the bar
						// stays visible until the downloaded value reaches the total value, then
						// hides. With a total of 0, only the downloaded size is shown.
						if (lTotalBytes > 0) {
							String sStatus = TimeFormatter.formatProgress(context, lTotalBytesDownloaded, lTotalBytes, context.getString(R.string.downloading_x_of_y_bytesize));						
							setStatusText(sStatus);
							int iProgressIndeterminate = TimeFormatter.toProgressUnits(lTotalBytesDownloaded);
							int iProgressDeterminate = TimeFormatter.toProgressUnits(lTotalBytes);   							
						
							if (downloadProgressBar == null)
								downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
							
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(iProgressDeterminate);
								downloadProgressBar.setProgress(iProgressIndeterminate);
								downloadProgressBar.setVisibility(iProgressIndeterminate < iProgressDeterminate? View.VISIBLE: View.GONE);
							}
						} else {
							String sStatus = TimeFormatter.formatProgress(context, lTotalBytesDownloaded, context.getString(R.string.downloading_x_bytesize));
							setStatusText(sStatus);
						}							
						
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// download cancelled
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						showStatus(CacheStatus.CANCELLED);											
						hideDownloadProgress();
						updateMenuItems();
					}
				}
    		}
			else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						String sMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						
						// A message from the downloader is shown inside error_message; without
						// one, the generic ERROR label is used.
						if (sMessage != null && sMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, sMessage));
						else
							showStatus(CacheStatus.ERROR);						
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}

	}

    
    /* gui handlers */
    
    // menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflates the menu and keeps references to the items that later code shows or hides. When
    	// shareEnabled, the share item is forced into the action bar with its icon; otherwise it
    	// is removed. The result is false only if the superclass version returns false.
    	boolean result = true;
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);    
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
		} else 
			menu.removeItem(R.id.share);
	    	
		if (super.onCreateOptionsMenu(inflater, menu, true)) {}
		else
			result = false;
		
    	return result;
    }
    
    /**
     * Adds an item only if its id is not already in the menu, so an entry that more than one
     * branch could add appears once.
     */
    private static void addContextMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
		MenuItem found = contextMenu.findItem(itemId);
				
		if (found == null) 
			contextMenu.add(0, itemId, 0, titleId);		
	}
    
    /**
     * Long-press menu for the play, pause and buttons views. With a cache service and playlist, it
     * splits on whether the item is remote and not yet cached. If not, it offers play, pause and
     * stop by player state. If so, it offers download, cancel, stream, pause and stop. Rewind
     * needs seek progress and delete a cached file. Otherwise only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);    
				
		if (menu == null)
			return;
					
		menu.setHeaderTitle(R.string.audio_context_menu_title);
				
		if (audioCacheService != null && playlist != null) {
			boolean showUndownload = false;
			boolean canCache = false;
			
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				canCache = item.isRemote();
				
				if (canCache) {
					if (!audioCacheService.isAvailable(getCurrentFile()))
						showUndownload = true;
				}
			}
			
			if (!showUndownload) {
				// not downloadable, or already in the cache
				
				if (audioService == null) {
					// the player isn't running
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
    				}
				} else {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
    				}
                    
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                	}
                    
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                	}
				}					
			} else {    // external uri
				// Download entries need downloadsEnabled and a file that canDownload accepts.
				// Cancel is offered for QUEUED as well as DOWNLOADING.
				if (downloadsEnabled && canDownload(getCurrentFile())) 
				{
					addContextMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				} 
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addContextMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				boolean showUnstream = false;	
				String fromUri = getCurrentFile();
					
				// Stream is offered only when the file is in none of the states STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(fromUri);
					
					if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) 
						showUnstream = true;
						
				}
					
				if (showUnstream) {
					addContextMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);				
				}
				
				if (audioService != null) {
					// the player is running, is it playing this episode?
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					                    
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Reads the seek bar field as it stands; the field is null after onStop until it is
			// looked up again.
			if (seekBar != null && seekBar.getProgress() > 0)
				addContextMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
			
			if (audioCacheService.isAvailable(getCurrentFile())) {
				addContextMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
    
    /**
     * Runs the action for a context menu item and returns true for each of this screen's ids; any
     * other id goes to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		String fromUri = null;
		
        switch (item.getItemId()) {
        // standard options        
        case MENU_ITEM_PLAY:
        	startPlayback(playbackMode);
        	getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast20739");
        	
            return true;
            
        case MENU_ITEM_STREAM:
        	// Stream forces PlayerType.STREAM whatever the preferred mode is.
        	startPlayback(PlayerType.STREAM);
        	getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast20739");
        	
            return true;
            
        case MENU_ITEM_PAUSE:
        	if (isCurrentPlaying())
        		pausePlayback();
        	
        	return true;    
        	
        case MENU_ITEM_STOP:
        	// Whenever our playlist is the active one, STOP stops the whole playlist in the
        	// service, even if the service is on another track.
        	if (isPlaylistActive()) {
				// stop the playlist, not just this track
				Intent service = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
				getApplicationContext(), AudioService.class);
			
				startService(service);
			}
			
			return true;

        case MENU_ITEM_REWIND:
    		// Rewind seeks the service to 0 and clears the saved progress of the playlist's
    		// current item, which is not necessarily the one on screen. The seek bar is reset only
    		// when this episode is the one playing.
    		if (isPlaylistActive()) {
    			audioService.seekTo(0);
    			
    			if (audioCacheService != null) {
    				if (playlist != null) {
    					AudioItem currentItem = playlist.getCurrentItem();
    					
    					if (currentItem != null)
    						audioCacheService.setProgress(currentItem.uri, 0);
    				}
    			}
    			   			
	        	if (getSeekBar() != null) {
	        		if (isCurrentPlaying()) {
						seekBar.setProgress(0);
					
	        			setCurrentTime("0:00");
	        		}
	        	}
	        	
	        	return true;
			} else 
				return true;
        
        // Queues a download that starts playback when it finishes, passing a PendingIntent built
        // for this track. Without a bound cache service, the same request goes to
        // AudioCacheService as a DOWNLOAD intent carrying the AUTOPLAY extras.
        case MENU_ITEM_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null) {
					// A fresh request code for each request keeps separate play PendingIntents
					// from matching and replacing one another.
					int requestCode = RequestCodes.next();
					PendingIntent stream = Podcast20739.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					
					if (audioCacheService != null) {
						fromUri = getCurrentFile();		
						
						audioCacheService.startDownload(fromUri, false, true, stream);
					} else {
						Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
						
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", stream);
					
						startService(intent);
					}
					
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast20739");
				}
			}
			
			return true;
			
        // Plain download without autoplay. It goes through the bound service, or through a
        // DOWNLOAD intent when that service is unbound.
        case MENU_ITEM_DOWNLOAD:
			if (audioCacheService != null) {
				fromUri = getCurrentFile();		
				
				audioCacheService.download(fromUri, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
			
				startService(intent);
			}
			
			return true;
        
        // Cancel needs the bound cache service; without it nothing is sent.
        case MENU_ITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			
			return true;

        case MENU_ITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
				
				startService(intent);
			}
			
			return true;
        }
        
        return super.onContextItemSelected(item);
	}
    
    /**
     * Toolbar actions. Download, cancel, delete, rewind and stop mirror their context menu
     * counterparts. Unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	
       
        switch (item.getItemId()) {
	        // standard options
	                	
			case R.id.preferences:
				{
					Intent preferences = new Intent(this, PodcastPreferences.class);
					
					startActivity(preferences);
				}
				
				return true;
				
			case R.id.goto_current_track:
				{
					String msg = "";
					boolean error = false;
				
					if (playlist == null) {
						error = true;
						msg = getString(R.string.error_no_playlist);
					} else {
						int newTrackIndex = playlist.getCurrentIndex();
						
						// The playlist's current index is -1 when nothing is current. That case
						// shows the no_current_track toast instead of changing episode.
						if (newTrackIndex != -1) {
							showTrack(newTrackIndex);
							
							return true;
						} else {
							error = true;
							msg = getString(R.string.no_current_track);
						}
					}
					
					if (error) {
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}					
				}       
				
				return true;
			
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null) {
		        		if (isCurrentPlaying()) {
		        			seekBar.setProgress(0);
		        			setCurrentTime("0:00");
		        		}
		        	}
		        			        	
	        	} 
				
				return true;
        
				case R.id.download:
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFile(), false);
					} else {
						Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
						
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
					} else {
						Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
						
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
						
						startService(intent);
					}
					
					return true;
							
			case R.id.stop:
				if (isPlaylistActive()) {
					// stop the playlist, not just this track
					Intent service = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
					
					startService(service);
				}
				
				return true;
			
			// Shares plain text inside listening_to: the title, then author, narrator and short
			// date in parentheses for whichever are present, a space, and the URI. With title T,
			// author A and narrator N this gives "T (A, N) " followed by the URI. Without a
			// playlist, the activity title is shared instead.
			case R.id.share:
			{
				String text = "";
				String postTitle = getTitle().toString();
				
				if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(this.trackIndex);
		    		
		    		
		    		if (audioItem != null) {
		    			String title = audioItem.title;
		    			String author = audioItem.author;
		    			String narrator = audioItem.artist;
		    			String publishDate = audioItem.date;
		    			
		    			boolean haveAuthor = (author != null) && (author.length() > 0);
		    			boolean haveNarrator = (narrator != null) && (narrator.length() > 0);
		    			boolean haveDate = (publishDate != null) && (publishDate.length() > 0);
		    			
		    			if (haveAuthor || haveNarrator || haveDate) {
		    				title += " (";
		    				
		    				if (haveAuthor) {
		    					title += author;
		    					
		    					if (haveNarrator)
		    						title += ", " + narrator;
		    					
		    					if (haveDate) {
		    						Date date = DateParser.parse(publishDate);
		    						
		    						if (date != null)
		    							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE | 
		    								DateUtils.FORMAT_ABBREV_ALL);
		    					}
		    				} else if (haveNarrator) {
		    					title += narrator;
		    					
		    					if (haveDate) {
		    						Date date = DateParser.parse(publishDate);
		    						
		    						if (date != null)
		    							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
		    		    					DateUtils.FORMAT_SHOW_DATE | 
		    			    				DateUtils.FORMAT_ABBREV_ALL);
		    					}
		    				} else if (haveDate) {
	    						Date date = DateParser.parse(publishDate);
	    						
	    						// When the date is the only field and cannot be parsed, the
	    						// parentheses stay empty.
	    						if (date != null)
	    							title += DateUtils.formatDateTime(this, date.getTime(),
	    		    					DateUtils.FORMAT_SHOW_DATE | 
	    			    				DateUtils.FORMAT_ABBREV_ALL);
	    					}
		    				
		    				title += ")";
		    			}
		    			
		    			title += " ";
						title += audioItem.uri;
		    			
		    			text = title;
		    		}
		    		
		    		// If the playlist exists but has no item at trackIndex, text is still empty,
		    		// so the shared text carries an empty title.
		    		postTitle = text;
		    	}
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postTitle));
				
				startActivity(sendIntent);
				
				return true;
			}
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * A new intent to the running activity becomes its intent. The manager's current playlist is
     * adopted when there is one, and the track in the TRACK_INDEX extra is shown if set; without
     * that extra, the current episode stays.
     */
    @Override
    public void onNewIntent(Intent intent) {    	
    	if (intent != null) {
    		setIntent(intent);
	    	
	    	Playlist playlist = Podcast20739_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
				this.playlist = playlist;		
					
			// read the index of the item to show
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (index != -1)
				showTrack(index);
    	}    		
    }


    /**
     * Recomputes menu visibility each time the menu is prepared. Go-to-current appears only when
     * the service holds our playlist and its current index is neither -1 nor trackIndex. The
     * download items follow updateMenuItems' rules, except that cancel also counts QUEUED and all
     * three stay hidden unless downloadsEnabled is true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {        
        if (gotoTrackItem != null) {
        	if (playlist == null || audioService == null)
        		gotoTrackItem.setVisible(false);
        	else {
	        	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int playlistTrack = playlist.getCurrentIndex();
	        	boolean enabled = (samePlaylist) && (playlistTrack != -1) && (playlistTrack != trackIndex);
				
	        	gotoTrackItem.setVisible(enabled);
        	}
		}
        
        if (downloadsEnabled && audioCacheService != null) {
        	boolean showDownloadItem = false;
			boolean showCancelDownloadItem = false;
			boolean showDeleteItem = false;
			
			if (playlist != null) {
				String fromUri = getCurrentFile();   // the current downloadable file
				boolean canCache = false;			    
				
				AudioItem item = playlist.getItem(trackIndex);
				
				if (item != null) {
					canCache = item.isRemote();
					
					if (canCache)
						if (!audioCacheService.isAvailable(fromUri)) 
							showDownloadItem = true;				
				}
			}
			
			if (downloadItem != null) {
				boolean makeVisible = showDownloadItem && canDownload(getCurrentFile());
				downloadItem.setVisible(makeVisible);			
			}
			
			if (cancelDownloadItem != null) {				
				if (showDownloadItem)
					showCancelDownloadItem = isQueuedOrDownloading(getCurrentFile());
				
				cancelDownloadItem.setVisible(showCancelDownloadItem);
			}
			
			if (deleteItem != null) {
				showDeleteItem = audioCacheService.isAvailable(getCurrentFile());
			    	
				deleteItem.setVisible(showDeleteItem);
			}
        } else {
        	if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)	
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
        }			 
					        					
        if (super.onPrepareOptionsMenu(menu)) {
        	return true;
        }
        
        return false;
    }
    

   /**
    * Play tap: starts playback in the preferred playbackMode and records an analytics event.
    */
   final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
	    	
	    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast20739");			
		}			
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}			
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Connects to AudioService and reconciles playlists. An empty service playlist is replaced by
     * ours. A matching one replaces ours, so both share one object. A different one is replaced
     * only when idle, not Preparing, Playing or Paused. Without our own playlist, the activity
     * adopts the service's playlist if the player type is 2 and the class names match, then shows
     * its current track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {			
			// get the audioService reference
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// If the binder's service reference is empty, the method returns without marking the
			// service bound.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			
			if (audioService == null)
				return;
			
			serviceBound = true;
						
			// refreshPlayback runs before reconciliation, so it compares our playlist with the
			// service's playlist as the service had it at connection.
			refreshPlayback();
			
			if (playlist != null) {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				
				if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
					// the service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {					
					if (playlist.isSamePlaylist(currentServicePlaylist)) {
						// the playlists have the same id, consolidate them
						playlist = currentServicePlaylist;
					} else  {
						if (currentServicePlaylist.state != AudioService.PlaybackState.Preparing
							&& currentServicePlaylist.state != AudioService.PlaybackState.Playing
							&& currentServicePlaylist.state != AudioService.PlaybackState.Paused	) {
							// the service is idle, give it our playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						// else use the service's playlist as is, it is busy with something	
					}
				}
				
				supportInvalidateOptionsMenu();
					
				if (audioService != null) {
					Playlist currentPlaylist = playlist;
					
					// If the paused item is this episode, the blink is stopped so the time shows
					// steadily.
					if (currentPlaylist != null && currentPlaylist.getCurrentIndex() == trackIndex) {
						AudioService.PlaybackState state = audioService.state;
						
						if (state == AudioService.PlaybackState.Paused) {
							AudioItem item = currentPlaylist.getCurrentItem();
							
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							} 
						}
					}
				}
			} else {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				
				if (currentServicePlaylist != null && currentServicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						boolean isOurPlaylist = false;
						String classString = getClass().getName();							
						
						// Matching on the class name fragment with contains lets a subclass's name
						// match as well.
						if ( (classString.equals(currentServicePlaylist.activityClassName)) || 
							(classString.contains(currentServicePlaylist.classNameFragment)) )  {
							isOurPlaylist = true;
						}
						
						// Our own activity and subclasses will inherit the playlist
						
						if (isOurPlaylist) {
							playlist = currentServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}					
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;			
		}
		
	};
	
	/**
	 * On connect, sets up the cache files for this screen and shows the cached status of the
	 * current episode. It restores the episode's saved position unless the player is on this very
	 * track, where refreshPlayback owns the seek bar, and then updates the menu items.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {			
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			audioCacheBound = true;
			
			if (audioCacheService != null) {
				// The same two names are set in onStart when already bound, and they are the only
				// names the LOADED broadcast branch accepts.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20739_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);					    	    			
					
	    			if (item != null)
	    			{
	    				updateStatusFor(item.uri);
	    			
	    				// set progress from the cache, only if this track isn't the one in the player
	    				
	    				boolean playing = false;
	    				
	    				if (audioService != null) {
	    					boolean same = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
							    			&& (audioService.currentTrackIndex == trackIndex);
	    					if (same)
	    						playing = true;	    					
	    				}
	    				
	    				if (!playing) {
	    					restoreProgress(item.uri);
	    				}
	    			}
	    			
	    			updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field makes every cache-dependent path fall back to its unbound
			// behaviour, such as NONE statuses and hidden menu items.
			audioCacheBound = false;
			audioCacheService = null;
		}
		
	};
	
   
    private void stopBlink() {
    	if (blinker != null)
    		blinker.stop();
    }
    
    /**
     * Starts blinking only once the current time text has been found, and makes the text visible
     * at once so the blink starts from a shown state.
     */
    private void startBlink() {
		if (blinker != null)
			if (currentTimeText != null) {
				blinker.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
	}
    
    /**
     * Blinker runs this runnable. Each run applies the current statusBlinkVisible to the time text
     * and then flips it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
		 @Override
		 public void run() {
			 if (currentTimeText != null) {
				 currentTimeText.setVisibility(statusBlinkVisible? View.VISIBLE: View.INVISIBLE);
				 statusBlinkVisible = !statusBlinkVisible;
			 }
		 }
	});
	
	/**
	 * While the service is playing or paused on this episode, copies the player position into the
	 * seek bar. It reposts itself 1000 ms later only while playing, so pausing or stopping ends
	 * the loop. If the player is on another track, it keeps looping but leaves the seek bar alone.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if ( audioService != null && (audioService.isPlaying() || audioService.isPaused()) ) {
					boolean isSong = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
						    			&& (audioService.currentTrackIndex == trackIndex);
					
					if (isSong) {
						int mediaPos = audioService.getPosition();
						
		    	        if (mediaPos > 0) {
							seekBar.setProgress(mediaPos);
							setCurrentTime(TimeFormatter.formatTime(mediaPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");								
						}
		    	    }
					
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/* activity lifecycle */
	
   @Override
	protected void setContentView() {       	
	      // The episode layout holds the music_controls stub that onCreate inflates.
	      this.setContentView(R.layout.audio_episode_main);	      
	}

	/**
	 * Inflates the player controls and wires play, pause and the buttons view to click listeners
	 * and the context menu. It also restores trackIndex from saved state and loads the banner. The
	 * playlist is normally attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20739_activity_title);
		
		// The player controls come from a stub. setInflatedId(View.NO_ID) leaves the inflated layout with
		// its own id, so lookups like R.id.play and R.id.buttons work.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			
			if (inflated == null) {
				// A failed inflate hides the stub, so the later lookups of play, pause and buttons
				// find nothing and their setup is skipped.
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);		
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		Intent intent;

		// The index is looked up by class name only while it is still -1.
		if (sourceId == -1)
			sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20739");
		
		if(savedInstanceState != null) {
			// getInt returns 0 when "Track" is missing. The track is shown here only if a playlist
			// already exists; otherwise onStart shows it.
			trackIndex = savedInstanceState.getInt("Track");

			// if we have a stored playlist, show the track
			 
			if (playlist != null && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		} 
		
		// check if the activity is being entered from another activity and has a playable item
		
		if (playlist != null && trackIndex == -1) {
			intent = this.getIntent();
			
			if (intent != null) {	    		
				// get the item index from the intent
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				// get the current playlist
									
				playlist = Podcast20739_PlaylistManager.getCurrentPlaylist();
				
				// show the item from the intent
				showTrack(index);
			}    		
		}		
	
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
			
		AdLoader.loadBanner(this, adLayout);
		   
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);  
		
		// WHITE asks applyIconColor for the toolbar theme's text colour.
		applyIconColor(Color.WHITE);
	}

	
	/**
	 * Attaches the shared playlist and shows the saved or requested track, then reads the play
	 * mode. It binds both services, each at most once until onStop, and registers the three
	 * receivers. The refreshPlayback call at the end does nothing until AudioService has
	 * connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null)
			playlist = Podcast20739_PlaylistManager.getCurrentPlaylist();
	
		if (playlist != null) {			
			if (trackIndex != -1)				
				showTrack(trackIndex);			
			else {
				Intent intent = this.getIntent();
				
				if (intent != null) {	    		
					// get the item index from the intent
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1)
						showTrack(index);
				}    		
			}
		}
		
		playbackMode = PodcastPreferences.getPlayMode(this);				

		// AudioService is only bound here. It is started only when playback is requested, through
		// startAndBindService.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
	    		
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START",  null,
						getApplicationContext(), AudioService.class);
				
				serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				
				// bind to the service so we can control it through the audioService object
    		
				bindService(serviceIntent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		
		if (!audioCacheBound) {    		
			if (!audioCacheBinding) {
				audioCacheBinding = true;
	    		
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",  null,
				getApplicationContext(), AudioCacheService.class);
				
				// The cache service is started as well as bound, so it keeps running after this
				// activity unbinds in onStop.
				startService(serviceIntent);
			
				// bind to the service so we can control it through the service object
				
				bindService(serviceIntent,
								audioCacheServiceConnection,
								Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else {
			// Already bound: the file names for this screen are applied again.
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20739_cache.dat");
				
			}
		}
			   
	    // setup the broadcast receivers used to listen for changes in the services
	    
		
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
	    	
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");			
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {	
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
	    	
			fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
	    	fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
	    	fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
						
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {	
			IntentFilter audioCacheServiceIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
	    				
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
	    	audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
	    	audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
	    	audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
	    	audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
	    	audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
						
			audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
			}
		}
			
		refreshPlayback();
	}
	
	/**
	 * STATE_CHANGED updates the UI only when the player type is 2, our playlist's current index is
	 * trackIndex and the broadcast item is that current item. POSITION_CHANGED moves the seek bar
	 * and saves progress for this file. TRACK_CHANGED follows the player when our playlist is
	 * active. ERROR shows the error status while the service is bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// service state changed by user action, take care of the UI
			
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int iPlayerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
								
				boolean updateUI = ( (iPlayerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) 
						                          && (item.isSameAs(playlist.getCurrentItem())) );
				
				if (updateUI) {
					CacheStatus cacheState = null;    // let resolver substitute the current state
								
					// sState must name a PlaybackState constant; valueOf throws for any other
					// string.
					PlaybackState playbackState = PlaybackState.valueOf(sState);				
					
					setPlayPauseVisibility(playbackState == PlaybackState.Playing);
					
					if (playbackState == PlaybackState.Playing) {
						refreshPlayback();
						startBlink();			
						cacheState = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlink();
						cacheState = CacheStatus.PAUSED;
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						cacheState = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						
						if (playlist != null) {
							
							AudioItem pItem = playlist.getItem(trackIndex);
							
							if (pItem != null && pItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isAvailable(pItem.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
														
						}
					}
					
					if (cacheState != null)
						showStatus(cacheState);
					
					// After a change to Playing, the go-to-track item is recomputed, which hides
					// it when this episode is the one playing.
					if (PlaybackState.valueOf(sState) == PlaybackState.Playing) {
						updateGotoTrackItem();							
					}					
				} else {					
					// Another track or player now owns playback, so this track shows as stopped:
					// its saved progress, the play button is shown and the time blinks.
					resetProgress();
					restoreProgress(getCurrentFile());
					setPlayPauseVisibility(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				
				if (isCurrentFile(fromUri)) {
					int mediaPos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
        			
					if (getSeekBar() != null) {
	        			seekBar.setProgress(mediaPos);
	        			setCurrentTime(TimeFormatter.formatTime(mediaPos));					
					}
	        			
					// Each position broadcast is also saved as the file's progress, so the episode
					// resumes from there after the player moves on.
					if (audioCacheService != null) 
						audioCacheService.setProgress(fromUri, mediaPos);
    			}				
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignored
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// intent contains the index of the new item
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				
				// Follows the player to its new track only when the service holds our playlist.
				// showTrack ignores -1 and any index with no item.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}				
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				if (audioService != null) 
					showStatus(CacheStatus.ERROR);				
			}				
		}
	}
	
	/**
	 * Handles cache service broadcasts. LOADED refreshes the menu for this screen's cache files.
	 * The other actions apply only when their URI is the file on screen, updating status, progress
	 * bar and menu items. DOWNLOADED and ALREADY_IN_CACHE also record the DOWNLOADED status, with
	 * the player position when this episode is playing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String sFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				
				if (sFileName != null) {
					// Only loads of this screen's two cache files refresh the menu.
					if (sFileName.equals("audio_cache.dat") || sFileName.equals("Podcast20739_cache.dat"))
						updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						updateMenuItems();						
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();							
						showStatus(CacheStatus.DOWNLOADED);
						
						if (audioCacheService != null) {
							if (playlist != null) {
								// -1 marks "no player on this track". Then only the status is
								// stored. Otherwise the player's position is stored along with
								// DOWNLOADED.
								int position = -1;
	                			
								if (isCurrentPlaying())
									position = audioService.getPosition();
	                			
								if (position != -1)
									audioCacheService.updateProgress(sFromUri, position, CacheStatus.DOWNLOADED);
								else
									audioCacheService.setStatus(sFromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						setStatusText(context.getString(R.string.status_deleted));
						
						if (handler != null) {
							// After 4500 ms, the status returns to PLAYING or PAUSED if the player
							// is in that state, otherwise to the cache's status for the file, and
							// the menu is refreshed.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showStatus(CacheStatus.PLAYING);
										} else if (audioService.isPaused())
											showStatus(CacheStatus.PAUSED);
										else if (audioCacheService != null)
											showStatus(audioCacheService.getStatus(getCurrentFile()));
									} else if (audioCacheService != null)
										showStatus(audioCacheService.getStatus(getCurrentFile()));
									
									updateMenuItems();
								}
				            	
				            }, 4500);							
						}
						
						Toast.makeText(Podcast20739_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();					
					}
				}				
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						showStatus(CacheStatus.CANCELLED);
						updateMenuItems();						
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						String sMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						
						if (sMessage != null && sMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, sMessage));
						else
							showStatus(CacheStatus.ERROR);						
						
						updateMenuItems();						
					}
				}	
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				
				if (sFromUri != null && sFromUri.length() > 0) {
					if (sFromUri.equals(getCurrentFile())) {
						String sStatus = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
						
						if (sStatus != null) {
							// sStatus must name a CacheStatus constant; valueOf throws for any
							// other string.
							CacheStatus status = CacheStatus.valueOf(sStatus);
							showStatus(status);
							updateMenuItems();								
						}							
					}						
				}
			}
		}	
	}
	
	
	@Override
	public void onBackPressed() {    	
    	// finish is called before the superclass handles the back press.
    	finish();
    	
		super.onBackPressed();
	}
    
	/**
	 * Asks the cache service to save before releasing it, then unbinds both services, unregisters
	 * all receivers and drops the cached seek bar and status views. Every bound and binding flag
	 * is reset, so the next onStart binds afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();		
		
		// Runs before the unbind below, while audioCacheService is still set; the field is null if
		// the cache never connected.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
			
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			
			audioCacheBound = false;
			audioCacheBinding = false;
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
		
		// Clearing these views makes the lazy lookups find them again after the next start.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
	    // Only the track index is saved; onStart gets the playlist back from
	    // Podcast20739_PlaylistManager.
	    savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20739_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean getHandleCustomWindowColor() {
    	return false;
    }	
	
	/**
	 * Parent class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * A white swatch keeps the existing backgrounds, while any other colour paints the controls
	 * and the episode header. The icon colour is applied in both cases, and white there means the
	 * toolbar theme's text colour.
	 */
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor) {
		if (swatchColor != Color.WHITE) {	
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		
		applyIconColor(swatchIconColor);
	}		
}
