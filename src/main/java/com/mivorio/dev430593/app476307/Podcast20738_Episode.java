/*
 * Shows one podcast episode from the current playlist, with play and pause buttons, a seek bar, a
 * status line and download, cancel and delete actions. In onStart it binds AudioService for
 * playback and AudioCacheService for downloads and saved positions, and it registers three local
 * broadcast receivers that redraw the screen as those services report changes; onStop unbinds both
 * and unregisters the receivers. The fields playlist and trackIndex pick the shown track, and
 * getCurrentFile turns them into the uri used to match every broadcast. Both service fields stay
 * null until their connection callbacks run and after onStop, so every use first checks them.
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
 * The hooks overridden at the top feed analytics names, toolbar and detail-screen behaviour, the
 * content layout and the parent lookup to MivorioActivity.
 */
public class Podcast20738_Episode extends MivorioActivity
{
	/**
	 * Shared by all instances and never set in this class, so it keeps its default. It gates the
	 * download, cancel and delete options items and the download context entries; while false,
	 * onPrepareOptionsMenu hides those options items.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Holds positions in the units of audioService.getPosition and the cache's stored progress.
	 * showTrack sets its max to the item duration times 1000, so a duration of 1800 gives 1800000.
	 * onStop clears it, and getSeekBar or updateSeekBar looks it up again.
	 */
	private SeekBar		seekBar = null;
	/**
	 * Found lazily by the status setters and cleared in onStop, so the next status update looks it
	 * up again.
	 */
	private TextView	statusTextView = null;
	/**
	 * Set only by onToolbarSwatchReady when a real color arrives. It becomes the background of the
	 * music controls and the episode header.
	 */
	private int			toolbarColor;
	/**
	 * A value of -1 means not yet resolved. onCreate looks it up once, and showTrack uses it to
	 * name the podcast in analytics events.
	 */
	int			analyticsId = -1;

	// Reference to our receiver instance
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Null whenever the receiver is not registered. onStart registers it only while it is null and
	 * onStop unregisters it and nulls it, so it is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Taken from Podcast20738_PlaylistManager. The audio connection can swap it for the service's
	 * own instance when both describe the same list, so that the current index and state are
	 * shared.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item, or -1 before any track is shown. It can differ from
	 * playlist.getCurrentIndex(), which follows the playing item. onSaveInstanceState stores it
	 * under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * All four menu items stay null until onCreateOptionsMenu runs, so every method that touches
	 * them checks for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	private TextView timeTotalView;
	private TextView timeCurrentView;

	/**
	 * Flipped by the blinker runnable on every tick. It decides whether the current time is shown
	 * or hidden next.
	 */
	private boolean blinkOn;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Clicking the whole button area does what the visible button does. updatePlayPauseButtons
	 * swaps its listener between play and pause.
	 */
	private View buttonsView;

	/**
	 * Set when the cache service is started and bound, so that a second onStart before the
	 * connection arrives does not start and bind again. onStop clears it.
	 */
	private boolean cacheStartRequested;

	/**
	 * Refreshed from PodcastPreferences on every onStart. playTrack uses it to decide whether an
	 * uncached remote item is streamed or downloaded first.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	//
	// Service intent handling
	//
	private boolean audioServiceStarting;
	/**
	 * Together with audioServiceStarting, this stops onStart from binding again while a bind is
	 * pending or already made. Both flags are cleared in onStop.
	 */
	private boolean audioServiceBound;
	private AudioService audioService;

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * One checker is shared by all instances of this screen.
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();

	/**
	 * Runs the delayed status reset after a download is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the control icons and text. applyThemeColor replaces it with the theme's or the
	 * swatch's color.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast20738_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The "material" key goes to the shared checker, which decides whether the parent screen
		// can be reached.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the control strip, wires the buttons and context menus, and shows a restored track
	 * when the playlist is already known. In most starts the playlist is still null here, and
	 * onStart shows the track instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20738_activity_title);

		// Replaces the stub with the episode_controls layout. Passing NO_ID as the inflated id
		// keeps whatever id the inflated layout declares, and the strip is hidden if inflation
		// yields nothing.
		ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.episode_controls);
			audioControls.setInflatedId(View.NO_ID);
			View audioControlsView = audioControls.inflate();
			if (audioControlsView == null) {
				audioControls.setVisibility(View.GONE);
			}
		}

		//
		// Set up button click listeners
		//

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Registering the views for a context menu makes a long press build the menu in
		// onCreateContextMenu.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		//
		// Look up the analytics id of this podcast
		//
		if (analyticsId == -1) {
			// Resolves the analytics index only once, because a value other than -1 skips the
			// lookup.
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20738");
		}

		//
		// Check for a saved instance state
		//
		if (savedInstanceState != null) {
			// A restored index is shown only if the playlist is already set. Otherwise the index
			// is kept in the field and onStart shows it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null  &&  trackIndex == -1) {
			Intent newIntent = getIntent();
			if (newIntent != null)
			{
				int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20738_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 asks applyThemeColor to read the text color from the toolbar theme, because
		// no swatch has arrived yet.
		applyThemeColor(-1);
	}

	/**
	 * A toolbarColor of -1 means no swatch color, so the backgrounds are left as they are. The
	 * text color is still applied, and a -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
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
		applyThemeColor(toolbarTextColor);
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Asks the cache for the file's status and uses defaultValue when the cache is not bound or
	 * answers NONE. For example, in the Playing state a DOWNLOADED file shows DOWNLOADED, while an
	 * unknown file shows PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultValue) {
		CacheStatus cacheStatus;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(uri);
		} else {
			cacheStatus = CacheStatus.NONE;
		}
		if (cacheStatus == CacheStatus.NONE) {
			cacheStatus = defaultValue;
		}
		return cacheStatus;
	}

	/**
	 * Links this screen to the playback service. On connect it reconciles the screen's playlist
	 * with the service's playlist; on disconnect it drops the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder shBinder = (ServiceBinder)binder;
			// If the binder yields no service, the method returns early and audioServiceBound
			// stays false.
			audioService = (AudioService)shBinder.serviceReference.get();

			if (audioService == null)
				return;

			audioServiceBound = true;

			// Updates the seek bar first, so that position and duration match the service before
			// the playlist is compared.
			updateSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's playlist and is
				// marked with player type 2, the value this screen also sends in every play
				// intent.
				if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// When both objects describe the same list, the screen adopts the service's
					// instance, so that its current index and state follow playback.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					// Otherwise, don't play this list as we're already playing another one
					else if (
							servicePlaylist.state != PlaybackState.Preparing &&
							servicePlaylist.state != PlaybackState.Playing &&
							servicePlaylist.state != PlaybackState.Paused) {
						// A different list replaces the service's list only when that list is
						// neither preparing, playing nor paused, so running playback is not cut
						// off.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// The blink stops only when the shown track is the playlist's current track,
					// the service is paused, and the service's item matches that track.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null  &&  audioItem.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
			}
			else {
				// Past here means that the current playlist is null
				Playlist servicePlaylist = audioService.getPlaylist();
				// This screen has no playlist of its own yet. It adopts the service's list only if
				// the service is on player type 2 and the list names this activity, either by the
				// exact class name or by a contained fragment, and it then shows the playing
				// index.
				if (servicePlaylist != null  &&  servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String thisClass = Podcast20738_Episode.this.getClass().getName();
						if (thisClass.equals(servicePlaylist.activityClassName)  ||  thisClass.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							// Render the screen for the first time
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing both the flag and the reference makes later null checks skip all service
			// calls.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Links this screen to the cache service. On connect it selects the cache files and restores
	 * the status and saved position of the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder shBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)shBinder.serviceReference.get();

			// The flag is set before the null check, so even an empty binder counts as bound, and
			// onStop still unbinds it.
			audioCacheBound = true;

			if (audioCacheService == null) {
				return;
			}

			// Selects the shared cache file and preloads this podcast's own file. onStart repeats
			// these two calls when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20738_cache.dat");

			//
			// Restore the position of the shown track unless it is the one being played
			//
			if (playlist != null) {
				// The saved position is restored only when the service is not on this exact track;
				// a playing track already gets live positions through POSITION_CHANGED.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					updateStatusFor(audioItem.uri);
					boolean playingThisTrack = audioService != null  &&
							playlist.isSamePlaylist(audioService.getPlaylist())  &&
							audioService.currentTrackIndex == trackIndex;
					if (!playingThisTrack) {
						restoreProgress(audioItem.uri);
					}
				}
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Turns playback broadcasts into screen updates: state changes, position ticks, track changes
	 * and errors. NOW_PLAYING_TEXT_CHANGED is accepted but has no effect here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				// When the player type extra is missing it defaults to 0, and such a broadcast
				// falls through to the reset branch.
				int audioPlayerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// Check to see if this is a state change we care about
				if (audioPlayerType == 2  &&
						playlist != null  &&
						currentAudioItem != null  &&
						playlist.getCurrentIndex() == trackIndex  &&
						currentAudioItem.isSameAs(playlist.getCurrentItem())) {

					// valueOf needs the exact name of a PlaybackState constant; a null state extra
					// raises NullPointerException and an unknown name raises
					// IllegalArgumentException.
					PlaybackState playbackState = PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					// It stays null for Preparing, so the buffering message set below is not
					// overwritten.
					CacheStatus cacheStatus = null;
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						String currentFile = getCurrentFile();
						cacheStatus = resolveCacheStatus(currentFile, CacheStatus.PLAYING);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlink();
						cacheStatus = CacheStatus.PAUSED;
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						String currentFile = getCurrentFile();
						cacheStatus = resolveCacheStatus(currentFile, CacheStatus.STOPPED);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null  &&  audioItem.isRemote()) {
								// Buffering is shown only for a remote item with no cached copy,
								// because a cached file starts from local storage.
								if (audioCacheService == null  ||  ! audioCacheService.isAvailable(audioItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					if (cacheStatus != null) {
						setStatusText(cacheStatus);
					}

					if (playbackState == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// The broadcast concerns another track, so this track shows as stopped at its
					// saved position: the seek bar is zeroed, the stored progress is reapplied,
					// the play button is shown and the time blinks.
					resetSeekBar();
					restoreProgress(getCurrentFile());
					updatePlayPauseButtons(false);
					startBlink();

				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Ticks for other files are ignored. For the shown file the bar and time move, and
				// the position is written to the cache, so reopening the track resumes there.
				if (isCurrentFile(filePath)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filePath, seekPosition);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored on this screen
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field. The screen follows to the new index only when it
				// differs from the shown one and the service holds this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast20738_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Turns cache broadcasts into menu, status and progress updates. Each branch except LOADED
	 * acts only when the uri in the broadcast equals the shown track's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null) {
					// Loading either the shared cache file or this podcast's own file can change
					// which download items apply, so both refresh the menu.
					if (filename.equals("audio_cache.dat")) {
						updateMenuItems();
					} else if (filename.equals("Podcast20738_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				// Requiring a non-empty uri keeps the empty string from getCurrentFile, returned
				// when no track is shown, from counting as a match.
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)  ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);

					// Store the last known position together with the downloaded status
					if (audioCacheService != null  &&  playlist != null) {
						// The download's status is stored together with the last known position. A
						// value of -1 means no audio service is on this track, and then only the
						// status is written.
						int progressValue;
						// With the service on this track the live position is stored with
						// DOWNLOADED; at, for example, 42000 updateProgress stores 42000.
						// Otherwise -1 is used and only the status is written.
						if (isPlayingThisTrack()) {
							progressValue = audioService.getPosition();
						} else {
							progressValue = -1;
						}
						if (progressValue != -1) {
							audioCacheService.updateProgress(fromPath, progressValue, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromPath, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (filePath != null  &&  filePath.length() > 0  &&  filePath.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms before the normal status returns.
					if (handler != null) {
						// Delay for 4.5 seconds
						handler.postDelayed(new Runnable() {
							// Picks the status by priority: PLAYING if the service plays, PAUSED
							// if it is paused, otherwise whatever the cache reports for the file.
							// It then refreshes the menu, because the delete item should now be
							// gone.
							public void run() {
								// Reset back to the current playback status
								if (audioService != null){
									if (audioService.isPlaying()){
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast20738_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (message != null  &&  message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant for
						// valueOf to succeed.
						CacheStatus newStatus = CacheStatus.valueOf(statusString);
						setStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows file downloads for the shown track. It shows the byte progress and the progress bar,
	 * and clears them on cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					// With a known total the message reads "x of y" and the bar is scaled through
					// toProgressUnits. With a total of 0 only the received bytes are shown and the
					// bar is left as it is.
					if (max > 0) {
						String message = TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);

						int newProgress = TimeFormatter.toProgressUnits(progress);
						int newMax = TimeFormatter.toProgressUnits(max);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(newMax);
							downloadProgress.setProgress(newProgress);
							int visibility;
							// For example, progress units of 50 out of 100 show the bar; once
							// progress reaches the max the bar is hidden.
							if (newProgress < newMax) {
								visibility = View.VISIBLE;
							} else {
								visibility = View.GONE;
							}
							downloadProgress.setVisibility(visibility);
						}

					} else {
						String message = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromPath != null  &&  fromPath.length() > 0  &&  fromPath.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (message != null  &&  message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Runs in this order: pick the playlist and show the track, read the play mode, bind the
	 * playback service, start and bind the cache service, register the receivers, then sync the
	 * seek bar. The order matters because the connection callbacks rely on playlist and trackIndex
	 * being set.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// A playlist kept from an earlier start is reused; only a null field is refilled from the
		// manager.
		if (playlist == null)
			playlist = Podcast20738_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent newIntent = getIntent();
				if (newIntent != null) {
					int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playerType = com.mivorio.dev430593.app476307.PodcastPreferences.getPlayMode(this);

		//
		// Bind service
		//
		if (! audioServiceBound  &&  ! audioServiceStarting)
		{
			audioServiceStarting = true;

			Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while the screen holds the binding.
		if (! audioCacheBound  &&  ! cacheStartRequested)
		{
			cacheStartRequested = true;

			Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(audioIntent);
			bindService(audioIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound  &&  audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20738_cache.dat");
		}

		// All three receivers use LocalBroadcastManager, so they get only broadcasts sent inside
		// this app process.
		if (audioServiceReceiver == null)
		{
			// Create our Intent filter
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

		if (fileDownloaderReceiver == null)
		{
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

		if (audioCacheReceiver == null)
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

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Syncs the seek bar right away, in case the service is still bound from an earlier start;
		// otherwise the connection callback does it.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache save is requested before unbinding, because the service reference is nulled
		// below.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		if (audioServiceBound)
		{
			unbindService(audioConnection);

			audioServiceBound = false;
			audioServiceStarting = false;
			audioService = null;
		}

		if (audioCacheBound)
		{
			unbindService(cacheConnection);

			audioCacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The cached views are dropped, so the next start looks them up again; a progressUpdater
		// tick that arrives after this finds seekBar null and stops.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads this value back under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Keeps references to the items that are later shown or hidden. The share item is pinned to
	 * the toolbar when sharing is on and removed when it is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * "Go to current" shows when the service holds this playlist and its current index is valid
	 * and differs from the shown track. The download items need downloads enabled, a bound cache,
	 * and a remote track with no cached copy.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			boolean shouldShow;
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				shouldShow = isCurrentPlaylist && currentTrackIndex != -1 &&
								currentTrackIndex != trackIndex;
			} else {
				shouldShow = false;
			}
			gotoCurrentItem.setVisible(shouldShow);
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote()
					&& !audioCacheService.isAvailable(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null) {
				// Here cancel is shown for a QUEUED or DOWNLOADING file, while updateMenuItems
				// checks only DOWNLOADING.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Jumps to the playlist's current index, which follows playback and can differ from
			// the shown track.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						showTrack(currentIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
			{
				// Rewind needs the service to hold this playlist. It zeroes the stored progress of
				// the playlist's current item, and the bar only when the service is on the shown
				// track.
				boolean playingThisTrack = isPlaylistActive();
				if (playingThisTrack)
				{
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				return true;
			// STOP is sent only when the service holds this playlist, so playback of another list
			// is left alone.
			case R.id.stop:
			{
				boolean playingThisTrack = isPlaylistActive();
				if (playingThisTrack)
				{
					Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(actionIntent);
				}
			}
			return true;
			// Builds text such as "Intro (Host, Season 1, <date>) <uri>". The parts are joined by
			// commas inside parentheses. A date that fails to parse is dropped, so a track with
			// only such a date gives "Intro () <uri>".
			case R.id.share: {
				String shareText = "";
				String shareSubject = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							shareText += " (";
							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) {
									shareText += ", " + album;
								}
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										shareText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasAlbum) {
								shareText += album;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										shareText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									shareText += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText += " ";
						shareText += audioItem.uri;
					}
					// With a playlist but no item at trackIndex the subject becomes the empty
					// string; without a playlist the activity title is kept.
					shareSubject = shareText;
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
				startActivity(sendIntent);
			}
			return true;
			// When the cache is bound the download starts directly; otherwise a DOWNLOAD intent
			// starts the service with autoplay off.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(actionIntent);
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
					Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(actionIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Plays the shown track along one of three paths. Local and asset items play at once. Remote
	 * items play from the cache when a copy exists, and otherwise they are streamed or downloaded
	 * depending on the playerType argument, which the context menu can force to STREAM. Live
	 * stream items start nothing here.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null  &&  playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist and is activated before the PLAY intent, so that the
			// TRACK_INDEX extra points into this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Local and asset items need no cache lookup. They are sent straight to the player
				// at the seek bar position.
				boolean isStreamable = audioItem.isLocal() || audioItem.isAsset();
				if (isStreamable) {
					Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

					// Make sure that all playback gets saved in the cache file
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					}

					setStatusText(CacheStatus.PLAYING);
					startAndBind(actionIntent);
				} else if (! audioItem.type.isLiveStream()) {
					boolean isAudioItemCached = false;
					if (audioItem.isRemote()) {

						if (audioCacheService != null) {
							if (audioCacheService.isAvailable(audioItem.uri)) {
								isAudioItemCached = true;
							} else {
								// With STREAM mode and no cached copy the item plays from the
								// network, starting at the seek bar position.
								if (playerType == PlayerType.STREAM) {
									// Play via stream
									Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
									actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

									// Make sure that all playback gets saved in the cache file
									audioCacheService.setProgress(audioItem.uri, seekPosition);

									CacheStatus cacheStatus;
									// PLAYING is shown when the service is already on this file
									// and playing from the cache; any other case is shown as
									// STREAMING.
									if (audioService != null
											&& isCurrentFile(audioService.getCurrentItem().uri)
											&& audioService.isPlayingFromCache()) {
										cacheStatus = CacheStatus.PLAYING;
									} else {
										cacheStatus = CacheStatus.STREAMING;
									}
									setStatusText(cacheStatus);
									startAndBind(actionIntent);
								} else {
									if (isDownloadable(audioItem.uri)) {
										String currentFile = audioItem.uri;
										if (currentFile != null && currentFile.length() > 0) {
											if (StorageUtils.isExternalStorageAvailable()) {
												// Make sure that all playback gets saved in the cache file
												audioCacheService.setProgress(audioItem.uri, getSeekPosition());
												boolean started = audioCacheService.download(currentFile, true);
												if (!started) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
													return;
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Without the cache service a remote item can be neither looked up nor
							// downloaded, so play stops with a toast.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// A cached copy plays at the seek bar position; the status says STREAMING only
					// if the service is currently streaming this same file.
					if (isAudioItemCached) {
						Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
						actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
						actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

						// Make sure that all playback gets saved in the cache file
						audioCacheService.setProgress(audioItem.uri, seekPosition);

						CacheStatus cacheStatus;
						if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							cacheStatus = CacheStatus.STREAMING;
						} else {
							cacheStatus = CacheStatus.PLAYING;
						}
						setStatusText(cacheStatus);
						startAndBind(actionIntent);
					}
				}
			}
		}
	}

	/**
	 * Stores PAUSED for the file before sending PAUSE, so the cache holds the status even before
	 * the state broadcast arrives. It does nothing unless the service is on this exact track.
	 */
	private void pausePlayback()
	{
		boolean playingThisTrack = isPlayingThisTrack();
		if (audioService != null  &&  playingThisTrack) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(actionIntent);
		}
	}

	/**
	 * Returns 0 when the seek bar is missing, so play starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setCurrentTime(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its label.
	 */
	private void setStatusText(CacheStatus cacheStatus) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (cacheStatus == CacheStatus.STOPPED  ||  cacheStatus == CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Returns the empty string when no playlist is set or the index has no item, so callers
	 * compare against "" and never against null.
	 */
	private String getCurrentFile() {
		String filePath = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				filePath = audioItem.uri;
			}
		}
		return filePath;
	}

	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}

	/**
	 * Null and empty paths never match, even when getCurrentFile also returns the empty string.
	 */
	private boolean isCurrentFile(String filePath) {
		boolean isCurrentFile = false;
		if (filePath != null  &&  filePath.length() > 0) {
			String currentFile = getCurrentFile();
			if (filePath.equals(currentFile)) {
				isCurrentFile = true;
			}
		}
		return isCurrentFile;
	}

	private boolean isQueuedOrDownloading(String filePath)
	{
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(filePath);
		boolean isDownloading = cacheStatus == CacheStatus.QUEUED ||
				cacheStatus == CacheStatus.DOWNLOADING;
		return isDownloading;
	}

	/**
	 * Anything other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING can be downloaded; for
	 * example a CANCELLED or ERROR file is offered again. Returns false while the cache is
	 * unbound.
	 */
	private boolean isDownloadable(String filePath)
	{
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(filePath);
		boolean isDownloading = cacheStatus == CacheStatus.QUEUED ||
										cacheStatus == CacheStatus.DOWNLOADING ||
										cacheStatus == CacheStatus.DOWNLOADED ||
										cacheStatus == CacheStatus.PLAYING;
		return ! isDownloading;
	}

	private boolean isDownloading(String filePath)
	{
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(filePath);
		return cacheStatus == CacheStatus.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null  &&
				playlist != null  &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares only with the playlist's own current index, so the service is not needed.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null  &&
				playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlaylistActive: the service's own track index must also equal the shown
	 * track.
	 */
	private boolean isPlayingThisTrack()
	{
		return audioService != null  &&
				playlist != null  &&
				playlist.isSamePlaylist(audioService.getPlaylist())  &&
				audioService.currentTrackIndex == trackIndex;
	}

	private CacheStatus getCacheStatus(String filePath)
	{
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(filePath);
		}
		return cacheStatus;
	}

	/**
	 * Renders the item at the given index. An index with no item changes nothing, trackIndex
	 * included. It then restores the status, duration, position, menus and play state, and logs a
	 * view event.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;

				String title = audioItem.title;
				String desc = audioItem.description;

				String dateString = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					if (date != null) {
						Date today = new Date();
						// Shows dates relative to now with one-minute resolution (1000*60 ms),
						// using abbreviated units and month. A date that does not parse is shown
						// as the raw string.
						CharSequence displayDateTime = DateUtils.getRelativeTimeSpanString(
								date.getTime(), today.getTime(), 1000*60,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateString = displayDateTime.toString();
					} else {
						dateString = audioItem.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The label is one-based: index 0 in a list of 12 gives the values 1 and 12.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateString);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView textDesc = (TextView) findViewById(R.id.description_text);
				if (textDesc != null)
				{
					textDesc.setText(desc == null ? getString(R.string.no_description) : desc);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String subtitleText = "";
				if (subtitleText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(subtitleText);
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

				String currentFile = audioItem.uri;
				updateStatusFor(currentFile);

				CacheStatus cacheStatus = getCacheStatus(currentFile);
				// The download bar stays only while a download of this file is running.
				if (cacheStatus != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Only positive durations update the total and the max; for example a duration of
				// 1800 sets a max of 1800000. An item with duration 0 keeps the previous max.
				if (audioItem.duration > 0) {
					String timeString = TimeFormatter.formatDuration(audioItem.duration);
					setTotalTime(timeString);
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Restore the time position
				resetSeekBar();
				restoreProgress(currentFile);

				updateGotoMenuItem();
				updateMenuItems();
				syncPlaybackState();

				// Log analytics
				getActivityTitleForAnalytics();
				String podcastDescription = AppUtils.getActivityName(this, analyticsId);
				Analytics.trackEvent("Podcast (" + podcastDescription + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Changes an item's visibility and calls supportInvalidateOptionsMenu only when the visibility
	 * really differs, so frequent progress broadcasts do not rebuild the menu each time.
	 */
	private void updateMenuItems()
	{
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote()
					&& ! audioCacheService.isAvailable(currentFile);

			boolean changed = false;
			if (downloadItem != null) {
				boolean shouldShowDownload = isDownloadable && isDownloadable(currentFile);
				boolean isShowingDownload = downloadItem.isVisible();
				if (isShowingDownload != shouldShowDownload) {
					downloadItem.setVisible(shouldShowDownload);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Cancel is shown only for DOWNLOADING here, while onPrepareOptionsMenu also
				// counts QUEUED.
				boolean shouldShowCancel = isDownloadable && isDownloading(currentFile);
				boolean isShowingDownload = cancelDownloadItem.isVisible();
				if (isShowingDownload != shouldShowCancel) {
					cancelDownloadItem.setVisible(shouldShowCancel);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean shouldShowDelete = audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFile());
				boolean isShowingDelete = deleteItem.isVisible();
				if (isShowingDelete != shouldShowDelete) {
					deleteItem.setVisible(shouldShowDelete);
					changed = true;
				}
			}

			if (changed) {
				supportInvalidateOptionsMenu();
			}

		} else {
			// Without a bound cache or a playlist none of the download items apply, so any that
			// are visible are hidden.
			boolean menuChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateStatusFor(String currentFile) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(currentFile));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a saved position above 0 is applied; with 0 or no cache the bar keeps its current
	 * value.
	 */
	private void restoreProgress(String currentFile) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(currentFile);
			if (progress > 0  &&  getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Shows "go to current" only when the service holds this playlist and its current track is not
	 * the shown one. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean currentState = gotoCurrentItem.isVisible();
			boolean shouldShow = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					! isCurrentTrack();

			if (currentState != shouldShow)
			{
				gotoCurrentItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();

			}
		}
	}

	/**
	 * Always looks the seek bar up again. When the service is prepared on this track it uses live
	 * duration and position and schedules progressUpdater; otherwise it shows the cached position.
	 * It then installs the drag listener and sets the buttons. Nothing happens while the service
	 * is unbound.
	 */
	private void updateSeekBar()
	{
		// Get reference to our view objects
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null  &&  audioService != null)
		{
			boolean isSamePlaylist = playlist != null  &&
					playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isPlaylistAndTrackActive = isSamePlaylist  &&
					audioService.currentTrackIndex == trackIndex;

			boolean isPrepared = audioService.isPrepared();
			if (isPrepared  &&  isPlaylistAndTrackActive)
			{
				// Update seekBar duration
				seekBar.setMax(audioService.getDuration());

				// Update seekBar current time
				int seekPosition = audioService.getPosition();
				String timeString;
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					timeString = TimeFormatter.formatTime(seekPosition);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTime(timeString);

				// Update the total time
				if (isPrepared) {
					int duration = audioService.getDuration();
					timeString = "0:00";
					if (duration > 0) {
						timeString = TimeFormatter.formatTime(duration);
					}
					setTotalTime(timeString);
				}

				if (audioService.isPlaying()) {
					// The first tick runs after 1000 ms, and progressUpdater keeps rescheduling
					// itself while playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				String timeString;
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null  &&  audioItem != null) {
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						timeString = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(0);
				}
			}

			// Listen to SeekBar changes
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}

				// Reacts only to drags by the user. The service seeks only when it is on this
				// track, but the time label and the stored progress always follow, so a drag on a
				// track that is not playing sets where it will start.
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// If the user initiated the progress change …
					if (fromUser && audioService != null) {
						// Check that we're not setting the time for a different track
						boolean playingThisTrack = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (playingThisTrack) {
							// Move our audio to the new time
							audioService.seekTo(progress);
						}

						// In any case update our current time
						String timeString = TimeFormatter.formatTime(progress);
						setCurrentTime(timeString);

						// Update the position in the cache file
						if (audioCacheService != null) {
							String currentFile = getCurrentFile();
							audioCacheService.setProgress(currentFile, progress);
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying()  &&  isPlaylistAndTrackActive);
		}
	}

	/**
	 * A true value shows pause and hides play, and points the button area at the pause listener.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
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
	 * Applies the service's current state to the shown track the same way the STATE_CHANGED
	 * broadcast does, so a newly shown track matches playback without waiting for a broadcast.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			if (!isPlayingThisTrack()) {
				// The service is on another track; this one shows as not playing.
				updatePlayPauseButtons(false);
				startBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getState();
			CacheStatus cacheStatus = null;
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				String currentFile = getCurrentFile();
				cacheStatus = resolveCacheStatus(currentFile, CacheStatus.PLAYING);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlink();
				cacheStatus = CacheStatus.PAUSED;
			} else if (playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				String currentFile = getCurrentFile();
				cacheStatus = resolveCacheStatus(currentFile, CacheStatus.STOPPED);
			} else if (playbackState == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null  &&  audioItem.isRemote()) {
						if (audioCacheService == null  ||  ! audioCacheService.isAvailable(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}

			if (cacheStatus != null) {
				setStatusText(cacheStatus);
			}
		}
	}

	/**
	 * Starts the service with the action intent so that it outlives this screen, then binds only
	 * if not yet bound; when already bound, only the seek bar is refreshed.
	 */
	private void startAndBind(Intent actionIntent)
	{
		startService(actionIntent);

		if (! audioServiceBound)
		{
			audioServiceStarting = true;
			bindService(actionIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();
	/**
	 * On each run the given runnable flips the current time between visible and invisible; it does
	 * nothing until timeCurrentView has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {

		// Updates position and time only when the service is on this track. It reschedules itself
		// every 1000 ms while playing, so a pause ends the loop after one last update.
		public void run() {
			// We check seekBar here because it may have gone away between callbacks
			if (seekBar != null && audioService != null)
			{
				boolean playing = audioService.isPlaying() || audioService.isPaused();
				if (playing) {
					boolean playingThisTrack = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
					if (playingThisTrack)
					{
						int seekPosition = audioService.getPosition();
						String timeString;
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							timeString = TimeFormatter.formatTime(seekPosition);
						} else {
							seekBar.setProgress(0);
							timeString = "0:00";
						}
						setCurrentTime(timeString);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Zeroes the bar and the time label together, so that they never disagree.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Needs timeCurrentView to have been looked up already, and forces it visible so that the
	 * blink starts from a shown state.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * A value of -1 reads the text color from the toolbar theme attribute; if that attribute is
	 * missing, the previous color is kept. The color tints the play and pause icons and the time,
	 * status, track and date text.
	 */
	private void applyThemeColor(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbarThemeName = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeName != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeName);
				toolbarTextColor = ThemeUtils.getTextColor(toolbarContext);
				this.toolbarTextColor = toolbarTextColor;
			}
		} else {
			this.toolbarTextColor = toolbarTextColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.toolbarTextColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.toolbarTextColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.toolbarTextColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.toolbarTextColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.toolbarTextColor);
		}
	}

	/**
	 * Replaces the stored intent so that later getIntent calls see this one. It adopts the
	 * manager's current playlist when there is one and shows the given index; a missing
	 * TRACK_INDEX keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast20738_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Plays in the play mode read from preferences, then logs the play event.
			playTrack(playerType);

			// Log analytics
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20738");
		}
	}

	/**
	 * Handles the long-press menu built in onCreateContextMenu. The ids are the constants declared
	 * below, and any unmatched id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case AUDIO_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(actionIntent);
				}
				return true;
			}
			case AUDIO_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case AUDIO_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());
				} else {
					Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(actionIntent);
				}
				return true;
			}
			case AUDIO_REWIND: {
				boolean playingThisTrack = isPlaylistActive();
				if (playingThisTrack) {
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case AUDIO_PLAY: {
				playTrack(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast20738");
				return true;
			}
			case AUDIO_PLAY_STREAM: {
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast20738");
				return true;
			}
			// Builds an autoplay PendingIntent with a fresh request code, so that each download
			// keeps its own intent rather than reusing an earlier one. It hands this to the cache
			// service, or to a DOWNLOAD intent when the cache is unbound.
			case AUDIO_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast20738.pendingPlayIntent(this,
								playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						} else {
							Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
							actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							actionIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(actionIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast20738");
					}
				}
				return true;
			}
			case AUDIO_PLAY_STOP: {
				boolean playingThisTrack = isPlaylistActive();
				if (playingThisTrack) {
					Intent actionIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(actionIntent);
				}
				return true;
			}
			// Pause applies only when the service is on this exact track.
			case AUDIO_PLAY_PAUSE: {
				boolean playingThisTrack = isPlayingThisTrack();
				if (playingThisTrack) {
					pausePlayback();
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Item ids for the long-press menu, shared by onCreateContextMenu and onContextItemSelected;
	 * they must stay distinct.
	 */
	static final private int AUDIO_DOWNLOAD_AND_PLAY = 11;
	static final private int AUDIO_DOWNLOAD = 12;
	static final private int AUDIO_CANCEL_DOWNLOAD = 13;
	static final private int AUDIO_PLAY_STREAM = 14;
	static final private int AUDIO_PLAY = 15;
	static final private int AUDIO_PLAY_PAUSE = 16;
	static final private int AUDIO_PLAY_STOP = 17;
	static final private int AUDIO_REWIND = 18;
	static final private int AUDIO_DELETE = 19;

	/**
	 * Adds an item only if its id is not yet in the menu, so the two branches below cannot add the
	 * same entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * Builds the menu only when the cache service and a playlist are present. Remote tracks
	 * without a cached copy get download, cancel, stream, pause and stop entries as they apply;
	 * other tracks get play, pause and stop. Rewind and delete are added last.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null  &&  playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isRemote = audioItem != null  &&  audioItem.isRemote();
			boolean isCurrentFileCached = audioCacheService.isAvailable(getCurrentFile());

			if (isRemote  &&  ! isCurrentFileCached) {
				if (downloadsEnabled) {
					if (isDownloadable(getCurrentFile())) {
						addMenuItem(menu, AUDIO_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);

						addMenuItem(menu, AUDIO_DOWNLOAD,
								R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, AUDIO_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable = false;

				String currentFile = getCurrentFile();
				if (audioCacheService != null) {
					CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);
					if (cacheStatus != CacheStatus.STREAMING  &&
							cacheStatus != CacheStatus.DOWNLOADING  &&
							cacheStatus != CacheStatus.DOWNLOADED  &&
							cacheStatus != CacheStatus.PLAYING  &&
							cacheStatus != CacheStatus.PAUSED) {
						isStreamable = true;
					}
				}

				if (isStreamable) {
					addMenuItem(menu, AUDIO_PLAY_STREAM,
							R.string.audio_context_menu_stream);
				}

				boolean playingThisTrack = isPlayingThisTrack();
				if (playingThisTrack  &&  audioService.isPlaying()) {
					addMenuItem(menu, AUDIO_PLAY_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (playingThisTrack  &&  (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, AUDIO_PLAY_STOP,
							R.string.audio_context_menu_stop);
				}

			} else {
				// Can only play. Offer play unless this track is already playing
				if (audioService == null) {
					// With no service isPlayingThisTrack is false, so the condition short-circuits
					// before audioService is read and play is always offered.
					if (! (isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, AUDIO_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					if (! (isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, AUDIO_PLAY,
								R.string.audio_context_menu_play);
					}

					// Now add any others that are applicable
					boolean playingThisTrack = isPlayingThisTrack();
					if (playingThisTrack  &&  audioService.isPlaying()) {
						addMenuItem(menu, AUDIO_PLAY_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (playingThisTrack  &&  (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, AUDIO_PLAY_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Reads the seekBar field directly, so rewind is offered only after the bar has been
			// looked up and only when its position is above 0.
			if (seekBar != null) {
				int seekPosition = seekBar.getProgress();
				if (seekPosition > 0) {
					addMenuItem(menu, AUDIO_REWIND,
							R.string.audio_context_menu_rewind);
				}
			}

			// Delete needs only a cached copy; unlike the options menu, it does not check whether
			// the track is remote.
			if (audioCacheService.isAvailable(getCurrentFile())) {
				addMenuItem(menu, AUDIO_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}
}
