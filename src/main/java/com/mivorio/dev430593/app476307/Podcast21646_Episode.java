/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete it. In onStart the screen loads the playlist and track index,
 * binds to the audio service and the audio cache service, and registers three local broadcast
 * receivers; onStop undoes all of these, so the references and flags only hold between those two
 * calls. Playback commands go to the audio service as intents. Download commands call the cache
 * service directly when it is bound, and otherwise send it a start-service intent. Service
 * callbacks and broadcasts lead into showTrack, syncWithService, updateSeekBar, showStatus and
 * updateMenuItems, which treat this screen as in control only while the service holds the same
 * playlist and its current index equals trackIndex.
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

public class Podcast21646_Episode extends MivorioActivity {

	/**
	 * Static, so every instance shares it. The context menu offers "download" and "download and
	 * play" only while it is true, and while it is false onPrepareOptionsMenu hides the download,
	 * cancel and delete options.
	 */
	private static boolean downloadEnabled;
	/**
	 * Static checker used by isParentReachable; every instance of this screen shares the one
	 * object.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created once and reused, so updatePlayButtons can swap the buttons area between this
	 * listener and the pause listener without allocating new ones.
	 */
	private Podcast21646_Episode.PlayClickListener playClickListener = new Podcast21646_Episode.PlayClickListener();
	private Podcast21646_Episode.PauseClickListener pauseClickListener = new Podcast21646_Episode.PauseClickListener();
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusTextView;

	/**
	 * -1 means not looked up yet. onCreate fills it from the app's activity list, and showTrack
	 * passes it to AppUtils.getActivityName to build the analytics category.
	 */
	int labelIndex = -1;
	
	/**
	 * Index of the shown episode within playlist, or -1 when none is shown. It is saved under
	 * "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * serviceBound is true only after onServiceConnected has received a non-null service.
	 * serviceStarting is set just before bindService so that a second onStart does not bind again
	 * while the connection is still pending; onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceStarting;
	/**
	 * Same pair of flags for the cache service. audioCacheBound is set as soon as
	 * onServiceConnected runs, even if the reference it gets is null.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarting;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareAction = false;
	/**
	 * Chooses how playItem handles a remote file that is not cached: STREAM plays it at once, any
	 * other value queues a download. onStart reloads it from PodcastPreferences each time.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Null until the matching onServiceConnected runs, and set back to null on disconnect and in
	 * onStop, so every use checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Comes from Podcast21646_PlaylistManager, or is adopted from the audio service in
	 * onServiceConnected. isSamePlaylist against the service's playlist decides whether this
	 * screen controls playback.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Visibility that the next blinker tick applies to the current-time label; the tick flips it
	 * after each use.
	 */
	private boolean blinkOn;
	/**
	 * Used only to post the delayed status refresh that follows a "deleted" broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and the text labels. It starts as a white with alpha 0xDF,
	 * and applyColors replaces it with the toolbar theme's text color or with a fallback color.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Palette color from the toolbar, painted behind the controls and the header in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor;
	private ProgressBar downloadProgress;
	/**
	 * These stay null until onCreateOptionsMenu runs, so updateMenuItems and updateTrackMenu check
	 * each one before use.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Plays the shown episode with the player type from the preferences, then records a "Play"
	 * analytics event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playItem(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21646");
		}
	}

	/**
	 * Pauses only when the service is on this episode, since pausePlayback checks that first.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/** Defines callbacks for audio service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            // Takes the service instance out of the binder. When get() gives null, nothing is
            // marked as bound and the screen stays unsynchronised.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
            	return;
            }
            
            serviceBound = true;
            
            // update the time slider
            updateSeekBar();

            // When the screen has its own playlist, one of three cases applies: the service has
            // none, the service has the same one, or the service has a different one.
            if (playlist != null)
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist == null || servicePlaylist.size() == 0)
	            {
	            	// no service playlist, set it to the player one
		            audioService.setPlaylist(playlist);
		            // Every path that hands this playlist to the service also sets playerType to
		            // 2. With no playlist of its own, this screen adopts the service's playlist
		            // only when getPlayerType() returns 2, so the three assignments and that check
		            // must stay in step.
		            audioService.playerType = 2;
	            }
	            else if (playlist.isSamePlaylist(servicePlaylist))
	            {
	            	// playlists are equal so use the
	            	// player's version; it might be current
	            	playlist = servicePlaylist;
	            }
	            else
	            {
	            	// playlist did not match
	            	// test if the service is currently playing
	            	// if it is, then don't override the service playlist
	            	AudioService.PlaybackState state = servicePlaylist.state;
	            	// Only Preparing, Playing and Paused count as active. In any other state the
	            	// service playlist is replaced by this screen's, so an idle service follows
	            	// the episode being viewed.
	            	if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused)
	            	{
	            		// not playing so just replace with the player's playlist
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 2;
	            	}
	            	// else let it continue using the service's playlist
	            }
	            
            	// The goto-current item depends on whether the service now holds this playlist, so
            	// the menu is rebuilt.
            	supportInvalidateOptionsMenu();
            	// If the service is paused on exactly the episode shown here, the time label
            	// starts blinking at once rather than waiting for the next state broadcast.
            	if (audioService != null && playlist.getCurrentIndex() == trackIndex)
            	{
	            	AudioService.PlaybackState state = audioService.state;
	            	if (state == AudioService.PlaybackState.Paused)
	            	{
	            		AudioItem currentItem = playlist.getCurrentItem();
	            		if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
	            		{
	            			startBlinking();
	            		}
	            	}
            	}
            }
            else
            {
            	// player didn't have a playlist; try to get the service's
            	// playlist if it matches ourselves
            	Playlist servicePlaylist = audioService.getPlaylist();
	            // A screen that opens with no playlist of its own takes over the service's
	            // playlist only if it is non-empty, was set with player type 2, and names this
	            // class as its source.
	            if (servicePlaylist != null && servicePlaylist.size() > 0 &&
	            	audioService.getPlayerType() == 2)
	            {
	            	// only use the service's playlist if one exists and
	            	// the source matches this class or one of it's parent classes
	            	String className = getClass().getName();
	            	// Matches either the full class name or a class name that contains the
	            	// playlist's classNameFragment. A classNameFragment of "Podcast21646" matches this class,
	            	// which makes the episode screen count as a child of the podcast list.
	            	if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment))
	            	{
	            		// Adopts the service playlist and shows its current track, so a screen
	            		// opened with no playlist shows the episode that is already playing.
	            		playlist = servicePlaylist;
	            		showTrack(playlist.getCurrentIndex());
	            	}
               	}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// Clears the reference and the bound flag. serviceStarting is left as it is, and
        	// onStop resets it.
        	serviceBound = false;
        	audioService = null;
        }
    };

	/** Defines callbacks for audio cache service binding, passed to bindService() */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            audioCacheBound = true;

            if (audioCacheService != null)
            {
           		// Points the cache at the shared file and preloads this podcast's file. A later
           		// LOADED broadcast for either name makes the receiver refresh the menu items;
           		// onStart repeats the same pair when the cache is already bound.
           		audioCacheService.setCurrentFile("audio_cache.dat");
           		audioCacheService.preloadFile("Podcast21646_cache.dat");
                // Everything below needs the playlist, because the shown episode is looked up
                // through trackIndex.
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                    	// Shows the cache status of the shown episode, for example DOWNLOADED or
                    	// QUEUED.
                    	updateStatus(currentItem.uri);
	    	        	// If the audio service is already on this playlist and track, the live
	    	        	// position comes from updateSeekBar. Only otherwise is the last saved
	    	        	// position from the cache put on the bar.
	    	        	boolean managingService = audioService != null &&
		        			playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        				if (!managingService)
        				{
        					restoreProgress(currentItem.uri);
        				}
                    }
                    // The cache is needed to decide whether download, cancel or delete apply, so
                    // the menu can only be set up correctly now.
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

	/** Toggles the current time label on and off while playback is paused. */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Skips ticks until the time label has been found, since only setCurrentTime looks it
            // up.
            if (timeCurrentView != null)
            {
        		// Applies blinkOn and then flips it, so successive ticks alternate between visible
        		// and invisible.
        		timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        		blinkOn = !blinkOn;
            }
        }
	});

	/**
	 * Refreshes the bar and time label from the service once a second while it plays. It stops
	 * posting itself when the service pauses or stops, or when onStop has set seekBar to null.
	 */
	private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null)
            {
            	// Does nothing while the service is idle. The bar then keeps whatever showTrack or
            	// restoreProgress put on it.
            	if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            	{
            		// service is playing or paused
                	boolean managingService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    // Only moves the bar when the service is on this playlist and track, but keeps
                    // running while the service plays something else.
                    if (managingService)
                    {
                		int position = audioService.getPosition();
                		// A position of 0 or less shows as 0:00 rather than being formatted.
                		if (position > 0)
                		{
		            		seekBar.setProgress(position);
	                		String formattedPosition = TimeFormatter.formatTime(position);
	                		setCurrentTime(formattedPosition);
                		}
                		else
                		{
							seekBar.setProgress(0);
	                    	setCurrentTime("0:00");
                		}
                    }

                    // Re-posts only while playing, so a pause ends the loop until updateSeekBar or
                    // this runnable is posted again.
                    if (audioService.isPlaying())
            		{
	            		// playing so update again after one second
	            		final int ONE_SECOND = 1000;
						seekBar.postDelayed(this, ONE_SECOND);
            		}
            		// else was playing, but now paused; no more updates are needed
            	}
            }
        }
	};

	
	/**
	 * Keeps the controls in step with the audio service's local broadcasts about state, position,
	 * track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
	    public void onReceive(Context context, Intent intent) {
	    	// The action decides the branch; NOW_PLAYING_TEXT_CHANGED is received but changes
	    	// nothing on this screen.
	    	String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				// change current audio status message
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				// Missing extras fall back to 0 and null, and both make playingPodcast false.
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
		    	boolean playingPodcast = playerType == 2;
		    	// Requires player type 2, this screen's trackIndex as the playlist's current
		    	// index, and the broadcast item matching that current item. For example, if
		    	// trackIndex is 3 and the service moves to track 4, the broadcast falls to the
		    	// reset branch below.
		    	playingPodcast = playingPodcast && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
		    	if (playingPodcast)
		    	{
					// The state extra must be the exact name of a PlaybackState constant, because
					// valueOf throws for any other string and for null.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
			    	updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);
					String fileName = getCurrentFileName();
					CacheItem.CacheStatus status;
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlinking();
				    	// Prefers the cache's status for the file, such as DOWNLOADED. When the
				    	// cache reports NONE or is not bound, PLAYING is shown.
				    	status = resolveStatus(fileName, CacheItem.CacheStatus.PLAYING);
				    	showStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						// Paused always shows PAUSED, whatever the cache says.
						status = CacheItem.CacheStatus.PAUSED;
				    	showStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						// A stop returns the bar to zero and clears the blink, so the label cannot
						// be left hidden.
						resetSeekBar();
						stopBlinking();
				    	status = resolveStatus(fileName, CacheItem.CacheStatus.STOPPED);
				    	showStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
		                if (playlist != null)
		                {
		                    AudioItem item = playlist.getItem(trackIndex);
		                    if (item != null)
		                    {
		                    	// Buffering is shown only for a remote file that the cache cannot
		                    	// supply, since a cached or local file is not streamed.
		                    	if ((item.isRemote()
		                    			&& (audioCacheService == null ||
		                    				!audioCacheService.isAvailable(item.uri))))
		                    	{
		                    		// streaming so display buffering message
			    					String msg = getString(R.string.buffering);
		                    		setStatusMessage(msg);
		                    	}
	                    	}
	                    }
					}
					// Only a Playing state refreshes the goto-current item, because that is when
					// the service's current index settles.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
			        	updateTrackMenu();
					}
		    	}
		    	else
		    	{
		    		// not playing so reset updateSeekBar and status
					resetSeekBar();
					// After the reset, the cache's saved position goes back on the bar, so this
					// episode shows where it was left instead of 0:00.
					restoreProgress(getCurrentFileName());
					updatePlayButtons(false);
					stopBlinking();
		    	}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
			{
				// change seekbar position
				String mediaUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
	        	// Ignores positions for any file other than the shown episode.
	        	if (isPlayingFile(mediaUrl))
	        	{
					// Positions arrive in milliseconds, matching the bar's max set from the
					// service duration or from the duration in seconds times 1000.
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
	            	if (getSeekBar() != null)
	            	{
		        		seekBar.setProgress(position);
	            		String formattedPosition = TimeFormatter.formatTime(position);
	            		setCurrentTime(formattedPosition);
	            	}
	            	if (audioCacheService != null)
	            	{
	            		// Saves each reported position, so restoreProgress and getSeekPosition can
	            		// resume from it later.
	            		audioCacheService.setProgress(mediaUrl, position);
	            	}
	    		}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
	            // nothing to update
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
			{
				// change current selectedIndex
				int currentIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
	        	// Follows the service to a new track only if it holds this screen's playlist; a
	        	// track change in another playlist leaves the shown episode alone.
	        	if (currentIndex != trackIndex && isServicePlaylist())
	        	{
	        		showTrack(currentIndex);
	        	}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while bound to the service.
				if (audioService != null)
				{
					showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors reported by the file downloader for the
	 * shown episode only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				// The uri must be non-empty and equal to the shown episode's uri. This also stops
				// an empty uri from matching the "" that getCurrentFileName returns when no track
				// is shown.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
		            long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
		            long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
		            // With a known total the label reads as "x of y" and the bar is filled; with a
		            // total of 0 only the bytes so far are shown.
		            if (total > 0)
		            {
		            	String newTitle = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
			    		setStatusMessage(newTitle);
		                // Both byte counts go through the same conversion into the bar's int
		                // units, so the ratio between them holds even for files too large for an
		                // int.
		                int progressValue = TimeFormatter.toProgressUnits(progress);
		                int totalValue = TimeFormatter.toProgressUnits(total);
		                if (downloadProgress == null)
			            {
			                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			            }
		                if (downloadProgress != null)
		                {
			                downloadProgress.setMax(totalValue);
			                downloadProgress.setProgress(progressValue);
			                // The bar hides itself once progress reaches the total, for example at
			                // 100 of 100 units.
			                downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
		            	}
		            }
		            else
		            {
		            	String newTitle = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
			    		setStatusMessage(newTitle);
		            }
		            // Progress can change whether download or cancel applies, so the menu is
		            // rechecked.
		            updateMenuItems();
		        }
			}
			else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
	        		showStatus(CacheItem.CacheStatus.CANCELLED);
		            hideDownloadProgress();
		            updateMenuItems();
			    }
			}
			else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					// A message from the downloader is shown inside the error string; with none,
					// the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// show error in progress message
						String msg = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(msg);
					}
                    else
                    {
						showStatus(CacheItem.CacheStatus.ERROR);
                    }
		            hideDownloadProgress();
		            updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to the cache service's broadcasts: file loading, download start, completion,
	 * deletion, cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null)
				{
					// Only the two cache files named in onServiceConnected and onStart refresh the
					// menu. Other loaded files are ignored.
					boolean audioFile = fileName.equals("audio_cache.dat") || fileName.equals("Podcast21646_cache.dat");
					if (audioFile)
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
		            updateMenuItems();
			    }
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
		            hideDownloadProgress();
		            updateMenuItems();
	        		showStatus(CacheItem.CacheStatus.DOWNLOADED);

		            if (audioCacheService != null)
				    {
				    	if (playlist != null)
			    		{
			    			int position = -1;
			    			// isCurrentPlaying only checks that the service is on this playlist
			    			// and track, so a paused service also gives its position here.
			    			if (isCurrentPlaying())
		            		{
			    				position = audioService.getPosition();
		            		}
		            		// -1 marks "no service on this track". The cache then gets only the
		            		// DOWNLOADED status, and the service position is written only when
		            		// there is one.
		            		if (position != -1)
		            		{
		            			audioCacheService.updateProgress(uri, position, CacheItem.CacheStatus.DOWNLOADED);
		            		}
		            		else
		            		{
		            			audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
		            		}
			    		}
				    }
			    }
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					// After showing "deleted", waits 4.5 seconds and then puts back the real
					// status: the service's playing or paused state if it has one, otherwise the
					// cache's status for the file.
					if (handler != null)
					{
                        handler.postDelayed(new Runnable() {
                          @Override
                          public final void run() {
                            if (audioService != null)
                            {
                                if (audioService.isPlaying())
                                {
                                    showStatus(CacheItem.CacheStatus.PLAYING);
                                }
                                else if (audioService.isPaused())
                                {
                                    showStatus(CacheItem.CacheStatus.PAUSED);
                                }
                                else if (audioCacheService != null)
                                {
                                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileName());
                                    showStatus(status);
                                }
                            }
                            else if (audioCacheService != null)
                            {
                            	CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileName());
                            	showStatus(status);
                            }
                            updateMenuItems();
                          }
                        }, 4500);
					}
					// Toasts that the downloaded file was deleted; the status label shows
					// "deleted" until the delayed refresh runs.
					Toast.makeText(Podcast21646_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			    }
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
		    		showStatus(CacheItem.CacheStatus.CANCELLED);
		            updateMenuItems();
			    }
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// show error in progress message
						String msg = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(msg);
					}
                    else
                    {
						showStatus(CacheItem.CacheStatus.ERROR);
                    }
		            updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// change current audio status message
				String mediaUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// STATUS_CHANGE carries the file in the FILE extra, not FROM_URI, unlike the other
				// cache actions.
				if (mediaUrl != null && mediaUrl.length() > 0 && mediaUrl.equals(getCurrentFileName()))
				{
					String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (status != null)
					{
						// The STATUS extra must be the exact name of a CacheStatus constant, or
						// valueOf throws.
						CacheItem.CacheStatus enumStatus = CacheItem.CacheStatus.valueOf(status);
						showStatus(enumStatus);
			    		updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks up missing views, then shows pause and hides play while playing, and the reverse
	 * otherwise. Tapping anywhere in the buttons area then does what the visible button would.
	 */
	private void updatePlayButtons(boolean playing) {
		
	     if (playButton == null)
	     {
	         playButton = (ImageButton) findViewById(R.id.play);
	     }
	     if (pauseButton == null)
	     {
	         pauseButton = (ImageButton) findViewById(R.id.pause);
	     }
	     if (buttonsView == null)
	     {
	         buttonsView = findViewById(R.id.buttons);
	     }
	     if (buttonsView != null)
	     {
	    	 buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
	     }
         if (playButton != null)
         {
    	     playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
         }
         if (pauseButton != null)
         {
    	     pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
         }
	}

	/**
	 * False when the cache is not bound, so callers treat an unbound cache as "not downloading".
	 */
	private boolean isDownloading(String fileName)
	{
        if (audioCacheService == null)
        {
        	return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Counts a queued file as well as one being downloaded. The context menu and
	 * onPrepareOptionsMenu use it to offer cancel.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
        if (audioCacheService == null)
        {
        	return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
    /**
     * False without the cache. Any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * allows a download, so NONE, CANCELLED and ERROR all return true.
     */
    private boolean canDownload(String fileName)
    {
        if (audioCacheService == null)
        {
        	return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED &&
               status != CacheItem.CacheStatus.DOWNLOADING &&
               status != CacheItem.CacheStatus.DOWNLOADED &&
               status != CacheItem.CacheStatus.PLAYING;
    }
	
    /**
     * Makes index the shown episode and fills every view from it. It does nothing when there is no
     * playlist or getItem gives null, and then trackIndex keeps its old value.
     */
    private void showTrack(int index) {
        if (playlist != null)
        {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
                // Set before the views are filled, because getCurrentFileName, restoreProgress,
                // the menus and syncWithService all read trackIndex.
                trackIndex = index;

                String title = selectedItem.title;
                String summary = selectedItem.description;
                String date = "";
                if (selectedItem.date != null && selectedItem.date.length() > 0)
                {
                    Date d = DateParser.parse(selectedItem.date);
                    Date now = new Date();
                    if (d != null)
                    {
                        // A parsed date becomes an abbreviated relative span with minute
                        // resolution. A date that does not parse is shown as the raw feed text.
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = selectedItem.date;
                    }
                }
                String artist = "";

                // set all of the text fields
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) titleTextView.setText(title);
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
			    if (trackIndex != -1 && playlist != null)
                {
                    // The track counter is one-based: trackIndex 0 in a playlist of 12 gives the
                    // arguments 1 and 12.
                    String trackTxt = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackTxt);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackTextView != null)
                {
                	trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // The date view is hidden when there is no date, so no empty row is left behind.
                if (date != null && date.length() > 0)
                {
                	if (dateTextView != null)
                	{
	                    dateTextView.setText(date);
	                    dateTextView.setVisibility(View.VISIBLE);
                	}
                }
                else if (dateTextView != null)
                {
                	dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    // The no_description string replaces a null description; an empty description
                    // is shown as it is.
                    descriptionTextView.setText(summary == null ? getString(R.string.no_description) : summary);
                }
                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistHeadingLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {  
                	if (artistHeadingTextView != null)
                	{
                       	artistHeadingTextView.setVisibility(View.VISIBLE);
                	}
                	if (artistHeadingLine != null)
                	{
                		artistHeadingLine.setVisibility(View.VISIBLE);
                	}
                	if (artistTextView != null)
                	{
	                    artistTextView.setText(artist);
	                    artistTextView.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (artistHeadingTextView != null)
                	{
                    	artistHeadingTextView.setVisibility(View.GONE);
                	}
                	if (artistHeadingLine != null)
                	{
	                	artistHeadingLine.setVisibility(View.GONE);
                	}
                	if (artistTextView != null)
                	{
	                	artistTextView.setVisibility(View.GONE);
                	}
                }
                updateStatus(selectedItem.uri);

                // display status
                if (getStatus(selectedItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                // set the duration
				if (selectedItem.duration > 0)
				{
					// The feed gives duration in seconds, while the bar and formatTime work in
					// milliseconds. For example, 125 s becomes a max of 125000, and its label is
					// formatted from the seconds.
					int duration = selectedItem.duration * 1000;
	                // The label comes from the seconds value through formatDuration, while the bar
	                // max just below is in milliseconds.
	                String formattedTotal = TimeFormatter.formatDuration(selectedItem.duration);
					setTotalTime(formattedTotal);
					if (getSeekBar() != null)
		            {
			            seekBar.setMax(duration);
		            }
				}
                // Order matters: the bar goes to zero, then gets the cache's saved position, then
                // the menus are refreshed, and last syncWithService may replace everything with
                // the service's live state.
                resetSeekBar();
                restoreProgress(selectedItem.uri);
                updateTrackMenu();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                // The analytics category includes the activity name for labelIndex, and the
                // episode title is the label.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, labelIndex) + ")", "Show Track", title);
            }
        }
	}

    /**
     * Sends a pause only when the service is on this playlist and track, so pausing from this
     * screen never stops some other episode.
     */
    private void pausePlayback() {
		boolean managingService = audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (managingService)
	    {
	       if (audioCacheService != null)
	       {
	    	   // The cache is marked PAUSED before the PAUSE intent is sent, so its status is
	    	   // already set when the service's state broadcast arrives.
	    	   audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
	       }
		   Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		   startService(playIntent);
	    }
	}

    /**
     * Starts the shown episode along one of three routes: an asset or local file plays directly, a
     * cached remote file plays from the cache, and a remote file that is not cached is streamed or
     * downloaded, depending on playerType.
     */
    private void playItem(PlayerType playerType) {
	  if (playlist != null && playlist.isValidIndex(trackIndex))
	  {
		  if (audioService != null)
		  {
			    // hand this playlist to the audio service
		        audioService.setPlaylist(playlist);
		        // Setting player type 2 together with the playlist is what lets a later screen
		        // with no playlist adopt it in onServiceConnected.
		        audioService.playerType = 2;
			    audioService.setActive(true);
		  }
          AudioItem currentItem = playlist.getItem(trackIndex);
		  if (currentItem != null)
		  {
              // An asset or a local file needs no cache check and goes straight to the service.
              if (currentItem.isAsset() || currentItem.isLocal())
              {
            	    // file is an asset or a local file so play it directly
 			       Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			       // The start point is the bar's progress in milliseconds, for example 125000
			       // after a saved position of 2:05 was restored.
			       int seekTo = getSeekPosition();
			       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
			       if (audioCacheService != null)
			       {
                       // remember the start position
	        	       audioCacheService.setProgress(currentItem.uri, seekTo);
			       }
        		   showStatus(CacheItem.CacheStatus.PLAYING);
	    		   startAudioService(playIntent);
              }
              else if (!currentItem.type.isLiveStream() && currentItem.isRemote())
              {
                  // remote file; play it from the cache, stream it or download it
                  if (audioCacheService != null)
                  {
                	  // A cached copy plays from the cache. The label shows STREAMING only if the
                	  // service is already streaming this same file.
                	  if (audioCacheService.isAvailable(currentItem.uri))
                	  {
 			    	       Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					       int seekTo = getSeekPosition();
					       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
	                       // remember the start position
		        	       audioCacheService.setProgress(currentItem.uri, seekTo);
	                	   CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
	                       boolean currentItemStreaming = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
	                       if (currentItemStreaming)
	                       {
	                    	   status = CacheItem.CacheStatus.STREAMING;
	                       }
	        		       showStatus(status);
	                	   startAudioService(playIntent);
	                   } 
                	   else if (playerType == PlayerType.STREAM)
                	   {
   			    	       Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					       int seekTo = getSeekPosition();
					       playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                    	   // remember the start position
		        	       audioCacheService.setProgress(currentItem.uri, seekTo);
		        	       
		    		       CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
		    		       boolean currentItemPlaying = audioService != null && isPlayingFile(audioService.getCurrentItem().uri);
		    		       boolean isCurrentPlaying = currentItemPlaying && audioService.isPlayingFromCache();
		    		       if (isCurrentPlaying)
		    		       {
		    		    	   status = CacheItem.CacheStatus.PLAYING;
		    		       }
	        		       showStatus(status);
		    		       startAudioService(playIntent);
                	   }
                	   else if (canDownload(currentItem.uri))
                	   {
                           // not cached yet, so download it
                		   String mediaUri = currentItem.uri;
	                       if (mediaUri != null && mediaUri.length() > 0)
	                       {
	                           // Downloads need external storage; without it the user gets a toast
	                           // and nothing is queued.
	                           if (StorageUtils.isExternalStorageAvailable())
	                           {
	                               // remember the start position
	    	        		       audioCacheService.setProgress(currentItem.uri, getSeekPosition());
	    	        		       
	                               boolean started = audioCacheService.download(mediaUri, true);
	                               if (!started)
	                               {
	                            	   // A download that could not start is reported with a toast;
	                            	   // the status label stays unchanged.
	                            	   Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	                               }
	                           }
	                           else
	                           {
	                               Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	                           }
	                       }
                	   }
                   }
                   else
                   {
        	           // audio cache service wasn't available, so tell user
			    	   String message = getString(R.string.error_unable_to_access_cache);
		    		   Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                   }
              }
		  }
	  }
	}

	/**
	 * Starts the service before binding, so it keeps running after this screen unbinds. When
	 * already bound the bar is refreshed now; otherwise onServiceConnected refreshes it.
	 */
	private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!serviceBound)
        {
            serviceStarting = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
        	updateSeekBar();
        }
	}

    /**
     * Works out whether download, cancel and delete apply to the shown episode, and rebuilds the
     * options menu only if one of them changed. Without the cache or a playlist all three are
     * hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFileName();
            AudioItem selectedItem = playlist.getItem(trackIndex);
            boolean mayCacheTrack = false;
            if (selectedItem != null)
            {
            	// Only a remote episode that the cache does not yet hold can be downloaded or
            	// cancelled.
            	mayCacheTrack = selectedItem.isRemote() && !audioCacheService.isAvailable(fileName);
            }
            if (downloadItem != null)
            {
            	boolean wasVisible = downloadItem.isVisible();
            	boolean newVisible = mayCacheTrack && canDownload(fileName);
            	if (wasVisible != newVisible)
            	{
                    downloadItem.setVisible(newVisible);
	                changed = true;
            	}
            }
            if (cancelDownloadItem != null)
            {
            	boolean wasVisible = cancelDownloadItem.isVisible();
            	boolean newVisible = mayCacheTrack && isDownloading(fileName);
            	if (wasVisible != newVisible)
            	{
            		cancelDownloadItem.setVisible(newVisible);
	                changed = true;
            	}
            }
            if (deleteItem != null)
            {
            	boolean wasVisible = deleteItem.isVisible();
            	// Delete applies to a remote episode that the cache holds.
            	boolean newVisible = selectedItem != null && selectedItem.isRemote() && audioCacheService.isAvailable(getCurrentFileName());
            	if (wasVisible != newVisible)
            	{
                    deleteItem.setVisible(newVisible);
	                changed = true;
            	}
            }
        }
        else
        {
            if (downloadItem != null)
            {
            	if (downloadItem.isVisible())
            	{
	            	downloadItem.setVisible(false);
	                changed = true;
            	}
            }
            if (cancelDownloadItem != null)
            {
            	if (cancelDownloadItem.isVisible())
            	{
            		cancelDownloadItem.setVisible(false);
	                changed = true;
            	}
            }
            if (deleteItem != null)
            {
            	if (deleteItem.isVisible())
            	{
            		deleteItem.setVisible(false);
	                changed = true;
            	}
            }
        }
        // Rebuilding the menu only on a change avoids redoing it on every progress broadcast.
        if (changed)
        {
            supportInvalidateOptionsMenu();
        }
    }

   /**
    * Shows goto-current only when the service holds this playlist and its current index is not the
    * shown one, and rebuilds the menu only when that changes.
    */
   private void updateTrackMenu() {
		if (gotoCurrentItem != null)
		{
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isServicePlaylist() && !isCurrentTrack();
           	if (wasVisible != newVisible)
           	{
	            gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
           	}
		}
	}

    /**
     * Gives the shown episode's uri, or "" when there is no playlist or no item at trackIndex.
     * Receivers compare broadcast uris against this value.
     */
    private String getCurrentFileName() {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    private void updateStatus(String mediaFile) {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(mediaFile);
	    	showStatus(status);
        }
	}

    private void hideDownloadProgress() {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
	}

    /**
     * Puts the cache's saved position for the file on the bar and the label. A saved position of 0
     * or less leaves both unchanged.
     */
    private void restoreProgress(String mediaFileName) {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(mediaFileName);
            if (position > 0 && getSeekBar() != null)
            {
	            seekBar.setProgress(position);
        		String formattedPosition = TimeFormatter.formatTime(position);
        		setCurrentTime(formattedPosition);
            }
        }
	}

    /**
     * True while the service is on this playlist and track, whether it is playing, paused or
     * stopped; callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentPlaying() {
		return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

   /**
    * Without a bound cache every file counts as NONE.
    */
   private CacheItem.CacheStatus getStatus(String fileName) {
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(fileName);
		}
		return CacheItem.CacheStatus.NONE;
   }

    /**
     * Compares against the shown episode, not against what the service is playing, so a null or
     * empty name gives false.
     */
    private boolean isPlayingFile(String mediaFile)
    {
    	if (mediaFile != null && mediaFile.length() > 0)
    	{
	    	String currentFile = getCurrentFileName();
	    	return mediaFile.equals(currentFile);
    	}
    	else
    	{
    		return false;
    	}
    }

   /**
    * Compares the playlist's own current index with trackIndex, without asking the service.
    */
   private boolean isCurrentTrack()
   {
	   return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   private boolean isServicePlaylist()
   {
       return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Gives 0 when the bar cannot be found, so playback then starts at the beginning.
    */
   private int getSeekPosition()
   {
		int position = 0;
    	if (getSeekBar() != null)
    	{
    		position = seekBar.getProgress();
    	}
    	return position;
   }

    /**
     * The cache status wins unless it is NONE. For example, DOWNLOADED stays DOWNLOADED, while
     * NONE, or no cache at all, gives defaultStatus.
     */
    private CacheItem.CacheStatus resolveStatus(String mediaUrl, CacheItem.CacheStatus defaultStatus)
    {
    	CacheItem.CacheStatus status = defaultStatus;
        if (audioCacheService != null)
        {
	        status = audioCacheService.getStatus(mediaUrl);
        }
        else
        {
        	status = CacheItem.CacheStatus.NONE;
        }
		if (status == CacheItem.CacheStatus.NONE)
		{
			status = defaultStatus;
		}
		return status;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21646_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent screens' class names come from a string array resource.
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
		// Asks the shared checker about this screen with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * The numeric ids must match the ones onCreateContextMenu passes to addMenuItem.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent playIntent;
		switch (item.getItemId()) {
		case 14: // play stream
			playItem(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21646");
			return true;
		case 15: // default play
			playItem(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21646");
			return true;
		case 16: // pause
			// Pause is only sent when the service is on this episode.
			if (isCurrentPlaying())
			{
				pausePlayback();
			}
			return true;
		case 17: // stop
			if (isServicePlaylist())
			{
				// Stop applies to whatever track the service is on, as long as it holds this
				// playlist.
				playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(playIntent);
			}
			return true;
		case 18: // rewind
			if (isServicePlaylist())
			{
				// Rewind seeks the service to 0 and zeroes the saved position of the playlist's
				// current item. The bar here is reset only when that item is the shown episode.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
	        	if (getSeekBar() != null && isCurrentPlaying())
	        	{
					seekBar.setProgress(0);
	            	setCurrentTime("0:00");
				}
			}
			return true;
		case 11: // download and play
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null)
                {
			    	// A new request code per call keeps this pending intent apart from earlier
			    	// ones, since the platform reuses pending intents that share a request code
			    	// and an equal intent.
			    	int requestCode = RequestCodes.next();
		 	        PendingIntent autoPlayPendingIntent = Podcast21646.getPlayPendingIntent(this,
		 	    	        playlist, trackIndex, currentItem.title, requestCode);
                    if (audioCacheService != null)
                    {
		                // download file to cache 
	                    audioCacheService.startDownload(getCurrentFileName(), false, true, 
            	    		autoPlayPendingIntent);
                    }
                    else
                    {
                        // cache service is nil, so request the download via service
                        playIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        	        	// When the cache is not bound, the download request goes to the cache
        	        	// service as an intent carrying autoplay and the pending intent.
        	        	playIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
	        		    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
	        		    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
        	        	startService(playIntent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast21646");
                }
            }
			return true;
		case 13: // cancel
			if (audioCacheService != null)
            {
				// Cancel needs the bound cache; without it nothing happens.
				audioCacheService.cancelDownload(getCurrentFileName());
            }
			return true;
		case 12: // download
			if (audioCacheService != null)
            {
                // download file to cache 
                audioCacheService.download(getCurrentFileName(), false);
            }
            else
            {
                // cache service is nil, so request the download via service
                playIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        	playIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
			    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
	        	startService(playIntent);
            }
			return true;
		case 19: // delete
			if (audioCacheService != null)
            {
	            // Deleting uses the same bound-or-intent fallback as downloading.
	            audioCacheService.deleteDownload(getCurrentFileName());
            }
            else
            {
                // cache service is nil, so delete
                playIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        	playIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
	        	startService(playIntent);
            }
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the playback controls, wires the play and pause buttons and the buttons area to
	 * their click listeners and to long-press context menus, resolves labelIndex, and restores the
	 * saved track index.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast21646_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The controls layout is put into the stub at runtime; if inflation gives no view, the
			// stub is hidden.
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID as the inflated id, the inflated view keeps the id set in its own
			// layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

        // Capture our button from layout
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
	        // Register the onClick listener with the implementation above
	        playButton.setOnClickListener(playClickListener);
	        registerForContextMenu(playButton);
		}
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
 		if (pauseButton != null)
        {
	        // Register the onClick listener with the implementation above
	        pauseButton.setOnClickListener(pauseClickListener);
	        registerForContextMenu(pauseButton);
		}
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
		if (buttonsView != null)
		{
	        registerForContextMenu(buttonsView);
		}
		
    	if (labelIndex == -1)
    	{
    		labelIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast21646");
		}

    	// Restores the saved track index. The episode is only shown here if a playlist already
    	// exists; otherwise onStart shows trackIndex after it loads the playlist.
    	if (savedInstanceState != null)
        {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
	            showTrack(trackIndex);
			}
        }
        // With a playlist but no restored track, the index comes from the launch intent and the
        // playlist is reloaded from the manager.
        if (playlist != null && trackIndex == -1)
            {
            Intent intent = getIntent();
            if (intent != null)
            {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21646_PlaylistManager.getCurrentPlaylist();
				showTrack(newIndex);
            }
        }
		
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColors take the icon color from the toolbar theme.
        applyColors(-1);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            boolean autoDownloadedTrack = false;
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null)
            {
            	autoDownloadedTrack = selectedItem.isRemote() && !audioCacheService.isAvailable(getCurrentFileName());
            }
			// A remote episode that is not cached gets the download, cancel and stream choices;
			// any other episode gets play, pause and stop.
			if (autoDownloadedTrack)
			{
                if (downloadEnabled && canDownload(getCurrentFileName()))
                {
        			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        			addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
				if (isQueuedOrDownloading(getCurrentFileName()))
				{
   					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
			
		    	String mediaFileName = getCurrentFileName();
		    	CacheItem.CacheStatus status = getStatus(mediaFileName);
		    	// Streaming is offered only when the file is not already streaming, downloading,
		    	// downloaded, playing or paused.
		    	boolean canStream = status != CacheItem.CacheStatus.STREAMING &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING &&
					status != CacheItem.CacheStatus.PAUSED;
		    	if (canStream)
		    	{
	    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		    	}
				boolean currentItemPlaying = isCurrentPlaying() && audioService.isPlaying();
				if (currentItemPlaying)
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
	            // Without the service isCurrentPlaying is false, so only Play is added.
	            if (audioService == null)
	            {
					if (!(isCurrentPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
	            }
	            else
	            {
					if (!(isCurrentPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
	            }
			}
			// Rewind appears once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
            // Delete appears whenever the cache holds the file, whichever branch ran above.
            if (audioCacheService.isAvailable(getCurrentFileName()))
	        {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	        }
        }
	}

    /**
     * Inflates the options menu and keeps the items whose visibility updateMenuItems,
     * updateTrackMenu and onPrepareOptionsMenu change later.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

	    if (showShareAction)
	    {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null)
	        {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (item != null)
	            {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
	    }
	    else
	    {
	    	// The share item is dropped completely while showShareAction is false.
	    	menu.removeItem(R.id.share);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

    /**
     * Handles a new launch of this screen when it is reused. It takes the manager's latest
     * playlist if there is one, and switches episodes only when the intent names a track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
			setIntent(intent);
            Playlist currentPlaylist = Podcast21646_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
            {
                showTrack(newIndex);
            }
        }
    }

    /**
     * Handles the options menu. Download, cancel, delete, stop and rewind mirror the matching
     * context menu entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String trackTitle;
		switch (item.getItemId()) {
		case R.id.download:
            if (audioCacheService != null)
            {
                // download file to cache 
                audioCacheService.download(getCurrentFileName(), false);
            }
            else
            {
                // cache service is nil, so request the download via service
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        	intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
			    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
	        	startService(intent);
            }
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
            {
				audioCacheService.cancelDownload(getCurrentFileName());
            }
            return true;
		case R.id.delete:
            if (audioCacheService != null)
            {
                audioCacheService.deleteDownload(getCurrentFileName());
            }
            else
            {
                // cache service is nil, so delete
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        	intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
	        	startService(intent);
            }
        	return true;
		case R.id.stop:
			if (isServicePlaylist())
			{
            	intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            	startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isServicePlaylist())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
	        	if (getSeekBar() != null && isCurrentPlaying())
	        	{
					seekBar.setProgress(0);
	            	setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.goto_current_track:
            // Jumps to the playlist's current index, and shows a toast when there is no current
            // track or no playlist.
            int newIndex = -1;
            if (playlist != null)
    		{
    			newIndex = playlist.getCurrentIndex();
    		}
            if (newIndex != -1)
            {
                showTrack(newIndex);
            }
            else
            {
				int errorResId = R.string.no_current_track;
				if (playlist == null)
				{
					errorResId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
            return true;
		case R.id.share:
            String shareTitle = "";
            // The screen title is the fallback share text when there is no playlist.
            trackTitle = getTitle().toString();
            if (playlist != null)
            {
                String shareText = "";
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    shareTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasArtist || hasAlbum || hasDate)
					{
						String details = shareTitle + " (";
						if (hasArtist)
					    {
							details += artist;
							if (hasAlbum)
							{
								details += ", " + album;
							}
							if (hasDate)
							{
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
								{
									details += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
								}
							}
					    }
						else if (hasAlbum)
						{
							details += album;
							if (hasDate)
							{
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
								{
									details += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate)
						{
							Date dateValue = DateParser.parse(date);
							if (dateValue != null)
							{
								details += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
							}
						}
						shareTitle = details + ")";
					}
					shareText = shareTitle + " " + audioItem.uri;
                }
                trackTitle = shareText;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
            startActivity(sendIntent);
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
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Recomputes every optional item each time the menu is shown. Goto-current shows only when the
	 * service holds this playlist and its current index is set and differs from trackIndex.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean newVisible = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (newVisible && currentTrack != -1 && currentTrack != trackIndex)
				{
					newVisible = true;
				}
				else
				{
					newVisible = false;
				}
	            gotoCurrentItem.setVisible(newVisible);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
	       }

        // The download items are shown only when downloads are enabled and both the cache and a
        // playlist exist; otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFileName();
            boolean autoDownloadedTrack = false;
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null)
            {
            	autoDownloadedTrack = selectedItem.isRemote() && !audioCacheService.isAvailable(fileName);
            }
            if (downloadItem != null)
            {
		        boolean newVisible = autoDownloadedTrack && canDownload(fileName);
                downloadItem.setVisible(newVisible);
            }
            if (cancelDownloadItem != null)
            {
            	boolean newVisible = autoDownloadedTrack && isQueuedOrDownloading(fileName);
                cancelDownloadItem.setVisible(newVisible);
            }
            if (deleteItem != null)
            {
                boolean visible = selectedItem != null && selectedItem.isRemote() && audioCacheService.isAvailable(getCurrentFileName());
                deleteItem.setVisible(visible);
            }
        }
		else
		{
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
            	cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shown index so onCreate can restore it after the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and shows the episode, reloads the play mode, binds both services,
	 * registers the receivers and refreshes the bar, undoing what onStop cleared.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
        if (playlist == null)
        {
            playlist = Podcast21646_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            int newIndex = -1;
            // A known trackIndex wins over the intent, so coming back to the screen keeps the
            // episode the user last viewed.
            if (trackIndex != -1)
            {
                newIndex = trackIndex;
                showTrack(newIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1)
                    {
                        showTrack(newIndex);
                    }
                }
            }
        }

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind to AudioService
        if (!serviceBound && !serviceStarting)
        {
            // The flag is set before binding, so a repeated onStart does not bind twice while the
            // connection is pending.
            serviceStarting = true;
            // Bind here.
			Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started; startAudioService starts it when
            // playback begins.
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Bind to AudioCacheService
        if (!audioCacheBound && !audioCacheStarting)
        {
            // Bind here.
            audioCacheStarting = true;
			Intent playIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(playIntent);
            bindService(playIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound)
        {
        	// When already bound, the same pair of files is pointed at again, as in
        	// onServiceConnected.
        	if (audioCacheService != null)
        	{
        		audioCacheService.setCurrentFile("audio_cache.dat");
        		audioCacheService.preloadFile("Podcast21646_cache.dat");
        	}
        }

        // Each receiver is registered only when its field is null; onStop sets the fields to null
        // after unregistering, so every start registers each receiver once.
        if (audioServiceReceiver == null)
        {
	        // Register for audio service broadcasts
	        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if( audioServiceReceiver != null)
	        {
		        localBroadcastManager.registerReceiver( audioServiceReceiver , filter);
	        }
        }
        if (fileDownloaderReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
	        if( fileDownloaderReceiver != null)
	        {
		        localBroadcastManager.registerReceiver( fileDownloaderReceiver , filter);
	        }
        }
        if (audioCacheServiceReceiver == null)
        {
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
	        if( audioCacheServiceReceiver != null)
	        {
		        localBroadcastManager.registerReceiver( audioCacheServiceReceiver , filter);
	        }
        }
        
        updateSeekBar();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // The save request gets the cache reference before it is cleared below.
	    AudioCacheService.requestCacheSave(this, audioCacheService);
	    // Unbinding and resetting both flags lets the next onStart bind afresh.
	    if (serviceBound)
	 		{
	 			unbindService(audioServiceConnection);
	 	        serviceBound = false;
	 	        serviceStarting = false;
	 	        audioService = null;
	 	 	}
	 	    if (audioCacheBound)
	 		{
	 			unbindService(audioCacheServiceConnection);
	 			audioCacheBound = false;
	 			audioCacheStarting = false;
	 	        audioCacheService = null;
	 	 	}
         if (audioServiceReceiver != null)
         {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
         }
         if (fileDownloaderReceiver != null)
         {
	        localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
	        fileDownloaderReceiver = null;
         }
         if (audioCacheServiceReceiver != null)
         {
	        localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
	        audioCacheServiceReceiver = null;
	     }

         // The cached views are dropped so they are looked up again; a null seekBar also ends the
         // progressRunnable loop.
         statusTextView = null;
         seekBar = null;
	}

	/**
	 * -1 means no swatch. Otherwise the controls and the header are painted with it; the icons and
	 * labels always take fallbackColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int newColor, int fallbackColor) {
		if (newColor != -1)
		{
			swatchColor = newColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
	        layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyColors(fallbackColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/** Gets the seek bar from the primary View. */
    private SeekBar getSeekBar() {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Looks up the total time label on first use, and skips quietly if the layout has none.
     */
    private void setTotalTime(String formattedTotal) {

        // update text total time view
        if (timeTotalView == null)
        {
        	timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
        	timeTotalView.setText(formattedTotal);
        }
    }

    /** Sets the current time label. */
    private void setCurrentTime(String formattedPosition) {
        // update text current posisition
        if (timeCurrentView == null)
        {
        	timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
        	timeCurrentView.setText(formattedPosition);
        }
    }
  
    /** Syncs the controls with the playback service. */
    private void syncWithService() {
        // quick sync with the player
        if (audioService != null)
        {
            if (!isCurrentPlaying())
            {
                // The service is on another track; this one shows as not playing.
                updatePlayButtons(false);
                stopBlinking();
                return;
            }
	        boolean playing = audioService.isPlaying();
	    	updatePlayButtons(playing);
	        	AudioService.PlaybackState state = audioService.getState();

	            if (state == AudioService.PlaybackState.Playing)
	            {
	                // show proper audio status
                    updateSeekBar();
	                stopBlinking();
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                    String fileName = getCurrentFileName();
                    // Here too the cache status wins unless it is NONE, so a downloaded episode
                    // shows DOWNLOADED while it plays.
                    status = resolveStatus(fileName, status);
                	showStatus(status);
	            }
	            else if (state == AudioService.PlaybackState.Paused)
	            {
	                // show proper audio status
	            	startBlinking();
	            	showStatus(CacheItem.CacheStatus.PAUSED);
	            }
	            else if (state == AudioService.PlaybackState.Stopped)
	            {
	                resetSeekBar();
	                stopBlinking();
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                    String fileName = getCurrentFileName();
                    status = resolveStatus(fileName, status);
                	showStatus(status);
	            }
	            else if (state == AudioService.PlaybackState.Preparing)
	            {
	            	stopBlinking();
	                if (playlist != null)
	                {
	                    AudioItem item = playlist.getItem(trackIndex);
	                    if (item != null)
	                    {
	                    	// As in the receiver, buffering is shown only for a remote file the
	                    	// cache does not hold.
	                    	if ((item.isRemote()
	                    			&& (audioCacheService == null ||
	                    				!audioCacheService.isAvailable(item.uri))))
	                    	{
	                    		// streaming so display buffering message
		    					String msg = getString(R.string.buffering);
	                    		setStatusMessage(msg);
	                    	}
                    	}
                    }
	            }
        }
    }
  
	/**
	 * Shows the label of a cache status; STOPPED and READY clear the text instead of showing a
	 * label.
	 */
	private void showStatus(CacheItem.CacheStatus status) {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
	    if (statusTextView != null)
	    {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				statusTextView.setText("");
	        }
		    else
		    {
		    	statusTextView.setText(status.getLabel(this));
		    }
        }
	}

    /**
     * Shows any text, such as download progress or an error, in the same label that showStatus
     * uses.
     */
    private void setStatusMessage(String newTitle) {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null)
        {
        	statusTextView.setText(newTitle);
        }
	}

    /** Syncs the seek bar with the playback service, or with the cached position. */
    private void updateSeekBar() {
        // Looks the bar up again on every call, unlike getSeekBar, so a bar cleared in onStop is
        // found again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean managingService = false;
            if (playlist != null)
		    {
				managingService = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		    }

            // The live position is used only when the service is prepared and on this track.
            // Otherwise the cache's saved position is shown, or 0 when there is none.
            if (audioService.isPrepared() && managingService)
            {
                // The max comes from the service in milliseconds, the same unit as the position.
                seekBar.setMax(audioService.getDuration());

                int serviceProgress = audioService.getPosition();
	
	            final int progress = serviceProgress;
	        	String formattedPosition;
	            if (progress > 0)
	            {
		            seekBar.setProgress(progress);
	        		formattedPosition = TimeFormatter.formatTime(progress);
	            }
	            else
	            {
					seekBar.setProgress(0);
	            	formattedPosition = "0:00";
	            }
	        	setCurrentTime(formattedPosition);

	            int totalDuration = audioService.getDuration();
	        	String formattedTotal;
	            if (totalDuration > 0)
	            {
	                formattedTotal = TimeFormatter.formatTime(totalDuration);
	            }
	            else
	            {
	            	formattedTotal = "0:00";
	            }
				setTotalTime(formattedTotal);
				
	            if (audioService.isPlaying())
	        	{
		            // Starts the once-a-second refresh while playing. progressRunnable keeps
		            // itself going from there.
		            seekBar.postDelayed(progressRunnable, 1000);
	        	}

            }
            else
            {
            	AudioItem audioItem = null;
        		if (playlist != null)
        		{
        			audioItem = playlist.getItem(trackIndex);
        		}
	            if (audioCacheService != null && audioItem != null)
	            {
		            int cachedProgress = audioCacheService.getProgress(audioItem.uri);

		            final int position = cachedProgress;
		        	String formattedPosition;
		            if (position > 0)
		            {
			            seekBar.setProgress(position);
		        		formattedPosition = TimeFormatter.formatTime(position);
		            }
		            else
		            {
						seekBar.setProgress(0);
		            	formattedPosition = "0:00";
		            }
		        	setCurrentTime(formattedPosition);
	            }
	            else
	            {
					// Without the cache or an item the bar shows 0, and the time label keeps its
					// text.
					seekBar.setProgress(0);
	            }
            }
            
            // Seek when the user drags the bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromTouch)
                {
                    // Only drags by the user seek. Progress set in code arrives with fromTouch
                    // false, so broadcasts and refreshes never send a seek back to the service.
                    if (fromTouch && audioService != null)
                    {
                    	boolean managingService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (managingService)
                        {
                    		audioService.seekTo(newProgress);
                        }
                    	String formattedPosition = TimeFormatter.formatTime(newProgress);
                    	setCurrentTime(formattedPosition);
                    	if (audioCacheService != null)
                    	{
                    		// The dragged position is saved even when the service is on another
                    		// track, so the next play of this episode starts there through
                    		// getSeekPosition.
                    		audioCacheService.setProgress(getCurrentFileName(), newProgress);
                    	}
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
  
            });

            // The pause button shows only when the service is playing this very episode.
            updatePlayButtons(audioService.isPlaying() && managingService);
        }
    }

    /** Resets seek and time labels */
    private void resetSeekBar() {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The blinker's own timing drives the ticks that run the label runnable above.
     */
    private void startBlinking() {
        if (blinker != null)
        {
        	blinker.start();
        }
    }

    /**
     * Stops only once the time label exists. The label is then made visible, so it cannot be left
     * hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (blinker != null)
        {
            if (timeCurrentView != null)
            {
            	blinker.stop();
            	timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With -1 the color comes from the toolbar theme's text color; if the theme has no such style,
     * the previous iconColor stays. SRC_IN tints the whole shape of the play and pause icons.
     */
    private void applyColors(int menuIconColor) {
        if (menuIconColor == -1)
        {
            int menuStyleResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (menuStyleResource != 0)
            {
                menuIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, menuStyleResource));
                iconColor = menuIconColor;
            }
        }
        else
        {
            iconColor = menuIconColor;
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
        textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
        textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
        textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
        textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
	}

    /**
     * Adds an entry only if its id is not in the menu yet, so asking for the same id twice adds it
     * once.
     */
    private static void addMenuItem(ContextMenu menu, int menuID, int resourceID) {
	    final boolean haveMenuItem = menu.findItem(menuID) != null;
	    if (!haveMenuItem)
	    {
	        menu.add(Menu.NONE, menuID, Menu.NONE, resourceID);
	    }
	}
}
