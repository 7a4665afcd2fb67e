/*
 * Displays one episode of a playlist taken from Podcast20733_PlaylistManager or from the bound
 * AudioService, with play and pause buttons, a seek bar, elapsed and total time, a status line,
 * options and context menus, and a share action. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them, so each use of the two service fields is guarded against null. The playlist
 * and trackIndex fields are the shared state: loadTrack fills the views for trackIndex, and
 * playback actions send PLAY, PAUSE or STOP intents carrying that index to AudioService. The cache
 * service keeps a status and a seek position per URI, which the screen reads to label the track,
 * to restore the seek bar when this track is not the one playing, and to decide which download,
 * cancel and delete items to show.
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

public class Podcast20733_Episode extends MivorioActivity  {
	/**
	 * Stays -1 until onCreate resolves it; loadTrack uses it to build the analytics category.
	 */
	int appId = -1;

	/**
	 * Index into playlist of the episode on screen, -1 when none is shown; loadTrack sets it only
	 * after checking that an item exists there, and onCreate restores it from the saved "Track"
	 * value.
	 */
	private int trackIndex = -1;
	
	/**
	 * audioBinding is set whenever a bind to AudioService is requested and is set false only in
	 * onStop, so onStart does not bind a second time while a connection is still pending.
	 */
	private boolean audioBinding;
	private boolean audioBound;
	/**
	 * cacheBound is set by the connection callback, while cacheStarted marks that the cache
	 * service was started and a bind already requested, so onStart issues that request only once.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * With the value false, onCreateOptionsMenu removes the share item instead of promoting it to
	 * the toolbar.
	 */
	private boolean showShareOption = false;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private Playlist playlist;
	/**
	 * Starts as STREAM and is replaced in onStart by the preference value; the play button and the
	 * context menu's Play both pass it to playEpisode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Gates the download, cancel and delete items in the options menu and the download entries in
	 * the context menu; as a static boolean it starts false and is shared by every instance.
	 */
	private static boolean downloadEnabled;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private boolean blinkVisible;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int filterColor = -536870913;

	/**
	 * Connection to AudioService; on connect it reconciles this screen's playlist with the one the
	 * service already holds before any playback command is sent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference yields null, the connection is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
            	return;
            }
            audioBound = true;
            updateSeekBar();
            if (playlist != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty or missing service playlist is replaced by this one and the player type
            	// set to 2, the value the STATE_CHANGED receiver and the adoption branch below
            	// test for.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
            	} else if (playlist.isSamePlaylist(servicePlaylist)) {
            		playlist = servicePlaylist;
            	} else if (!(	servicePlaylist.state == PlaybackState.Preparing ||
        					servicePlaylist.state == PlaybackState.Playing ||
        					servicePlaylist.state == PlaybackState.Paused)) {
                    // A different playlist replaces the service's only when that one is not
                    // Preparing, Playing or Paused, so connecting does not take over playback that
                    // is in progress.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
            	}
            	// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
            	// go-to-current-track item now that a service is bound.
            	supportInvalidateOptionsMenu();
    			// If the playlist's current item is the one shown here and the service is paused
    			// on that same item, the blinking time text is stopped.
    			if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
    				if (audioService.state == PlaybackState.Paused) {
    					AudioItem currentItem = playlist.getCurrentItem();
    					if (	currentItem != null &&
    							currentItem.isSameAs(audioService.getCurrentItem())) {
    						stopBlink();
    					}
    				} 
    			}
            } else {
            	// Without a local playlist, the service's playlist is adopted only if it is
            	// non-empty, was set with player type 2 and names this activity, either by exact
            	// class name or by containing its class-name fragment; its current track is then
            	// loaded into the views.
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() > 0) {
            		if (audioService.getPlayerType() == 2) {
            			String activityClassName = getClass().getName();
            			if (	activityClassName.equals(servicePlaylist.activityClassName) ||
            					activityClassName.contains(servicePlaylist.classNameFragment)) {
            				playlist = servicePlaylist;
            				loadTrack(playlist.getCurrentIndex());
            			}
            		}
            	}
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName	name) {
            audioBound = false;
            audioService = null;
         }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// cacheBound is set even when the reference yields null; every later use also checks
        	// audioCacheService itself.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheBound = true;
        	if (audioCacheService != null) {
        		// These two file names are the ones AudioCacheServiceReceiver accepts in its
        		// LOADED branch, and onStart repeats the same two calls when the service is
        		// already bound.
        		audioCacheService.setCurrentFile("audio_cache.dat");
        		audioCacheService.preloadFile("Podcast20733_cache.dat");
    			if (playlist != null) {
    				AudioItem item = playlist.getItem(trackIndex);
    				if (item != null) {
    					updateCacheStatus(item.uri);
    					// When the service is on this very track, the live position set by
    					// updateSeekBar is kept; otherwise the seek bar shows the position the
    					// cache stored for the URI.
    					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    					if (!isCurrentTrack) {
    						restoreCachedProgress(item.uri);
    					}
    				}
    				// Download, cancel and delete visibility depend on the cache, so they are
    				// recomputed as soon as it becomes available.
    				updateMenuItems();
    			}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	audioCacheService = null;
        }
    };
    
	// Toggles the current time text on and off.
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			// Each run shows the text when blinkVisible is true and then flips the flag, so
			// successive runs alternate VISIBLE and INVISIBLE; startBlink forces VISIBLE when
			// blinking begins.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
    /**
     * Starts playback of this track in the mode read from preferences in onStart, then records a
     * play event with Analytics.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20733");
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses only if the service is on this track of this playlist; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
			pausePlayback();
       }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The looked-up items are kept in fields so updateMenuItems and updateGotoTrackItem can change
     * their visibility later without a menu reference; a field is null when the menu resource has
     * no item with that id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    	
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

	   	if (showShareOption)
	   	{
	   		MenuItem item = menu.findItem(R.id.share);
	   		if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
	   	}
	   	else
	   	{
	   		menu.removeItem(R.id.share);
	   	}

	   	return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Runs after every supportInvalidateOptionsMenu call and sets visibility from the current
     * state, while updateMenuItems adjusts the same items between rebuilds.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
	        	// Example: on the same playlist with current index 4 and trackIndex 2 the item is
	        	// shown; with current index 2 or -1 it is hidden.
	        	gotoCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
	        } else {
	        	gotoCurrentItem.setVisible(false);
	        }
        }
        // Without downloads enabled, a bound cache service or a playlist, all three cache items
        // are hidden.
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
        	String fileUrl = getCurrentFileUri();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean alreadyDownloaded = audioCacheService.isAvailable(fileUrl);
        	// Download and cancel depend on this, so they are hidden once the file is in the cache.
        	boolean canDownload = item != null && item.isRemote() && !alreadyDownloaded;
	        if (downloadItem != null) {
	        	downloadItem.setVisible(canDownload && canDownload(fileUrl));
	        }
	        if (cancelDownloadItem != null) {
	        	// Cancel is shown here for a QUEUED file as well as a DOWNLOADING one.
	        	cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUrl));
	        }
	        if (deleteItem != null) {
	        	// Delete needs only a remote item whose file the cache already holds, independent
	        	// of canDownload.
	        	deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUri()));
	        }
		}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Rewind acts whenever the service holds this playlist, even on another track: it
            // seeks the service to 0 and zeroes the stored position of the playlist's current
            // item.
            case R.id.rewind:
            	if (!isPlaylistActive()) {
            		return true;
            	}
        		audioService.seekTo(0);
				// Preserve seek position in case we don't immediately start playing.
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
            	// The visible bar and time text are reset only when the service is on the track
            	// shown here.
            	if (getSeekBar() != null && isTrackPlaying()) {
            		seekBar.setProgress(0);
            		setCurrentTimeText("0:00");
            	}
            	return true;
        	// Stop goes to AudioService as an intent, and only when this playlist is the active
        	// one there.
        	case R.id.stop:
            	if (!isPlaylistActive()) {
            		return true;
            	}
        		Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
            	return true;
    		// Moves the screen to the playlist's current track; a Toast explains why nothing
    		// happens when there is no playlist or the current index is -1.
    		case R.id.goto_current_track:
    			if (playlist == null) {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				return true;
    			}
    			int currentIndex = playlist.getCurrentIndex();
    			if (currentIndex == -1) {
    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    				return true;
    			}
        		loadTrack(currentIndex);
    			return true;
    		// Requests a download without autoplay; when the cache service is not bound, the same
    		// request is sent as a DOWNLOAD intent carrying the URI and AUTOPLAY false.
    		case R.id.download:
            	if (audioCacheService != null) {
            		audioCacheService.download(getCurrentFileUri(), false);
            	} else {
            		Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		startIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
            		startIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
            		startService(startIntent);
            	}
            	return true;
    		// Cancelling needs the bound service; otherwise the selection is consumed with no
    		// effect.
    		case R.id.cancel_download:
            	if (audioCacheService != null) {
            		audioCacheService.cancelDownload(getCurrentFileUri());
            	}
            	return true;
    		// As with download, delete falls back to a DELETE intent to AudioCacheService when it
    		// is not bound.
    		case R.id.delete:
            	if (audioCacheService != null) {
            		audioCacheService.deleteDownload(getCurrentFileUri());
            	} else {
            		Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            		deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
            		startService(deleteIntent);
            	}
            	return true;
        	case R.id.preferences:
            	Intent intent = new Intent(this, PodcastPreferences.class);
            	startActivity(intent);
            	return true;
        	// Builds a share text of the item title, an optional parenthesised author, album and
        	// date, and the item URI; without a playlist the activity title is shared instead.
        	case R.id.share:
                String toShare = "";
                String title = getTitle().toString();
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                	if (audioItem != null) {
                		String mediaTitle = audioItem.title;
                		String mediaAuthor = audioItem.author;
                		String mediaSubtitle = audioItem.album;
                		String mediaPubDate = audioItem.date;
                		// hasTrackInfo decides whether a parenthesised suffix is added at all;
                		// inside it the pieces follow the order author, album, date, separated by
                		// ", ".
                		boolean hasTrackInfo =
                        		mediaAuthor != null && mediaAuthor.length() > 0 ||
                    			mediaSubtitle != null && mediaSubtitle.length() > 0 ||
                    			mediaPubDate != null && mediaPubDate.length() > 0;
                		if (hasTrackInfo) {
                			mediaTitle += " (";
                    		boolean hasAuthorOrSubTitle =
                    				mediaAuthor != null && mediaAuthor.length() > 0 ||
                        			mediaSubtitle != null && mediaSubtitle.length() > 0;
                    		if (hasAuthorOrSubTitle) {
                        		if (mediaAuthor != null && mediaAuthor.length() > 0) {
                        			mediaTitle += mediaAuthor;
                        			if (mediaSubtitle != null && mediaSubtitle.length() > 0) {
                        				mediaTitle += ", " + mediaSubtitle;
                        			}
                    				if (mediaPubDate != null && mediaPubDate.length() > 0) {
                    					// A date that DateParser cannot parse is left out, and the
                    					// rest of the suffix is kept.
                    					Date pubDate = DateParser.parse(mediaPubDate);
                    					if (pubDate != null) {
                    						mediaTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    					}
                    				}
                        		} else if (mediaSubtitle != null && mediaSubtitle.length() > 0) {
                        			mediaTitle += mediaSubtitle;
                    				if (mediaPubDate != null && mediaPubDate.length() > 0) {
                    					Date pubDate = DateParser.parse(mediaPubDate);
                    					if (pubDate != null) {
                    						mediaTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    					}
                    				}
                        		}
                    		} else if (mediaPubDate != null && mediaPubDate.length() > 0) {
            					// With neither author nor album, the formatted date is appended
            					// with no leading comma.
            					Date pubDate = DateParser.parse(mediaPubDate);
            					if (pubDate != null) {
            						mediaTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            					}
            				}
            				// Examples: title T, author A and album B with a parseable date give
            				// "T (A, B, date)"; album B alone gives "T (B)"; a date alone gives "T
            				// (date)".
            				mediaTitle += ")";
                		}
                	    toShare = (mediaTitle + " ");
                	    toShare += audioItem.uri;
                	}
                	title = toShare;
                }
                // The assembled text fills the listening_to format string, which becomes the
                // EXTRA_TEXT of a plain-text ACTION_SEND intent.
                final String message = getString(R.string.listening_to, title);
              	   
        	    intent = new Intent(Intent.ACTION_SEND);
        	    intent.setType("text/plain");
        	    intent.putExtra(Intent.EXTRA_TEXT, message);
        	    startActivity(intent);
    	    	return true;
        	default:
        		return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false; 	//	<-- this is handled in onToolbarSwatchReady()
	}
	
	/**
	 * Tints the play and pause icons with SRC_IN and colours the time, status, track and date
	 * texts; -1 asks for the text colour of the theme named by the toolbar_theme attribute instead
	 * of a given colour.
	 */
	private void applyThemeColor(int requestedColor) {
		if (requestedColor == -1) {
			// Special value meaning don't use a customized filter, but rather
			// the default filter color specific to the theme.
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// If the attribute does not resolve (id 0), filterColor keeps its previous value,
			// which on the first call is the field's initial value.
			if (themeId != 0) {
				Context colorResId = ThemeUtils.createThemedContext(this, themeId);
				filterColor = ThemeUtils.getTextColor(colorResId);
            }
		} else {
			filterColor = requestedColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
		
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(filterColor);
		}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(filterColor);
        }
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(filterColor);
        }

		TextView trackTitle = (TextView)findViewById(R.id.track_text);
		if (trackTitle != null) {
			trackTitle.setTextColor(filterColor);
		}
		TextView trackDate = (TextView)findViewById(R.id.date_text);
		if (trackDate != null) {
			trackDate.setTextColor(filterColor);
		}
	}

	@Override
    protected void onToolbarSwatchReady(int toolbarColor, int filterColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
	            musicControls.setBackgroundColor(this.toolbarColor);
	        }
	        LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
	        if (episodeHeader != null) {
	            episodeHeader.setBackgroundColor(this.toolbarColor);
	        }
		}
		
		applyThemeColor(filterColor);
    }
	
	/**
	 * Looks up the seek bar once and caches it in the field; onStop clears the field, and
	 * updateSeekBar and resetSeekBar also assign it, so callers that use the field right after
	 * this call see the same view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
    	return seekBar;
	}
	
	/**
	 * Example: while playing, a cache status of DOWNLOADED is shown as it is, but NONE, or no
	 * bound cache service, yields the default PLAYING passed by the caller.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus defaultState) {
		CacheStatus state = CacheStatus.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		}
		if (state == CacheStatus.NONE) {
			return defaultState;
		}
		return state;
	}

	/**
	 * Repeats once per second while the service is playing, mirroring its position in the seek bar
	 * and time text when it is on this track; each run posts the next one, and the chain ends once
	 * the service is not playing or the bar or service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			// Neither playing nor paused means no position to show, so there is no update and no
			// further post.
			if (	!audioService.isPlaying() &&
					!audioService.isPaused()) {
				return;
			}
			boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
			// A position of 0 or below is shown as 0:00 with an empty bar.
			if (isCurrentTrack) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			// While paused the bar is updated once and not rescheduled; a later Playing state
			// restarts the chain through updateSeekBar.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Redraws the seek bar from the service when it is prepared on this track, otherwise from the
	 * position the cache stored for the URI, then installs the drag listener and sets the
	 * play/pause buttons. It runs on connect, at the end of onStart, when playback starts and from
	 * startAudioIntent.
	 */
	private void updateSeekBar() {
		// The view is looked up again on every call rather than through getSeekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

		if (audioService.isPrepared() && isCurrentTrack) {
	    	// The service's duration becomes the bar maximum, so progress values are in the unit
	    	// used by getPosition and seekTo.
	    	seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			String positionString;
			if (position > 0) {
				seekBar.setProgress(position);
	    		positionString = TimeFormatter.formatTime(position);
			} else {
				seekBar.setProgress(0);
				positionString = "0:00";
			}
			setCurrentTimeText(positionString);
			int duration = audioService.getDuration();
			String durationString;
			if (duration > 0) {
	    		durationString = TimeFormatter.formatTime(duration);
			} else {
				durationString = "0:00";
			}
			setTotalTimeText(durationString);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// When the service is not on this track, a stored position above 0 is shown, else
			// 0:00; without a cache service or an item only the bar is zeroed and the time text is
			// left as it is.
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && audioItem != null) {
				int progress = audioCacheService.getProgress(audioItem.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					String positionString = TimeFormatter.formatTime(progress);
					setCurrentTimeText(positionString);
				} else {
					seekBar.setProgress(0);
					String positionString = "0:00";
					setCurrentTimeText(positionString);
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// Each call replaces the previous listener. A user drag seeks the service only when it is
		// on this track, but the time text and the cache position change either way, so a later
		// play starts from the dragged point through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {

					boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					// Preserve seek position in case we don't immediately start playing.
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		  });
		// Pause shows only when the service is playing this track; in every other case Play shows.
		setPlayingState(audioService.isPlaying() && isCurrentTrack);
	}
	
	/**
	 * Swaps the visible button and the tap action of the surrounding buttons view: true shows
	 * Pause and makes a tap pause, false shows Play and makes a tap start playback. Views are
	 * looked up lazily and any missing one is skipped.
	 */
	private void setPlayingState(boolean playing) {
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
	 * When the audio service is not bound to this track, position stays -1 and only the status is
	 * stored.
	 */
	private void updateCacheStatus(String fileUrl, CacheStatus currentStatus) {
		if (fileUrl == null || audioCacheService == null || playlist == null) {
			return;
		}
		int position = -1;
		// isTrackPlaying checks playlist and track index, not whether audio is running, so the
		// position of a paused or stopped service on this track is written too.
		if (isTrackPlaying()) {
			position = audioService.getPosition();
		}
		if (position != -1) {
			audioCacheService.updateProgress(fileUrl, position, currentStatus);	
		} else {
			audioCacheService.setStatus(fileUrl, currentStatus);
		}
	}

	/**
	 * Reads the cache's stored status for the URI and shows it; with the cache service unbound
	 * nothing changes.
	 */
	private void updateCacheStatus(String fileUrl) {
		if (audioCacheService != null) {
			CacheStatus currentStatus = audioCacheService.getStatus(fileUrl);
			showCacheStatus(currentStatus);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows the label from getLabel.
	 */
	private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
        	statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the range and value, then hides the bar once progress reaches max. Example: 30 of 120
	 * units keeps it visible; 120 of 120 hides it.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Like the other view helpers here, the text view is looked up on first use and kept in a
	 * field; onStop clears statusText and seekBar so a restarted screen looks them up again.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
    		currentTimeText = (TextView)findViewById(R.id.time_current);
    	}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Writes free text to the same view that showCacheStatus writes labels to, so whichever of the
	 * two runs last is what stays shown.
	 */
	private void setStatusMessage(String statusText) {
		if (this.statusText == null) {
    		this.statusText = (TextView)findViewById(R.id.status_text);
    	}
		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}

    /**
     * Reacts to FileDownloader broadcasts for this screen's URI only: progress updates the text
     * and bar, cancellation and errors hide the bar, and each handled branch ends by refreshing
     * the cache menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					// A known total shows "x of y" text and the bar; a total of 0 shows only the
					// downloaded amount and leaves the bar as it was.
					if (totalBytes > 0) {
						String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);
						// The bar receives both values converted by TimeFormatter.toProgressUnits, not
						// raw byte counts.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						updateDownloadProgress(progress, max);
					} else {
						String status = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUri())) {
					// A non-empty error message is shown through the error_message format;
					// otherwise the generic ERROR label is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String status = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(status);
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
    }

    /**
     * Only a stored position above 0 is applied, so after resetSeekBar a track with no saved
     * position keeps 0:00.
     */
    private void restoreCachedProgress(String fileUrl) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUrl);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
    }

    /**
     * Handles AudioCacheService broadcasts; apart from LOADED, which checks the file name, each
     * branch ignores intents whose FROM_URI, or FILE for STATUS_CHANGE, differs from this track's
     * URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED reports one of the two cache files selected in the cache connection callback
			// and in onStart; the menu is refreshed because availability may have changed.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (	loadedFileName != null &&
						(	loadedFileName.equals("audio_cache.dat") ||
							loadedFileName.equals("Podcast20733_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if (	"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menu
				// refreshed and DOWNLOADED shown and stored.
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					// Writes DOWNLOADED into the cache together with the current position when the
					// audio service is on this track.
					updateCacheStatus(fileUrl, CacheStatus.DOWNLOADED);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUri())) {
					// The deleted message stays for 4500 ms; the delayed task then shows PLAYING
					// or PAUSED from the service, or else the cache's stored status, and refreshes
					// the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Restore the status display after the deleted message has been shown.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
										showCacheStatus(status);
									}
								} else if (audioCacheService != null) {
									CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
									showCacheStatus(status);
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// Besides the status line, a long Toast confirms the deletion.
					Toast.makeText(Podcast20733_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (	fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String status = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(status);
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This branch reads the URI from the FILE extra rather than FROM_URI.
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (	fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUri())) {
					String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (statusString != null) {
						// valueOf needs the extra to be the exact name of a CacheStatus constant;
						// any other string throws IllegalArgumentException.
						CacheStatus status = CacheStatus.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
    }
     
    /**
     * Receives AudioService state, position, track and error broadcasts and keeps the controls in
     * step with them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A state change is applied only if it comes from player type 2 and concerns the
				// item this playlist marks current, which must also be the track shown here; any
				// other state change shows this track as not playing.
				if (	playerType == 2 &&
						playlist != null && 
						item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(PlaybackState.valueOf(state));
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
		        	// Zeroes the bar, puts back the stored position for this URI, shows the Play
		        	// button and starts blinking the time.
		        	resetSeekBar();
					restoreCachedProgress(getCurrentFileUri());
		        	setPlayingState(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Position updates for this URI move the bar and time text and are stored in the
				// cache, so the screen can restore them when playback is elsewhere.
				if (isCurrentFile(fromUri)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, position);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// When the service moves to another track of this playlist, the screen follows it;
				// loadTrack returns early when there is no item at the given index, including -1.
				int trackChangedTo = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (trackChangedTo != trackIndex && isPlaylistActive()) {
					loadTrack(trackChangedTo);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown whenever the service is bound, whichever track the
				// error concerns.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
     }
    
	/**
	 * Maps a playback state onto the controls: Playing refreshes the bar and shows the cache
	 * status or PLAYING, Paused stops blinking and shows PAUSED, Stopped zeroes the bar and shows
	 * the cache status or STOPPED, and Preparing shows buffering for remote items not in the
	 * cache. syncPlaybackState applies the same mapping from the service's current state.
	 */
	private void onPlaybackStateChanged(PlaybackState state) {
		setPlayingState(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
        	updateSeekBar();
        	startBlink();
			String fileUri = getCurrentFileUri();
			CacheStatus defaultStatus = CacheStatus.PLAYING;
			CacheStatus cacheStatus = resolveCacheState(fileUri, defaultStatus);
            showCacheStatus(cacheStatus);
        } else if (state == PlaybackState.Paused) {
			stopBlink();
            showCacheStatus(CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
        	resetSeekBar();
			startBlink();
			String fileUri = getCurrentFileUri();
			CacheStatus defaultStatus = CacheStatus.STOPPED;
			CacheStatus cacheStatus = resolveCacheState(fileUri, defaultStatus);
            showCacheStatus(cacheStatus);
        } else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() &&
						(	audioCacheService == null ||
							!audioCacheService.isAvailable(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
        }
	}

	/**
	 * The playlist is handed to the service before any PLAY intent, so TRACK_INDEX refers to this
	 * playlist. Branches in order: local files and assets play at once; live streams do nothing
	 * here; remote items play from cache, stream, or start a download, depending on
	 * playerType.
	 */
	private void playEpisode(PlayerType playerType) {
		// An index outside the playlist ends here before anything is sent.
		if (	playlist == null ||
				!playlist.isValidIndex(trackIndex)) {
			return;
		}
	    // The playlist, player type 2 and the active flag are set on the bound service directly;
	    // when it is not bound, only the intent extras below carry the type and index.
	    if (audioService != null) {
		    audioService.setPlaylist(playlist);
		    audioService.playerType = 2;
	        audioService.setActive(true);
	    }
		final AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem == null) {
			return;
		}
		if (audioItem.isLocal() || audioItem.isAsset()) {
        	Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
    		// SEEK_TO is the seek bar position, 0 when the bar is missing, and the same value is
    		// stored in the cache as this item's progress.
    		int position = getSeekPosition();
        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
    		// Preserve the seek position for this item.
        	if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, position);
        	}
			showCacheStatus(CacheStatus.PLAYING);
	        startAudioIntent(startIntent);
			return;
		} else if (audioItem.type.isLiveStream()) {
			return;
		} else if (audioItem.isRemote()) {
			// Remote items need the cache service to choose between cached playback, streaming and
			// downloading; without it a Toast is shown.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			} else {
				if (audioCacheService.isAvailable(audioItem.uri)) {
		        	Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
	        		int position = getSeekPosition();
		        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
		    		// Preserve the seek position for this item.
					audioCacheService.setProgress(audioItem.uri, position);
					// The label is PLAYING by default, or STREAMING if the service is already on
					// this file and reports streaming.
					CacheStatus state = CacheStatus.PLAYING;
					if (audioService != null) {
						if (isCurrentFile(audioService.getCurrentItem().uri)) {
							state = audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
						}
					}
					showCacheStatus(state);
			        startAudioIntent(startIntent);
					return;
				} else {
					// In STREAM mode an item that is not cached is played from its remote URI.
					if (playerType == PlayerType.STREAM) {
			        	Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		        		int position = getSeekPosition();
			        	startIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
			    		// Preserve the seek position for this item.
						audioCacheService.setProgress(audioItem.uri, position);
						// STREAMING unless the service is already on this file and reports playing
						// from the cache.
						CacheStatus state = CacheStatus.STREAMING;
						if (audioService != null) {
							if (isCurrentFile(audioService.getCurrentItem().uri)) {
								state = audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
							}
						}
						showCacheStatus(state);
				        startAudioIntent(startIntent);
						return;
					} else {
						// Other modes download first with autoplay, and only when canDownload
						// allows it; otherwise, or when the URI is empty, nothing happens.
						if (canDownload(audioItem.uri)) {
			                String uri = audioItem.uri;
			                if (uri == null || uri.length() == 0) {
			                	return;
			                }
				           	if (StorageUtils.isExternalStorageAvailable()) {
				           		// The seek position is stored before the download starts so
				           		// playback can resume from it.
				           		audioCacheService.setProgress(audioItem.uri, getSeekPosition());
				           		if (!audioCacheService.download(uri, true)) {
				        			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				           		}
				           	} else {
				    			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				           	}
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * startService keeps the service running past an unbind; binding follows only when not yet
	 * bound, and since onServiceConnected then refreshes the seek bar, the already-bound case
	 * refreshes it here instead.
	 */
	private void startAudioIntent(Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioBound) {
			audioBinding = true;
        	bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Adds an item only when its id is not in the menu yet, so branches that add the same id
	 * produce one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			return;
		}
        menu.add(Menu.NONE, id, 0, title);
	}

    /**
     * Built for the play, pause and buttons views registered in onCreate. Ids 11 to 19 are matched
     * in onContextItemSelected: download and play, download, cancel, stream, play, pause, stop,
     * rewind and delete, in that order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu == null) {
    	  return;
      }
      
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Without the cache service or a playlist only the header title is set.
      if (	audioCacheService == null ||
    		playlist == null) { 
    	  return;
      }
      
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Remote items not yet cached offer download, cancel and stream entries, and no Play entry.
      if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentFileUri())) {
    	  if (downloadEnabled && canDownload(getCurrentFileUri())) {
      		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
      		addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
      	if (isQueuedOrDownloading(getCurrentFileUri())) {
    		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      	}
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
			// Streaming is offered unless the cache shows the file as streaming, downloading,
			// downloaded, playing or paused.
			boolean canStream =	status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING &&
						status != CacheStatus.PAUSED;
			if (canStream) {
	    		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
		}

		// Pause needs the service on this track and playing; Stop accepts paused as well.
		if (	isTrackPlaying() &&
				audioService.isPlaying()) {
	    	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		}
		if (	isTrackPlaying() &&
				(	audioService.isPlaying() ||
					audioService.isPaused())) {
    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
      } else if (audioService == null) {
    	// With no bound service isTrackPlaying is false, so the condition short-circuits and Play
    	// is always offered in this branch.
    	if (!isTrackPlaying() || !audioService.isPlaying()) {
			addMenuItem(menu, 15, R.string.audio_context_menu_play);
    	}
      } else {
    	if (!isTrackPlaying() || !audioService.isPlaying()) {
			addMenuItem(menu, 15, R.string.audio_context_menu_play);
    	}
        if (	isTrackPlaying() &&
        		audioService.isPlaying()) {
    		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (	isTrackPlaying() &&
        		(	audioService.isPlaying() ||
                    	audioService.isPaused())) {
    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	      }
      }
      // Rewind appears whenever the bar is past 0, which includes a stored position restored for a
      // track that is not playing.
      if (seekBar != null && seekBar.getProgress() > 0) {
    	  addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      // audioCacheService is non-null here because of the earlier return.
      if (audioCacheService.isAvailable(getCurrentFileUri())) {
    	  addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }

	/**
	 * Empty and null URIs never match, so broadcasts without a URI, and screens without an item,
	 * are ignored.
	 */
	private boolean isCurrentFile(String fileUri) {
 		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * URI of the item shown, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
    /**
     * Cases that break (11 when an item exists, 14 and 15) fall through to the play analytics
     * event at the end; all others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

    	Intent intent;
    	PlayerType playerType;
    	
    	switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null) {
						// A fresh request code from RequestCodes.next keeps this pending intent
						// distinct; it is handed over with the download request, either to
						// startDownload or as the AUTOPLAY_INTENT extra.
						int requestCode = RequestCodes.next();
						PendingIntent playbackIntent = Podcast20733.createPlayPendingIntent(
												Podcast20733_Episode.this,
												playlist,
												trackIndex,
												currentAudioItem.title,
												requestCode);
						if (audioCacheService != null) {
		            		audioCacheService.startDownload(getCurrentFileUri(), false, true, playbackIntent);
		            		break;
		            	}
	            		Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            		startIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
	            		startIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
	            		startIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playbackIntent);
	            		startService(startIntent);
	            		break;
					}
				}
		    	return true;
			case 12:
            	if (audioCacheService != null) {
            		audioCacheService.download(getCurrentFileUri(), false);
            	} else {
            		Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		startIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
            		startIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
            		startService(startIntent);
            	}			
		    	return true;
			case 13:
            	if (audioCacheService != null) {
            		audioCacheService.cancelDownload(getCurrentFileUri());
            	}			
		    	return true;
			case 14:
		    	// Stream forces PlayerType.STREAM regardless of the preference, while Play uses
		    	// playMode.
		    	playerType = PlayerType.STREAM;
		    	playEpisode(playerType);
		    	break;
			case 15:
		    	playerType = playMode;
		    	playEpisode(playerType);
		    	break;
			case 16:
				if (!isTrackPlaying()) {
					return true;
				}
				pausePlayback();
		    	return true;
			case 17:
            	if (!isPlaylistActive()) {
            		return true;
            	}
        		intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
		    	return true;
			case 18:
            	if (!isPlaylistActive()) {
            		return true;
            	}
        		// Same steps as the options-menu rewind: only when this playlist is active, and
        		// the visible reset only when the service is on this track.
        		audioService.seekTo(0);
           		// Preserve seek position in case we don't immediately start playing.
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
            	if (getSeekBar() != null && isTrackPlaying()) {
            		seekBar.setProgress(0);
            		setCurrentTimeText("0:00");
            	}
				return true;
			case 19:
            	if (audioCacheService != null) {
            		audioCacheService.deleteDownload(getCurrentFileUri());
            	} else {
            		intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            		intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
            		startService(intent);
            	}
		    	return true;
			default:
				return super.onContextItemSelected(item);
    	}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast20733");
		return true;
    }

	/**
	 * Compares the playlist's own current index with trackIndex; unlike isTrackPlaying it needs no
	 * bound service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

    /**
     * Acts only when the service is on this track of this playlist: the cache first records PAUSED
     * for the URI, then a PAUSE intent goes to AudioService.
     */
    private void pausePlayback() {
		if (	audioService != null &&
				playlist != null) {
			boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
			if (isCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
				}
				Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		        startService(stopIntent);
			}
		}
    }
    
    /**
     * True when the bound service holds this playlist and its current track index is trackIndex,
     * whether it is playing, paused or stopped.
     */
    private boolean isTrackPlaying() {
		return	audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
    }
	
    /**
     * True when the bound service holds this playlist, on any track.
     */
    private boolean isPlaylistActive() {
		if (	audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * Seek bar progress in the unit of the bar maximum, 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
 		return position;
	}
	
    /**
     * Recomputes download, cancel and delete visibility and rebuilds the menu only when some
     * visibility actually changed, so frequent callers such as the progress receiver do not
     * rebuild it on every broadcast.
     */
    private void updateMenuItems() {

    	// Without a cache service or a playlist, any visible cache item is hidden.
    	if (audioCacheService == null || playlist == null) {
    		boolean needInvalidate = false;
    		if (downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
        		needInvalidate = true;
        	}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
        		needInvalidate = true;
        	}
    		if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
        		needInvalidate = true;
        	}
    		if (needInvalidate) {
        		supportInvalidateOptionsMenu();
    		}
    		return;
    	}

    	String fileUrl = getCurrentFileUri();
    	AudioItem item = playlist.getItem(trackIndex);
    	boolean alreadyDownloaded = audioCacheService.isAvailable(fileUrl);
    	boolean canDownload = item != null && item.isRemote() && !alreadyDownloaded;
    	boolean needInvalidate = false;
        if (downloadItem != null) {
        	boolean isVisible = downloadItem.isVisible();
        	boolean shouldBeVisible = canDownload && canDownload(fileUrl);
        	if (isVisible != shouldBeVisible) {
        		downloadItem.setVisible(shouldBeVisible);
        		needInvalidate = true;
        	}
        }
        if (cancelDownloadItem != null) {
        	boolean isVisible = cancelDownloadItem.isVisible();
        	// Cancel is shown here when canDownload holds and the cache reports DOWNLOADING.
        	boolean shouldBeVisible = canDownload && isDownloading(fileUrl);
        	if (isVisible != shouldBeVisible) {
            	cancelDownloadItem.setVisible(shouldBeVisible);
        		needInvalidate = true;
        	}
        }
        if (deleteItem != null) {
        	boolean isVisible = deleteItem.isVisible();
        	boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUri());
        	if (isVisible != shouldBeVisible) {
        		deleteItem.setVisible(shouldBeVisible);
        		needInvalidate = true;
        	}
        }

        if (needInvalidate) {
    		supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * True only for DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isDownloading(String fileUri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	CacheStatus status = audioCacheService.getStatus(fileUri);
    	return status == CacheStatus.DOWNLOADING;
    }

    /**
     * True for QUEUED or DOWNLOADING; onPrepareOptionsMenu and the context menu use it for the
     * cancel entry.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	CacheStatus status = audioCacheService.getStatus(fileUri);
		return	status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING;
    }

	/**
	 * Download is refused when the cache reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, or
	 * when no cache service is bound; any other status, such as NONE or CANCELLED, allows it.
	 */
	private boolean canDownload(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(fileUri);
		return	status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
	}

    /**
     * Blinking starts only once the time text view has been looked up, and the text is made
     * visible so blinking starts from a shown state.
     */
    private void startBlink() {
    	if (blinker != null && currentTimeText != null) {
        	blinker.start();
        	currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
	
    private void stopBlink() {
    	if (blinker != null) {
        	blinker.stop();
    	}
    }
    
    /**
     * Shows go-to-current-track when a service holds this playlist and the playlist's current
     * index differs from trackIndex; the menu is rebuilt only when the visibility changes.
     */
    private void updateGotoTrackItem() {
    	if (gotoCurrentItem != null) {
    		boolean oldShouldBeVisible = gotoCurrentItem.isVisible();
    		boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
        	if (oldShouldBeVisible != shouldBeVisible) {
            	gotoCurrentItem.setVisible(shouldBeVisible);
	    		supportInvalidateOptionsMenu();
        	}
    	}
    }

    /**
     * Zeroes the bar and time text; callers restore a stored position afterwards when they need
     * one.
     */
    private void resetSeekBar() {		
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
   		if (seekBar != null) {
   			seekBar.setProgress(0);
   		}
   		setCurrentTimeText("0:00");
    }

	/**
	 * Switches the screen to the item at the given index; with no playlist or no item there it
	 * does nothing. Otherwise it records the index, fills the text views, resets and restores the
	 * seek bar and menus, and syncs the controls with the service.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// trackIndex changes only after the item check, so an index with no item leaves the
		// current track shown.
		this.trackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		String pubDate = "";
		if (item.date != null && item.date.length() > 0) {
			final Date date = DateParser.parse(item.date);
			final Date now = new Date();
			if (date != null) {
	            // A parseable date is shown relative to now with minute resolution and abbreviated
	            // units; an unparseable one is shown as the raw string.
	            pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDate = item.date;
			}
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (	trackIndex != -1 && playlist != null) {
			// Example: trackIndex 2 in a playlist of 5 items fills x_of_y with 3 and 5.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(pubDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description shows the no_description string.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		// Artist
		String artistName = "";
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artistName.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistName);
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

		// The status text comes from the cache; the download bar stays only while the cache
		// reports DOWNLOADING, and is hidden for NONE, which is also what an unbound cache gives.
		updateCacheStatus(item.uri);
    	CacheStatus status = getCacheState(item.uri);
    	if (status != CacheStatus.DOWNLOADING) {
    		hideDownloadProgress();
    	}
		// Example: a duration of 90 sets the total text from formatDuration(90) and a bar maximum
		// of 90000; a duration of 0 leaves both as they were. updateSeekBar may later replace the
		// maximum with the service's duration.
		if (item.duration > 0) {
			String durationString = TimeFormatter.formatDuration(item.duration);
			setTotalTimeText(durationString);
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);	// SeekBar seconds to milliseconds
			}
		}
		// Order matters: the reset comes first, then a stored position above 0 if any, then
		// syncPlaybackState lets the service's live state override both when it is on this track.
		resetSeekBar();
		restoreCachedProgress(item.uri);
    	updateGotoTrackItem();
	    updateMenuItems();
	    syncPlaybackState();
	    
	    // Log the track load.
		getActivityTitleForAnalytics();
		// The category includes the activity name looked up by appId, and the label is the item
		// title.
		Analytics.trackEvent(	"Podcast (" + AppUtils.getActivityName(this, appId) +")", 
								"Show Track",
								title);
	}

	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheStatus getCacheState(String fileUri) {
    	CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fileUri);
		}
		return status;
	}

	/**
	 * Brings the controls in line with the bound service's current state for this track; with no
	 * bound service nothing changes.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		if (!isTrackPlaying()) {
			// The service is on another track; this one shows as not playing.
			setPlayingState(false);
			startBlink();
			return;
		}

		// From here the per-state mapping matches onPlaybackStateChanged.
		setPlayingState(audioService.isPlaying());

		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			String fileUri = getCurrentFileUri();
			CacheStatus defaultStatus = CacheStatus.PLAYING;
			CacheStatus cacheStatus = resolveCacheState(fileUri, defaultStatus);
            showCacheStatus(cacheStatus);
		} else if (state == PlaybackState.Paused) {
			stopBlink();
            showCacheStatus(CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			String fileUri = getCurrentFileUri();
			CacheStatus defaultStatus = CacheStatus.STOPPED;
			CacheStatus cacheStatus = resolveCacheState(fileUri, defaultStatus);
            showCacheStatus(cacheStatus);
		} else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() &&
						(audioCacheService == null ||
						!audioCacheService.isAvailable(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20733_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    /**
     * Static, so a single ParentChecker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	
	/**
	 * Sets up views, listeners and colours only; the playlist, services and receivers are attached
	 * in onStart, which runs after this.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Podcast20733_activity_title);
        // Inject the controls layout into the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the buttons view each open the context menu on long press; the
			// buttons view's tap action is set later by setPlayingState.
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

		// Resolved once per instance; loadTrack uses it in its analytics category.
		if (appId == -1) {
			appId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20733");
		}
        
        if (savedInstanceState != null) {
    		// Restores the value onSaveInstanceState wrote under "Track"; since trackIndex is then
    		// not -1, onStart loads that track once it has a playlist.
    		trackIndex = savedInstanceState.getInt("Track");
    		if (	playlist != null && 
    				trackIndex != -1) {
	    		// Loads it into the UI widgets.
				loadTrack(trackIndex);
    		}
        }
        
		if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
    			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    			// just retrieve the latest active playlist.
    			playlist = Podcast20733_PlaylistManager.getCurrentPlaylist();
    			// Loads it into the UI widgets.
    			loadTrack(trackIndex);
    		}
    	}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Allow volume controls to change the media volume by default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 applies the theme's default text colour until onToolbarSwatchReady supplies another.
		applyThemeColor(-1);
    }

    /**
     * Attaches the screen to shared state each time it becomes visible: picks up the current
     * playlist, loads the saved or requested track, reads the play mode, binds both services and
     * registers the receivers, then updates the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        
		if (playlist == null) {
			playlist = Podcast20733_PlaylistManager.getCurrentPlaylist();
		}
        if (playlist != null) {
        	int trackIndex = -1;
        	// A track already shown wins over the intent's TRACK_INDEX, so returning to the screen
        	// keeps its track.
        	if (this.trackIndex != -1) {
        		trackIndex = this.trackIndex;
        	} else {
                Intent intent = getIntent();
                if (intent != null) {
        			trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        		}
        	}
			if (trackIndex != -1) {
        		// Loads it into the UI widgets.
				loadTrack(trackIndex);
			}
        }
        
        playMode = PodcastPreferences.getPlayMode(this);
        
        // Binding uses a START action with player type 2; audioBinding blocks a second bind while
        // the first connection is pending.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
	    	Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
        
		// The cache service is started and bound once; when it is already bound, only its two
		// files are selected again.
		if (cacheBound || cacheStarted) {
			if (	cacheBound &&
	        		audioCacheService != null) {
	    		audioCacheService.setCurrentFile("audio_cache.dat");
	    		audioCacheService.preloadFile("Podcast20733_cache.dat");
			}
		} else {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
            // startService before bindService keeps the cache service running after onStop unbinds
            // it.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls them, so registration happens once per start.
		if (audioReceiver == null) {
	        IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
	        audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
		        broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}
		if (downloadReceiver == null) {
	        IntentFilter localFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
	        localFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
	        localFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
	        localFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
		        broadcastManager.registerReceiver(downloadReceiver, localFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
	        cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
		        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

	    // Now update the UI to reflect the current state of the service.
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
     * Mirror of onStart: asks the cache to save, unbinds both services, unregisters the receivers,
     * then drops the cached status and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();
        
		// Runs before unbinding, while audioCacheService may still be set; it is null if the cache
		// never connected.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		
		if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
		if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Only these two cached views are cleared; the other lazily looked-up view fields are
		// kept.
		statusText = null;
       	seekBar = null;
    }
        
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// trackIndex, possibly -1, is read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * A new intent replaces the stored one, the manager's current playlist replaces ours when it
	 * exists, and a TRACK_INDEX other than -1 is loaded into the views.
	 */
	@Override
    public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
		} else {
			return;
		}
		Playlist playlist = Podcast20733_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			this.playlist = playlist;
		}
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) {
			// Loads it into the UI widgets.
			loadTrack(trackIndex);
		}
	}
	
    @Override
    public void onBackPressed() {
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
}
