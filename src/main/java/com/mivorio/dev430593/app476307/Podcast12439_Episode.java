/*
 * Shows one episode of a podcast playlist: its title, date, description and position in the list,
 * plus play and pause buttons, a seek bar, a status line and download menu entries. In onStart it
 * binds to AudioService for playback and to AudioCacheService for cached files, download status
 * and saved positions, and registers three local broadcast receivers; onStop undoes all of this.
 * The shown episode is playlist.getItem(trackIndex), and most helpers compare that pair with the
 * service's playlist and currentTrackIndex to decide whether the service is on this episode.
 * loadTrack fills the views and then syncs them with the service. Playback requests go to
 * AudioService as intents that always carry player type 2, and broadcasts from the services keep
 * the status, seek bar and menus current.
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

import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast12439_Episode extends MivorioActivity 
{
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils, and loadTrack uses it to build
	 * the analytics category name.
	 */
	int podcastId = -1;
	
	/**
	 * Static, so the value is shared by every instance; it gates the download entries in
	 * onPrepareOptionsMenu and the download options of the context menu.
	 */
	private static boolean downloadEnabled;
	
	/**
	 * Together with trackIndex this picks the shown episode; it comes from
	 * Podcast12439_PlaylistManager or is adopted from the bound AudioService.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown; loadTrack sets it only after finding an item at the requested
	 * index.
	 */
	private int trackIndex = -1;
	
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * and onStop unregisters it and sets it back to null, so the null checks stop a second
	 * registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only in onServiceConnected once the service reference resolves; while false,
	 * startAudioIntent binds again.
	 */
	private boolean audioBound;
	/**
	 * Set just before bindService so onStart does not issue a second bind before the connection
	 * arrives; onStop clears it.
	 */
	private boolean audioBinding;
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache service as audioBinding does for the audio service, and
	 * onStop also clears it.
	 */
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;

	/**
	 * When false, onCreateOptionsMenu removes the share entry from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Replaced from PodcastPreferences in every onStart; the play button and the context "play"
	 * entry pass it to playWithMode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Used to post the delayed status restore after a downloaded file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every method that updates them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View references are looked up lazily and cached; onStop clears statusText and seekBar so
	 * they are found again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private View controlsView;
	
	/**
	 * Tint for the control icons and header texts; applyToolbarColor replaces it with the swatch
	 * or theme color.
	 */
	private int tintColor = -0x20000001;
	private int toolbarColor;
	
	/**
	 * Flipped on every blinker tick to alternate the current time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		// Class names of the parent activities come from a string array resource rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		// A fixed type label for analytics; the click handlers in this class pass their own
		// literal category strings to Analytics.trackEvent.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Podcast12439_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() 
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The base onCreate runs first, so the content view exists before the stub and buttons are
		// looked up below.
		super.onCreate(savedInstanceState);
		
		// One LocalBroadcastManager instance is kept for registering and unregistering the
		// receivers in onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast12439_activity_title);
		
		// The music_controls stub is filled with the episode_controls layout; NO_ID as the
		// inflated id lets the inflated root keep the id set in that layout.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(View.NO_ID);
        	// If inflation yields no view, the stub is hidden so no empty space is left.
        	if (stub.inflate() == null)
        		stub.setVisibility(View.GONE);
        }

        // Registering the play and pause buttons and the controls area for a context menu makes a
        // long press on them open onCreateContextMenu.
        if (this.playButton == null)
        	this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null)
        {
        	this.playButton.setOnClickListener(playClickListener);
        	this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null)
        	this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
        	this.pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.controlsView == null)
        	this.controlsView = this.findViewById(R.id.buttons);
        if (this.controlsView != null)
        {
        	this.registerForContextMenu(this.controlsView);
        }

		// Looked up only once; the index names this podcast in the loadTrack analytics event.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12439");

		// The "Track" key is written by onSaveInstanceState; loadTrack runs here only if a
		// playlist is already set, otherwise onStart loads the track once it has fetched the
		// playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		
		// With no saved track, the TRACK_INDEX extra of the launching intent picks the episode,
		// and the manager's current playlist replaces the local one.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = this.getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12439_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}
		
		// onDelayedAdLoad loads the same banner into the same layout a second time.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 means no swatch yet, so the controls take their colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int background, int controls) 
	{
		// -1 means no background color came with the swatch, in which case the headers keep their
		// colors and only the controls are tinted again.
		if (background != -1)
		{
			toolbarColor = background;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(controls);
	}

	/**
	 * A controls value of -1 falls back to the text color of the toolbar_theme attribute; if that
	 * attribute does not resolve, tintColor keeps its previous value, the initial one or the last
	 * swatch. The color is then applied to the play and pause icons with SRC_IN, which recolors
	 * the icon while keeping its alpha, and to the time, status, track and date texts.
	 */
	private void applyToolbarColor(int controls) 
	{
		if (controls == -1)
		{
			// Pick up theme colors.
			int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				controls = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				tintColor = controls;
			}
		}
		else
		{
			tintColor = controls;
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(tintColor);
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(tintColor);
		time = (TextView)findViewById(R.id.time_total);
		if (time != null)
			time.setTextColor(tintColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}
	
	/**
	 * A single instance is kept so updatePlayPauseButtons can swap it in and out as the click
	 * listener of the controls area.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Uses the preferred mode read in onStart, so the play button may stream, play from
			// cache or start a download-and-play.
			playWithMode(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent(
				"Podcast Episode", 
				"Play", 
				"Podcast12439");
		}
	}

	private final PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Acts only when the service is on this playlist and track. The cache entry is marked PAUSED
	 * before the PAUSE action is sent so the stored status matches the pause.
	 */
	private void pausePlayback()
	{
		if (this.isCurrentTrackPlaying())
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentTrackUrl(), CacheStatus.PAUSED);
			startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Requires a playlist and a valid trackIndex, otherwise it does nothing. Local and asset items
	 * play directly; remote items that are not live streams play from the cache when a copy is
	 * available, stream in STREAM mode, or otherwise start a download that plays when done. Items
	 * that match none of these branches, such as live streams, start nothing here.
	 */
	private final void playWithMode(PlayerType mode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// The service gets this playlist and player type 2 before the PLAY intent arrives, so the
		// intent's TRACK_INDEX refers to this playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}
		else if (item.isLocal() || item.isAsset())
		{
			// Playback starts where the seek bar stands; a bar at 30000 ms sends SEEK_TO 30000 and
			// stores 30000 as this item's saved position.
			int seekTo = this.getSeekPosition();
			// Just play directly.
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
			
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekTo);
			// Status is set ahead of the service; the next STATE_CHANGED broadcast corrects it if
			// needed.
			this.showStatus(CacheStatus.PLAYING);
			
			startAudioIntent(intent);
		}
		else if (!item.type.isLiveStream() && item.isRemote())
		{
			// Without a bound cache service it cannot tell whether a cached copy exists, so
			// nothing is started and an error toast is shown.
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else if (audioCacheService.isAvailable(item.uri))
			{
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				int seekTo = this.getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
				
				audioCacheService.setProgress(item.uri, seekTo);
				// STREAMING is shown only when the service is already on this item and streaming
				// it; otherwise PLAYING, since a cached copy is being played.
				this.showStatus(audioService != null && this.isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheStatus.STREAMING
					: CacheStatus.PLAYING);
				startAudioIntent(intent);
			}
			else if (mode == PlayerType.STREAM)
			{
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				int seekTo = this.getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
				
				audioCacheService.setProgress(item.uri, seekTo);

				// The reverse of the cached case: PLAYING only if the service is on this item and
				// playing it from the cache, otherwise STREAMING.
				this.showStatus(audioService != null && this.isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
					? CacheStatus.PLAYING
					: CacheStatus.STREAMING);

				startAudioIntent(intent);
			}
			else if (this.canDownload(item.uri))
			{
				String fromUrl = item.uri;
				if (fromUrl != null && fromUrl.length() > 0)
				{
					// Downloads go to external storage, so without it only a toast is shown.
					if (!StorageUtils.isExternalStorageAvailable())
					{
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
					else
					{
						int seekTo = this.getSeekPosition();
						
						audioCacheService.setProgress(item.uri, seekTo);

						// The true flag is the one this screen uses for download-then-play; a
						// false result means the download did not start and is reported by toast.
						if (!audioCacheService.download(fromUrl, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService comes first so the service keeps running after this screen unbinds. When
	 * already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioIntent(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			this.updateSeekBar();
		}
	}
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	/**
	 * Both the blinker and the time view must exist; the view is forced visible because the blink
	 * may have stopped on an invisible phase.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs while the service is playing or paused, and moves the bar only when the service is on
	 * this playlist and track. It posts itself again every 1000 ms only while playing, so a pause
	 * ends the loop and updateSeekBar starts it again. Positions are in milliseconds; zero or
	 * below shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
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
	
	// Toggles the current time text on each tick.
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// The current flag value is applied before it is flipped, so consecutive ticks
				// alternate visible and invisible.
				currentTimeText.setVisibility(blinkVisible
						? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item.
	 * Receivers only match non-empty URIs against it, so the empty result never matches a
	 * broadcast.
	 */
	private final String getCurrentTrackUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	
	/**
	 * The seek bar's progress in milliseconds, or 0 when no seek bar is found; playWithMode sends
	 * it as SEEK_TO.
	 */
	private final int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	private final ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// If the service reference has already been cleared, the method returns without
			// marking the service as bound.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			
			if (audioService == null)
				return;
			
			audioBound = true;
			
			// Run before playlists are reconciled, so the bar reflects whatever the service is
			// playing at connect time.
			updateSeekBar();
			
			if (playlist != null)
			{
				// Three cases: an empty service gets this playlist; the same playlist means this
				// screen adopts the service's instance so current index and state match; a
				// different playlist is replaced only when its state is not Preparing, Playing or
				// Paused.
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist != null && playlist.isSamePlaylist(pl))
				{
					playlist = pl;
				}
				else
				{
					// Don't replace active player
					if (!(pl.state == AudioService.PlaybackState.Preparing || pl.state == AudioService.PlaybackState.Playing || pl.state == AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto-track item depends on the service's playlist, so the menu is rebuilt
				// now that the service is known.
				supportInvalidateOptionsMenu();
				// A service paused on this very track makes the time text blink, just as a Paused
				// broadcast would.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, this screen takes over the service's list only if
				// this activity owns it. Ownership means the class name equals activityClassName
				// or contains classNameFragment.
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() > 0)
				{
					// Player type 2 is the type this screen puts in every intent, so only
					// playlists started by this kind of player are taken over.
					if (audioService.getPlayerType() == 2)
					{
						String contextName = getClass().getName();
						if (contextName.equals(pl.activityClassName)
								|| contextName.contains(pl.classNameFragment))
						{
							playlist = pl;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Clears the reference so later calls see the service as unbound; the next bind
			// attempt comes from onStart or startAudioIntent.
			audioBound = false;
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound even if the reference resolved to null, in which case nothing else
			// happens and later callers see a null service.
			cacheBound = true;
			if (audioCacheService != null)
			{
				// audio_cache.dat becomes the current cache file and the podcast-specific file is
				// preloaded; the LOADED broadcast for either name later refreshes the download
				// menu.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast12439_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// The saved position is shown only when the service is not on this track;
						// otherwise the service's live position already drives the bar.
						if (audioService == null 
							|| !playlist.isSamePlaylist(audioService.getPlaylist()) 
							|| audioService.currentTrackIndex != trackIndex)
							restoreCachedProgress(item.uri);
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Handles playback broadcasts from AudioService. STATE_CHANGED is applied only for player type
	 * 2 when the reported item is this playlist's current item and that item is the shown track;
	 * in any other case the screen shows the track as not playing, with its saved position.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// newState must be the exact name of an AudioService.PlaybackState constant.
					// Enum.valueOf throws on an unknown or null name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
		
					// The pause button is shown only for Playing; every other state shows the play
					// button.
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					// Null means the status text is left as it is.
					CacheStatus status = null;
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlinking();
						// The cache status wins over the default; a downloaded file being played
						// shows DOWNLOADED, while an uncached one shows PLAYING.
						status = resolveCacheState(getCurrentTrackUrl(), CacheStatus.PLAYING);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						status = CacheStatus.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						status = resolveCacheState(getCurrentTrackUrl(), CacheStatus.STOPPED);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// Preparing returns early and changes no status; "buffering" is shown only
						// for a remote item with no cached copy.
						stopBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						return;
					} 
					if (status != null)
						showStatus(status);
		
					// Only a Playing state can move the playlist's current track away from the
					// shown one, so the goto item is rechecked here.
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// Example: the service moves to track 5 while track 3 is shown; the bar
					// resets, then the saved position of track 3 is restored and the play button
					// is shown.
					resetSeekBar();
					restoreCachedProgress(getCurrentTrackUrl());
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// The FILE extra is a track URL; positions for other tracks are ignored.
				if (isNowPlaying(fileName))
				{
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					// Storing the position as well lets the screen restore it after the service
					// stops or this screen reopens.
					if (audioCacheService != null)
						audioCacheService.setProgress(fileName, position);
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The episode screen does not show the now-playing text.
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track only when this playlist is the active one;
				// the same index is not reloaded.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive())
					loadTrack(newTrackIndex);
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the service is bound.
				if (audioService != null)
				{
					showStatus(CacheStatus.ERROR);
				}
			}
		} 
	}
	
	/**
	 * Handles cache service broadcasts; apart from LOADED, every action is filtered by its
	 * FROM_URI or FILE extra, which must equal the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// Only the two cache files this screen loads trigger a menu refresh.
				if (path != null && (path.equals("audio_cache.dat") || path.equals("Podcast12439_cache.dat")))
					updateDownloadMenu();
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					// Completion hides the progress bar and shows DOWNLOADED before the state is
					// stored.
					hideDownloadProgress();
					updateDownloadMenu();

					showStatus(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null)
					{
						// -1 stands for "no audio service on this track". In that case only the
						// status is stored and the saved position is left as it was.
						int seekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (seekPosition != -1)
							audioCacheService.updateProgress(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					// The deleted message stays for 4500 ms; then the status is rebuilt from the
					// service state, or from the cache status when the service is not playing or
					// paused, and the menu is refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable() { public void run()
						{
							if (audioService != null)
							{
								if (audioService.isPlaying())
									showStatus(CacheStatus.PLAYING);
								else if (audioService.isPaused())
									showStatus(CacheStatus.PAUSED);
								else if (audioCacheService != null)
									showStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
							}
							else
							{
								if (audioCacheService != null)
									showStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
							}
							updateDownloadMenu();
						}}, 4500);
					}
					Toast.makeText(Podcast12439_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					showStatus(CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheStatus.ERROR);
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (fileName != null && fileName.length() > 0
						&& fileName.equals(getCurrentTrackUrl()))
				{
					String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (statusName != null)
					{
						// STATUS must be the exact name of a CacheStatus constant; valueOf throws
						// on any other name.
						CacheStatus status = CacheStatus.valueOf(statusName);
						showStatus(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, each filtered by
	 * FROM_URI against the shown track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					long bytesDownloaded = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					
					// A known total gives "x of y" text and a progress bar; a missing or zero
					// total gives only the downloaded amount and leaves the bar alone.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both long byte counts are converted to the int units the ProgressBar
						// takes; the bar hides itself once position reaches total.
						int position = TimeFormatter.toProgressUnits(bytesDownloaded);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(position);
							downloadProgress.setVisibility(position < total
									? View.VISIBLE
									: View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					showStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentTrackUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheStatus.ERROR);
					// An error or cancel ends the download, so the progress bar is hidden in both
					// cases.
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		} 
	} 

	private final void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Only a positive saved position moves the bar; zero or none leaves it as is, so callers reset
	 * the bar first when they need 0:00.
	 */
	private final void restoreCachedProgress(String currentTrackUrl)
	{
		if (audioCacheService != null)
		{
			int position = audioCacheService.getProgress(currentTrackUrl);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Shows the episode at the given index. An index with no item returns without changing
	 * trackIndex or any view. Otherwise it fills the texts, the cache status, the seek bar range
	 * and saved position and the menus, then syncs with the service and logs an analytics event.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null)
			return;
	
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
	
		this.trackIndex = trackIndex;
		
		String trackTitle = item.title;
		String track_description = item.description;
		String dateText = "";
		String artistText = "";
		// A parsed date is shown as an abbreviated relative span with minute resolution measured
		// from now; a date string that does not parse is shown as it is, and a missing one hides
		// the date view.
		if (item.date != null && item.date.length() > 0)
		{
			Date dt = DateParser.parse(item.date);
			Date now = new Date();
			if (dt != null)
			{
				dateText = DateUtils.getRelativeTimeSpanString(
					dt.getTime(), 
					now.getTime(), 
					DateUtils.MINUTE_IN_MILLIS, 
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateText = item.date;
			}
		}
		
		TextView titleText = (TextView)this.findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(trackTitle);
		
		TextView trackTextView = (TextView)this.findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// The count is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y string.
			String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}
		
		TextView dateTextView = (TextView)this.findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}
		
		TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
		// A null description shows the no_description string; an empty one is shown as empty.
		if (descriptionText != null)
			descriptionText.setText(
					track_description == null
							? getString(R.string.no_description)
							: track_description);
		
		TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
		View artistLine = this.findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)this.findViewById(R.id.artist_text);		
		if (artistText != null && artistText.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null)
			{
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}
		
		updateCacheStatus(item.uri);
		// The download progress bar stays visible only while this item is DOWNLOADING.
		CacheStatus status = this.getCacheState(item.uri);
		if (status != CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		// Item duration is in seconds, while the seek bar works in milliseconds, like
		// getPosition and formatTime. For example, a 95 s episode gives a max of 95000.
		if (item.duration > 0)
		{
			String timeText = TimeFormatter.formatDuration(item.duration);
			setTotalTime(timeText);
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// The reset must come before the restore, since restoreCachedProgress leaves the bar
		// untouched when no positive position is saved.
		resetSeekBar();
		restoreCachedProgress(item.uri);
		
		this.updateGotoTrackItem();
		this.updateDownloadMenu();

		// Runs after the views are filled so they reflect the service's state for this track.
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		Analytics.trackEvent(
			"Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", 
			"Show Track", 
			trackTitle);
	} 

	private final SeekBar getSeekBar()
	{
		if (this.seekBar == null)
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		return this.seekBar;
	}

	private final void resetSeekBar()
	{
		if (this.seekBar == null)
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private void setCurrentTime(String text)
	{
		if (this.currentTimeText == null)
			this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeText != null)
			this.currentTimeText.setText(text);
	}

	private final void setTotalTime(String text)
	{
		if (this.totalTimeText == null)
			this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
		if (this.totalTimeText != null)
			this.totalTimeText.setText(text);
	}

	/**
	 * The goto item is shown when the service is bound, a track is shown, this playlist is the
	 * active one and its current index differs from the shown track. The menu is invalidated only
	 * when visibility actually changes.
	 */
	private final void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null
				&& this.trackIndex != -1
				&& this.isPlaylistActive()
				&& !this.isCurrentTrack();
			if (oldVisible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies the same state handling as the STATE_CHANGED receiver, but reads the state from the
	 * service directly, so a newly loaded track shows the right status without waiting for a
	 * broadcast. As in the receiver, Preparing sets no status.
	 */
	private final void syncPlaybackState()
	{
		if (audioService == null)
			return;
		if (!isCurrentTrackPlaying())
		{
			// The service is on another track; this one shows as not playing.
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		
		CacheStatus status = null;
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlinking();
			String trackUrl = getCurrentTrackUrl();
			status = resolveCacheState(trackUrl, CacheStatus.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlinking();
			status = CacheStatus.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlinking();
			String trackUrl = getCurrentTrackUrl();
			status = resolveCacheState(trackUrl, CacheStatus.STOPPED);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlinking();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote())
				{
					if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		if (status != null)
			showStatus(status);
	}
	
	/**
	 * Unlike getSeekBar, this always looks the seek bar up again. When the service is prepared and
	 * on this track, the range comes from the service's duration and the 1000 ms updater starts if
	 * it is playing; otherwise the bar shows the saved position from the cache, or 0.
	 */
	private final void updateSeekBar()
	{
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null || audioService == null)
			return;
		
		boolean isPlaylistAndTrackActive = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.currentTrackIndex == trackIndex;
		if (audioService.isPrepared() && isPlaylistAndTrackActive)
		{
			// Here the range is the service's duration, while loadTrack sets it from the item's
			// duration in seconds times 1000.
			this.seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0)
			{
				String timeText = TimeFormatter.formatTime(position);
				seekBar.setProgress(position);
				setCurrentTime(timeText);
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0
				? TimeFormatter.formatTime(duration)
				: "0:00");
			if (audioService.isPlaying()) {
				this.seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem cacheFile = null;
			if (playlist != null)
				cacheFile = playlist.getItem(trackIndex);
			else
				cacheFile = null;
			if (this.audioCacheService != null
					&& cacheFile != null)
			{
				int position = this.audioCacheService.getProgress(cacheFile.uri);
				if (position > 0)
				{
					seekBar.setProgress(position);
					String timeText = TimeFormatter.formatTime(position);
					setCurrentTime(timeText);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		// A user drag seeks the service only when it is on this track, but the time text and saved
		// position change either way; on an idle episode a drag thus sets where playback will
		// start, since getSeekPosition feeds SEEK_TO.
		this.seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));

							if (audioCacheService != null)
								audioCacheService.setProgress(getCurrentTrackUrl(), progress);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				}
		);

		// The pause button shows only when the service is playing this playlist's shown track.
		updatePlayPauseButtons(audioService.isPlaying() && isPlaylistAndTrackActive);
	}
	
	/**
	 * A cache status of NONE, or an unbound cache service, falls back to the default. For example,
	 * playing a downloaded file gives DOWNLOADED, while an uncached file with default PLAYING
	 * gives PLAYING.
	 */
	private CacheStatus resolveCacheState(String trackUrl, CacheStatus defaultState)
	{
		CacheStatus result = null;
		if (audioCacheService != null)
			result = audioCacheService.getStatus(trackUrl);
		else
			result = CacheStatus.NONE;
		if (result == CacheStatus.NONE)
			result = defaultState;
		return result;
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the controls area does the opposite
	 * of the current state: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
        if (this.playButton == null)
        	this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.pauseButton == null)
        	this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.controlsView == null)
        	this.controlsView = this.findViewById(R.id.buttons);
        
        if (controlsView != null)
        {
        	controlsView.setOnClickListener(isPlaying
        			? pauseClickListener
        					: playClickListener);
        }

        if (this.playButton != null)
        	this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (this.pauseButton != null)
        	this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Free text such as buffering or download progress; the next showStatus call overwrites it.
	 */
	private void setStatusMessage(String statusMessage)
	{
		if (this.statusText == null)
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		if (this.statusText != null)
		{
			this.statusText.setText(statusMessage);
		}
	}

	private void showStatus(CacheStatus state)
	{
		if (this.statusText == null)
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		if (this.statusText != null)
		{
			String status = "";
			// STOPPED and READY show an empty status line; every other state shows its own label.
			if (state != CacheStatus.STOPPED
					&& state != CacheStatus.READY)
			{
				status = state.getLabel(this);
			}
			this.statusText.setText(status);
		}
	}

	/**
	 * Compares only this playlist's current index with the shown track; it does not look at the
	 * service.
	 */
	private final boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == this.trackIndex;
	}
	
	/**
	 * True when the service is bound and holds this playlist, whichever track it is on.
	 */
	private final boolean isPlaylistActive()
	{
		return audioService != null 
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * True when the service holds this playlist and is on the shown track, whether it is playing,
	 * paused or stopped.
	 */
	private final boolean isCurrentTrackPlaying()
	{
		return audioService != null 
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) 
			&& audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Only a URL comparison; it does not look at the service state.
	 */
	private final boolean isNowPlaying(String filename)
	{
		return filename != null && filename.length() > 0
			&& filename.equals(getCurrentTrackUrl());
	}
	
	/**
	 * Counts only DOWNLOADING; updateDownloadMenu uses it for the cancel item, while
	 * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading, which also counts
	 * QUEUED.
	 */
	private final boolean isDownloading(String filename)
	{
		return audioCacheService != null && audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
	}

	private final boolean isQueuedOrDownloading(String filename)
	{
		return audioCacheService != null
			&& ((audioCacheService.getStatus(filename) == CacheStatus.QUEUED)
			|| (audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING));
	}
	
	/**
	 * False while the cache service is unbound; otherwise every status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download, so NONE, PAUSED, STREAMING, CANCELLED and ERROR
	 * all do.
	 */
	private final boolean canDownload(String filename)
	{
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(filename);
		
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}
	
	private CacheStatus getCacheState(String filename)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(filename);
		else
			return CacheStatus.NONE;
	}
	
	/**
	 * With no cache service the previous status text stays on screen.
	 */
	private void updateCacheStatus(String trackUrl)
	{
		if (audioCacheService != null)
			this.showStatus(audioCacheService.getStatus(trackUrl));
	}
	
	/**
	 * Hides all three download items when the cache service or playlist is missing. Otherwise
	 * download needs a remote, uncached item that canDownload allows; cancel needs a remote,
	 * uncached item that is DOWNLOADING; delete needs a remote item with a cached copy. The menu
	 * is invalidated once, and only if some visibility changed; onPrepareOptionsMenu then
	 * recomputes these items, adding the downloadEnabled gate and counting QUEUED for cancel.
	 */
	private void updateDownloadMenu()
	{
		boolean menuChanged = false;
		if (audioCacheService == null
				|| playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		else
		{
			String url = getCurrentTrackUrl();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemCanDownload = item != null 
				&& item.isRemote()
				&& !audioCacheService.isAvailable(url);
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = itemCanDownload && canDownload(url);
				if (oldVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = itemCanDownload && isDownloading(url);
				if (oldVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentTrackUrl());
				if (oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		}
		if (menuChanged)
			this.supportInvalidateOptionsMenu();
	} 

	@Override
	protected void setContentView() 
	{
		this.setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		// A playlist kept from an earlier start is reused; only a missing one is fetched from the
		// manager.
		if (playlist == null)
			playlist = Podcast12439_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			// A track already shown is loaded again so its views and status catch up with anything
			// that changed while the screen was stopped.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = this.getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);

		// audioBinding covers the gap between bindService and onServiceConnected. Without it,
		// onStart and startAudioIntent could each issue a bind before the first connection
		// arrives.
		if (!this.audioBound && !this.audioBinding)
		{
			this.audioBinding = true;
			
			// This bind uses the START action and calls no startService, so the service is only
			// created by the bind; PLAY intents from startAudioIntent start it.
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start and bind are done once per start cycle; cacheStarted keeps a second onStart from
		// doing them again before the connection arrives.
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			
			// Start and bind.
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			
			// BIND_IMPORTANT raises the cache service's priority to that of this foreground
			// client.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Reload the cache files.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12439_cache.dat");
		}
		
		// LocalBroadcastManager delivers only broadcasts sent inside this process; the filters
		// list every action the receivers handle.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		
		if (downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Does work only if the audio service is already connected; otherwise onServiceConnected
		// calls it when the connection arrives.
		updateSeekBar();
	}  

	@Override
	public void onStop() 
	{
		super.onStop();
		
    	// Asks for the cache to be saved before the reference is dropped below, so saved positions
    	// and statuses survive.
    	AudioCacheService.requestCacheSave(this, audioCacheService);

		// Unbinding does not stop a service that was also started with startService, so playback
		// and downloads can continue after this screen stops.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These cached views are cleared so the next start looks them up again.
		this.statusText = null;
		this.seekBar = null;
	} 

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	} 

	/**
	 * Share intents send plain text: the episode description line and its URI.
	 */
	private final static String PODCAST_URL_MIMETYPE = "text/plain";

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // The items are kept for updateDownloadMenu and updateGotoTrackItem, which change their
        // visibility outside menu preparation.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareItem != null)
	            {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    } 

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Example: the service holds this playlist with current index 4 while track 2 is shown, so
		// the goto item is visible; an index of -1 or the shown track hides it.
		if (gotoTrackItem != null)
		{
			if (playlist == null || audioService == null)
			{
				gotoTrackItem.setVisible(false);
			}
			else
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaying
						&& currentTrack != -1
						&& currentTrack != trackIndex);
			}
		}
		
		// Download entries need downloadEnabled, a bound cache service and a playlist; otherwise
		// all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String url = getCurrentTrackUrl();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemCanDownload = item != null 
				&& item.isRemote()
				&& !audioCacheService.isAvailable(url);
			if (downloadItem != null)
				downloadItem.setVisible(itemCanDownload
					&& canDownload(url));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(itemCanDownload
						&& isQueuedOrDownloading(url));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote()
					&& audioCacheService.isAvailable(getCurrentTrackUrl()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
			
		return super.onPrepareOptionsMenu(menu);
	} 

	/**
	 * Adds an item only if its id is not yet in the menu, so no id appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemText)
	{
		if (menu.findItem(menuItemId) == null)
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemText);
	}

	/**
	 * Ids 11 to 19 are plain numbers that onContextItemSelected matches. Entries are added only
	 * with a bound cache service and a playlist: a remote, uncached item gets download, cancel,
	 * stream, pause and stop options, any other item gets play, pause and stop, and both get
	 * rewind when the bar is past 0 and delete when a cached copy exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (this.audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemCanDownload = item != null && item.isRemote()
				&& !audioCacheService.isAvailable(getCurrentTrackUrl());
			if (itemCanDownload)
			{
				if (downloadEnabled && this.canDownload(getCurrentTrackUrl()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentTrackUrl()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = false;
				if (audioCacheService != null)
				{
					String trackUrl = getCurrentTrackUrl();
					CacheStatus status = audioCacheService.getStatus(trackUrl);
					canStream = status != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
				}
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (this.isCurrentTrackPlaying() 
					&& audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (this.isCurrentTrackPlaying() 
					&& (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service, isCurrentTrackPlaying is false, so the condition holds and play
				// is always added without calling into the service.
				if (audioService == null)
				{
					if (!this.isCurrentTrackPlaying() 
						|| !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!this.isCurrentTrackPlaying() 
						|| !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (this.isCurrentTrackPlaying() 
						&& audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (this.isCurrentTrackPlaying() 
						&& (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null
					&& seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isAvailable(getCurrentTrackUrl()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that break, which are play, download-and-play and stream, fall through to the "Play"
	 * analytics event below; the cases that return skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		int id = item.getItemId();
		switch (id)
		{
			case 15: // play
				playWithMode(playMode);
				break;
			case 11: // download and play
			{
				if (playlist == null)
					return true;
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem == null)
					return true;
				// A new code from RequestCodes.next is passed as the notification id for the play
				// intent that the finished download will use.
				int notificationId = RequestCodes.next();
				PendingIntent pendingIntent = Podcast12439.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, notificationId);
				if (this.audioCacheService != null)
				{
					this.audioCacheService.startDownload(getCurrentTrackUrl(), false, true, pendingIntent);
				}
				else
				{
					// With no bound cache service, the request goes as a DOWNLOAD intent that
					// carries the autoplay flag and the pending intent.
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentTrackUrl());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				break;
			}
			case 12: // download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentTrackUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentTrackUrl());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentTrackUrl());
				}
				return true;
			case 14: // stream
				playWithMode(PlayerType.STREAM);
				break;
			case 19: // delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentTrackUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentTrackUrl());
					startService(intent);
				}
				return true;
			case 16: // pause
				if (this.isCurrentTrackPlaying())
					pausePlayback();
				return true;
			case 17: // stop
				if (this.isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Seeks the service to 0 and clears the saved position of the playlist's current item;
			// the bar is reset only when the service is on the shown track.
			case 18: // rewind
				if (this.isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null)
							audioCacheService.setProgress(rewindItem.uri, 0);
					}
					if (this.getSeekBar() != null 
						&& this.isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent(
			"Podcast Episode", 
			"Play", 
			"Podcast12439");
		return true;
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
	        	startActivity(intent);
		        return true;
			// The same steps as the context-menu rewind.
			case R.id.rewind:
				if (this.isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null)
							audioCacheService.setProgress(rewindItem.uri, 0);
					}
					if (this.getSeekBar() != null 
						&& this.isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
	        	return true;
			// Like the context download entry, it falls back to a DOWNLOAD intent with AUTOPLAY
			// false when no cache service is bound.
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentTrackUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentTrackUrl());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
	        	return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentTrackUrl());
				}
	        	return true;
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentTrackUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentTrackUrl());
					startService(intent);
				}
	        	return true;
			case R.id.share:
			{
				// Without a playlist the shared text is the activity title; with one it is rebuilt
				// from the shown item.
				String title = this.getTitle().toString();
				String message = title;

				if (playlist != null)
				{
					String shareText = "";
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String trackText = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// Artist, album and a parsed date are added in brackets after the title,
						// joined by commas; for example, artist A and album B give "Title (A, B)"
						// followed by a space and the item URI.
						if (hasArtist || hasAlbum || hasDate)
						{
							StringBuilder text = new StringBuilder().append(trackText);
							text.append(" (");
							if (hasArtist)
							{
								text.append(artist);
								if (hasAlbum)
									text.append(", ").append(album);
								if (hasDate)
								{
									Date realDate = DateParser.parse(date);
									if (realDate != null)
									{
										text.append(", ").append(DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (hasAlbum)
							{
								text.append(album);
								if (hasDate)
								{
									Date realDate = DateParser.parse(date);
									if (realDate != null)
										text.append(", ").append(DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							else if (hasDate)
							{
								Date realDate = DateParser.parse(date);
								if (realDate != null)
									text.append(DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
							text.append(")");
							trackText = text.toString();
						}
						shareText = trackText + " " + currentItem.uri;
					}
					message = shareText;
				}
				
				// The text goes out in the listening_to string through a standard ACTION_SEND
				// chooser.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(PODCAST_URL_MIMETYPE);
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				
				startActivity(shareIntent);
				
	        	return true;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Jumps to the playlist's current track; -1 means none and gives a toast.
					int newTrackIndex = playlist.getCurrentIndex();
					if (newTrackIndex != -1)
						loadTrack(newTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        	return true;
			}
			case R.id.stop:
			{
	        	// STOP is sent only when the service holds this playlist, so another playlist's
	        	// playback is left alone.
	        	if (this.isPlaylistActive())
	        	{
	                intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                startService(intent);
	        	}
	        	
	        	return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when the running activity is reused. The new intent replaces the old one so later
	 * getIntent calls see it, the manager's current playlist is adopted if it has one, and a
	 * TRACK_INDEX other than -1 is loaded.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			this.setIntent(intent);
			Playlist pl = Podcast12439_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
				playlist = pl;
			int listIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (listIndex != -1)
				loadTrack(listIndex);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same layout as onCreate.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) 
	{ 
	    super.onSaveInstanceState(outState); 

	    // onCreate reads this back under the "Track" key; -1 is stored when no episode is shown,
	    // and onCreate then falls back to the intent's TRACK_INDEX.
	    outState.putInt("Track", trackIndex);
	}
}
