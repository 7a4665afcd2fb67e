/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart picks the playlist and track, binds the playback
 * service and the cache service, and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers. Playback and cache broadcasts, the
 * two service connections and the one-second seek updater all feed the same view helpers (status
 * text, time labels, seek bar, play and pause buttons). trackIndex and playlist decide whether a
 * broadcast concerns the shown track, and menu visibility follows the cache status of the shown
 * item's uri.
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

public class Podcast20019_Episode extends MivorioActivity {
	/**
	 * Static flag read when building the context menu and in onPrepareOptionsMenu; while it is
	 * false, download entries stay hidden in both.
	 */
	private static boolean downloadEnabled;

	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex; showTrack passes it to
	 * AppUtils.getActivityName to build the analytics category.
	 */
	int themeId = -1;

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Index of the shown item in playlist, or -1 before any track is shown. showTrack sets it only
	 * after playlist.getItem returns an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Taken from Podcast20019_PlaylistManager in onStart or onNewIntent. The audio service
	 * connection may also swap it for the service's own playlist instance.
	 */
	private Playlist playlist;
	private boolean showShareAction = true;

	/**
	 * Replaced with PodcastPreferences.getPlayMode on each onStart. The play button and the play
	 * context entry pass it to playTrack, where STREAM streams instead of downloading first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Bound becomes true only after onServiceConnected gets a service. Binding is set before
	 * bindService so a second onStart does not bind again while the first bind is pending. onStop
	 * clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private AudioService audioService;
	/**
	 * Next visibility the blinker applies to the current-time label; it is flipped on each tick.
	 */
	private boolean blinkOn;
	/**
	 * Main-thread handler, used for the delayed status restore after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Same bound and binding pair as for the audio service, used for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	/**
	 * Color for the control icons and text labels; applyToolbarColor overwrites it.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the controls bar and
	 * the header.
	 */
	private int toolbarColor;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and it is
	 * unregistered and nulled in onStop. This keeps one registration per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Set in onCreateOptionsMenu and null until the options menu exists, so every visibility
	 * helper checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;

	/**
	 * Views are looked up lazily on first use and cached. statusView and seekBar are dropped in
	 * onStop and looked up again afterwards.
	 */
	private TextView statusView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private View buttonsView;

	private SeekBar seekBar;

	/**
	 * Lazily finds and caches the seek bar; callers check the result for null and then use the
	 * field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache's own status for fileName and uses fallbackStatus when the cache reports
	 * NONE or no cache service is bound. Example: a downloaded file that is playing gives
	 * DOWNLOADED, while a streamed file with no cache entry gives the fallback PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus fallbackStatus) {
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileName)
				: CacheItem.CacheStatus.NONE;
		return status != CacheItem.CacheStatus.NONE ? status : fallbackStatus;
	}

	/**
	 * Handles the playback service's broadcasts about state, position, track and errors, and
	 * changes the screen only when they concern the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int serviceType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A state change counts for this screen only when the service runs player type 2,
				// the playlist's current index is the shown track, and the broadcast item matches
				// the playlist's current item. Any other state change resets the seek bar to this
				// track's cached position and shows it as not playing.
				boolean handled = serviceType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem());
				if (!handled) {
					resetSeekBar();
					updateSeekFromCache(getCurrentFileName());
					updateControls(false);
					stopBlinking();
					return;
				}
				// valueOf needs stateCode to name a PlaybackState constant. After Playing, the
				// go-to-current-track menu item may need to change, because the service is now on
				// this playlist.
				applyPlaybackState(AudioService.PlaybackState.valueOf(stateCode));
				if (AudioService.PlaybackState.valueOf(stateCode) == AudioService.PlaybackState.Playing) {
					updateMenuVisibility();
					return;
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Position updates for other files are ignored. For the shown file, the seek bar,
				// the time label and the cached resume position all follow the service.
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it plays this same playlist; an
				// unchanged index is skipped so showTrack does not run again.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// The ERROR status is shown only while a playback service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Play button listener; updateControls also installs it on the buttons row while not playing.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the preferred play mode; the analytics event is sent even when playTrack
			// returns early.
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast20019");
		}
	}

	/**
	 * Pause button listener; updateControls also installs it on the buttons row while playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Kept as single instances so updateControls can swap them on the buttons row.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * -1 means the tint is taken as the text color of the toolbar theme.
	 * Without that theme attribute, the current tint stays.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		} else {
			this.tintColor = toolbarColor;
		}
		// SRC_IN paints the icons' visible pixels in the tint color and keeps their shape. Each
		// view is checked for null because the controls layout may not have been inflated.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.tintColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(this.tintColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.tintColor);
		}
	}

	/**
	 * Starts the service so it keeps running after this screen unbinds, then binds only once. When
	 * the service is already bound, the PLAY intent reaches the live service and only the seek bar
	 * needs refreshing.
	 */
	private void startAndBindAudioService(Intent intentStartService) {
		startService(intentStartService);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intentStartService, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids the menu already has, so building the menu twice never duplicates an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		MenuItem existingItem = menu.findItem(id);
		if (existingItem == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resourceId);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// onStart needs this manager to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20019_activity_title);

		// Replaces the stub with the episode controls layout. NO_ID lets the inflated view keep
		// the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control gets its click listener and a long-press context menu. The buttons row is
		// registered too, so the whole bar opens the same menu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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

		if (themeId == -1) {
			themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20019");
		}

		// Restores the track index saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20019_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}

		// The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// On this screen the hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyToolbarColor take the toolbar theme's text color.
		applyToolbarColor(-1);
	}

	// Makes the current time blink, used while paused.
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the label visible, because the blinker may have stopped during its invisible phase.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only DOWNLOADING counts here; isQueuedOrDownloading also accepts QUEUED.
	 */
	private boolean isDownloading(String fileName) {
		return audioCacheService != null
				&& audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Returns the uri of the shown item, which every cache call uses as its key, or an empty
	 * string when there is no playlist or no item.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	private CacheItem.CacheStatus getCacheStatus(String fileName) {
		return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * STOPPED and READY clear the label; every other status shows the text from its getLabel.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status != CacheItem.CacheStatus.STOPPED
					&& status != CacheItem.CacheStatus.READY) {
				statusView.setText(status.getLabel(this));
			} else {
				statusView.setText("");
			}
		}
	}

	/**
	 * Used for free text such as buffering, byte progress or error messages, in the same label the
	 * status uses.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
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

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Maps a service playback state to the controls, the blinking time label and the status text.
	 * Playing re-reads position and duration and restarts the one-second updater, Paused blinks
	 * the time, and Stopped resets to 0:00. Preparing shows buffering only for a remote item the
	 * cache does not hold yet.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		updateControls(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			String fileName = getCurrentFileName();
			CacheItem.CacheStatus status = resolveCacheStatus(fileName, CacheItem.CacheStatus.PLAYING);
			setStatusText(status);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			String fileName = getCurrentFileName();
			CacheItem.CacheStatus status = resolveCacheStatus(fileName, CacheItem.CacheStatus.STOPPED);
			setStatusText(status);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the buttons row does what the
	 * visible button does. Example: isPlaying true hides play, shows pause and wires the row to
	 * pause.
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void updateSeekBar() {
		// Looks the seek bar up again on each call. When the service has prepared this same track,
		// range, position and total come from the service, and a position of 0 shows as 0:00.
		// Otherwise the item's cached resume position is shown.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isMatchingTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isMatchingTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
				if (audioService.isPlaying()) {
					// The updater re-posts itself every 1000 ms for as long as the service keeps
					// playing.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null) {
					int cached = audioCacheService.getProgress(currentItem.uri);
					if (cached > 0) {
						seekBar.setProgress(cached);
						setCurrentTime(TimeFormatter.formatTime(cached));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Replaces any earlier listener on each call. Only user drags act: they seek the
			// service when it is on this track, and they always update the label and the cached
			// resume position so that a later play starts there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isMatchingTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
						if (isMatchingTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileName(), progress);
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

			// The controls show pause only while the service plays this exact track.
			boolean isCurrentPlaying = audioService.isPlaying() && isMatchingTrack;
			updateControls(isCurrentPlaying);
		}
	}

	/**
	 * Resets the position and label but keeps the bar's range.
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
	 * Nothing changes when no cache service is bound.
	 */
	private void updateStatus(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
			setStatusText(status);
		}
	}

	/**
	 * Only a positive cached position moves the bar; 0 leaves the bar where the caller put it.
	 */
	private void updateSeekFromCache(String fileName) {
		if (audioCacheService != null) {
			int cached = audioCacheService.getProgress(fileName);
			if (cached > 0 && getSeekBar() != null) {
				seekBar.setProgress(cached);
				setCurrentTime(TimeFormatter.formatTime(cached));
			}
		}
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whatever track the
	 * service is on.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackPlaying() {
		// Also needs the service's track index to equal the shown one.
		return isPlaylistPlaying() && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentTrack() {
		// Compares with the playlist's own current index, not with the service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Shows the go-to-current-track item when the service plays this playlist but the playlist's
	 * current track is not the shown one. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateMenuVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean currentVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldShow = audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying()
					&& !isCurrentTrack();
			if (currentVisible != shouldShow) {
				gotoCurrentTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same cache rules as onPrepareOptionsMenu. Download and cancel need a remote item
	 * that is not in the cache, and delete needs the item in the cache. Each item changes only on
	 * a difference, the menu is invalidated at most once, and without a cache service or playlist
	 * all three are hidden.
	 */
	private void updateMenuItems() {
		boolean doRefresh = false;

		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileName();
			boolean canDownload = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(fileName)) {
				canDownload = true;
			}

			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean shouldShow = canDownload && canDownload(fileName);
				if (currentVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					doRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = canDownload && isDownloading(fileName);
				if (currentVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					doRefresh = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean shouldShow = audioCacheService.isAvailable(getCurrentFileName());
				if (currentVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					doRefresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				doRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				doRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				doRefresh = true;
			}
		}

		if (doRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Example: status NONE gives true, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING give
	 * false, and so does having no cache service.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		if (status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING
				|| status == CacheItem.CacheStatus.DOWNLOADED) {
			return false;
		}
		return status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Fills every header view for the item at index, then refreshes the status, times, seek bar,
	 * menus and controls. An index without an item leaves trackIndex and the screen unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) {
			return;
		}
		trackIndex = index;

		final String title = audioItem.title;
		final String description = audioItem.description;
		String releaseDate = "";
		// A parsable date becomes a relative span against now, at minute resolution with
		// abbreviated units and month; a date that does not parse is shown as the raw text.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (date != null) {
				releaseDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				releaseDate = audioItem.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		// Positions are shown starting at 1: index 0 in a 5-item playlist gives x_of_y with 1 and
		// 5.
		if (trackIndex != -1 && playlist != null) {
			String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
					Integer.valueOf(playlist.size()));
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else if (trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		}

		TextView releaseDateView = (TextView) findViewById(R.id.date_text);
		if (releaseDate != null && releaseDate.length() > 0) {
			if (releaseDateView != null) {
				releaseDateView.setText(releaseDate);
				releaseDateView.setVisibility(View.VISIBLE);
			}
		} else if (releaseDateView != null) {
			releaseDateView.setVisibility(View.GONE);
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			// The no_description string is shown when the item has no description.
			if (description != null) {
				descriptionView.setText(description);
			} else {
				descriptionView.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistWhoView = (TextView) findViewById(R.id.artist_text);
		String artistText = "";
		if (artistText != null && artistText.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistWhoView != null) {
				artistWhoView.setText("");
				artistWhoView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistWhoView != null) {
				artistWhoView.setVisibility(View.GONE);
			}
		}

		// The download bar stays only while the cache reports DOWNLOADING for this uri.
		updateStatus(audioItem.uri);
		if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Duration is multiplied by 1000 for the seek bar range. An item without a positive
		// duration keeps the previous range and total label.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// The reset must run before the cached seek, so a track with no cached position shows 0:00
		// and not the previous track's time.
		resetSeekBar();
		updateSeekFromCache(audioItem.uri);

		// Menus and controls depend on trackIndex, so they are refreshed after it changes.
		updateMenuVisibility();
		updateMenuItems();
		syncPlaybackState();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Built on each long press of the controls. Entries depend on the cache status of the
		// shown uri and on whether the service plays this track.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or a playlist, only the header is set.
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote items not yet cached get the download, cancel, stream, pause and stop
			// entries; local or cached items get play, pause and stop instead.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentFileName())) {
				if (downloadEnabled && canDownload(getCurrentFileName())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus status = getCacheStatus(getCurrentFileName());
				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				if (status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (audioService == null) {
					// With no service bound, isCurrentTrackPlaying is false, so canPlay is true
					// and isPlaying is never called.
					boolean canPlay = !isCurrentTrackPlaying() || !audioService.isPlaying();
					if (canPlay) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					boolean canPlay = !isCurrentTrackPlaying() || !audioService.isPlaying();
					if (canPlay) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			}

			// Rewind reads the cached seekBar field and appears only when its position is above 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isAvailable(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Cases 11, 14 and 15 leave the switch with break and send a Play analytics event at the
		// end; every other case returns directly.
		switch (item.getItemId()) {
			case 11: { // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// RequestCodes.next gives a fresh code so this pending intent stays
						// separate from earlier ones. Playlist and index go into it so playback
						// can start when the download completes. Without a bound cache service,
						// the same request goes out as a DOWNLOAD intent with the autoplay extras.
						int requestCode = RequestCodes.next();
						PendingIntent activityIntent = Podcast20019.createPlayPendingIntent(this, playlist, trackIndex,
								audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileName(), false, true, activityIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", activityIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached only when the playlist or the item is absent, which skips the analytics
				// event.
				return true;
			}
			case 12: { // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			case 19: { // delete
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			}
			case 14: { // stream
				playTrack(PlayerType.STREAM);
				break;
			}
			case 15: { // play
				playTrack(playerType);
				break;
			}
			case 16: { // pause
				// Pause acts only when the service is on the shown track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // stop
				// Stop is sent to the service as an intent rather than called through the binder.
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: { // rewind
				// Seeks the service to 0 and clears the cached position of the playlist's current
				// item, which may differ from the shown one. The seek bar moves only if the
				// service is on the shown track.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast20019");
		return true;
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

	@Override
	public void onNewIntent(Intent intent) {
		// A new launch intent may bring a new loaded playlist and track index; an index of -1
		// keeps the shown track.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast20019_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keeps references to the items whose visibility changes at runtime.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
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
		// The superclass overload receives the inflater and true.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.share: {
				// The shared text is the title, then a parenthesised list of the parts present,
				// then the uri. Example: title T, artist A, no author and a parsable date D give
				// "T (A, D) " followed by the uri.
				String title = "";
				String currentTrackName = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String audioTitle = audioItem.title;
						String artist = audioItem.artist;
						String author = audioItem.author;
						String releaseDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasDate = releaseDate != null && releaseDate.length() > 0;

						if (hasArtist || hasAuthor || hasDate) {
							audioTitle = audioTitle + " (";
							if (hasArtist) {
								audioTitle = audioTitle + artist;
								if (hasAuthor) {
									audioTitle = audioTitle + ", " + author;
								}
								if (hasDate) {
									Date date = DateParser.parse(releaseDate);
									if (date != null) {
										audioTitle = audioTitle + ", " +
												DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAuthor) {
								audioTitle = audioTitle + author;
								if (hasDate) {
									Date date = DateParser.parse(releaseDate);
									if (date != null) {
										audioTitle = audioTitle + ", " +
												DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(releaseDate);
								if (date != null) {
									audioTitle = audioTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							audioTitle = audioTitle + ")";
						}
						audioTitle = audioTitle + " ";
						title = audioTitle + audioItem.uri;
					}
					// Also replaced when no item was found, so the text then uses an empty title.
					currentTrackName = title;
				}

				// Sends a plain-text ACTION_SEND intent whose text is listening_to wrapped around
				// the track name.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTrackName));
				startActivity(intent);
				return true;
			}
			case R.id.goto_current_track: {
				int messageId;
				if (playlist != null) {
					// getCurrentIndex returns -1 when no track is current; the toast says which
					// case applied.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Same download request as context entry 12.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Same steps as context entry 18.
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is shown. Go-to-current-track needs the service on this
		// playlist and a current index that is neither -1 nor the shown track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlaylistTrackPlaying = isPlaylistPlaying;
				int currentPlaylistTrack = playlist.getCurrentIndex();
				boolean visible = isPlaylistTrackPlaying && currentPlaylistTrack != -1
						&& currentPlaylistTrack != trackIndex;
				gotoCurrentTrackItem.setVisible(visible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download entries need the static flag, a cache service and a playlist. Here cancel also
		// shows for queued items, unlike updateMenuItems.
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
			String fileName = getCurrentFileName();
			boolean canDownload = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(fileName)) {
				canDownload = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentFileName()));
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
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
		// A swatchColor of -1 leaves the backgrounds unchanged. bodyColor goes to
		// applyToolbarColor, where -1 means the theme's text color.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout headerBar = (LinearLayout) findViewById(R.id.episode_header);
			if (headerBar != null) {
				headerBar.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(bodyColor);
	}

	@Override
	public void onStart() {

		super.onStart();

		// A playlist kept from before a stop is reused; otherwise the manager's loaded playlist is
		// taken.
		if (playlist == null) {
			playlist = Podcast20019_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			int index;
			// A track that is already shown wins over the launch intent's TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Read on every start, so a changed preference applies when the user returns.
		playerType = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, with player type 2 in the intent.
		// startAndBindAudioService starts it once playback begins.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, and BIND_IMPORTANT marks the service as
		// important to this client. When it is already bound, the two cache files are selected
		// again, as onServiceConnected does.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20019_cache.dat");
		}

		// Only local broadcasts are received, and each filter also declares CATEGORY_DEFAULT.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Refreshes from a service that is still bound; a fresh binding refreshes again in
		// onServiceConnected.
		updateSeekBar();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Runs before unbinding, while audioCacheService still refers to the bound service.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		// A service that was also started with startService keeps running after this unbind.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20019_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private boolean isCurrentFile(String fileName) {
		// Null or empty names never match, so broadcasts without a file extra are ignored.
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
	}

	private int getSeekProgress() {
		// Returns the seek bar position, or 0 without a seek bar; playTrack uses it as the start
		// position.
		SeekBar seekBar = getSeekBar();
		return seekBar != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Uses the same mapping as applyPlaybackState but reads the state from the bound service. It
	 * first shows not playing when the service is on another track or playlist, and it does
	 * nothing without a bound service.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				// The service is on another track; this one shows as not playing.
				updateControls(false);
				stopBlinking();
				return;
			}
			updateControls(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				String fileName = getCurrentFileName();
				CacheItem.CacheStatus status = resolveCacheStatus(fileName, CacheItem.CacheStatus.PLAYING);
				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				String fileName = getCurrentFileName();
				CacheItem.CacheStatus status = resolveCacheStatus(fileName, CacheItem.CacheStatus.STOPPED);
				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()
							&& (audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Chooses how to play the shown item. Local, asset and already-cached items play through the
	 * service, and remote items stream when playMode is STREAM or download first otherwise. Live
	 * streams and items that are neither local, asset nor remote are ignored.
	 */
	private void playTrack(PlayerType playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to the same
		// list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}

		Intent intent;

		if (audioItem.isLocal() || audioItem.isAsset()) {
			intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar position, and that position is also saved as the
			// item's cached progress.
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekTo);
			}
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAndBindAudioService(intent);
			return;
		}

		// Live streams get no action here.
		if (audioItem.type.isLiveStream() || !audioItem.isRemote()) {
			return;
		}

		// Remote items need the cache service to choose between cached, streamed and downloaded
		// playback.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// Already downloaded: play the cached file
		if (audioCacheService.isAvailable(audioItem.uri)) {
			intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(audioItem.uri, seekTo);
			// Shows STREAMING only if the service's current item is this file and the service is
			// streaming; otherwise PLAYING.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startAndBindAudioService(intent);
			return;
		}

		if (playMode == PlayerType.STREAM) {
			intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(audioItem.uri, seekTo);
			// The reverse choice: PLAYING if the service already plays this file from the cache,
			// STREAMING otherwise.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startAndBindAudioService(intent);
			return;
		}

		// Otherwise download first and play when done
		if (canDownload(audioItem.uri)) {
			String url = audioItem.uri;
			if (url != null && url.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(audioItem.uri, getSeekProgress());
					if (!audioCacheService.download(url, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// Reached only when external storage is not available.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Marks the item PAUSED in the cache, then sends the PAUSE intent; nothing is done when the
	 * service is on another track.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isMatchingTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
			if (isMatchingTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Runs every 1000 ms while the service plays, and stops when the bar or the service is gone or
	 * the service neither plays nor pauses. A run while paused updates the bar once and does not
	 * re-post itself.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null
					|| (!audioService.isPlaying() && !audioService.isPaused())) {
				return;
			}
			boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isMatchingTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
			if (isMatchingTrack) {
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	/**
	 * Shows byte-level download progress from the file downloader, but only for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);
					// A totalBytes of 0 means the size is unknown, so only the bytes received so
					// far are shown and the bar is left alone.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// toProgressUnits turns the long byte counts into ints for the
						// ProgressBar; the bar hides once progress reaches the total.
						int progressValue = TimeFormatter.toProgressUnits(progressBytes);
						int totalValue = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue
									? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. Every branch returns after it runs, so one broadcast
	 * triggers at most one branch.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// LOADED matters only for the two cache files this screen selects.
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast20019_cache.dat"))) {
					updateMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					updateMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateMenuItems();
					// After a finished or already cached download, the cache entry becomes
					// DOWNLOADED. If the service is on this track, its current position is saved
					// with the status so later playback can resume there.
					CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
					setStatusText(status);
					if (fileName != null && audioCacheService != null && playlist != null) {
						int currentPosition = -1;
						if (audioService != null && isCurrentTrackPlaying()) {
							currentPosition = audioService.getPosition();
						}
						if (currentPosition != -1) {
							audioCacheService.updateProgress(fileName, currentPosition, status);
						} else {
							audioCacheService.setStatus(fileName, status);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms. Then the status returns to the
					// playback state or to the cache's status, and the menus refresh.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFileName()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileName()));
									}
									updateMenuItems();
								}
							}, 4500);
					}
					Toast.makeText(Podcast20019_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (statusName != null) {
						// valueOf needs statusName to name a CacheStatus constant.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
				return;
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder carries a reference to the service; if that reference is cleared, the
			// screen stays unbound.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			updateSeekBar();

			// Reconciles the playlists. An empty service list gets ours, and an identical list is
			// replaced by the service's instance so the current index and state follow the
			// service. A different list is replaced only while the service is not preparing,
			// playing or paused.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
				} else if (serviceList.state != AudioService.PlaybackState.Preparing
						&& serviceList.state != AudioService.PlaybackState.Playing
						&& serviceList.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The menus depend on the service, so they are rebuilt.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					boolean isMatchingTrack = playlist.getCurrentIndex() == trackIndex;
					// Resumes blinking when the service is paused on the shown item.
					if (isMatchingTrack && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
				// With no playlist of its own, the screen takes over the service's list only if it
				// was started as player type 2 for this activity class. A match is either the full
				// class name or a class name containing classNameFragment. The screen then shows the
				// service's current track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					boolean isMatchingComponent = className.equals(serviceList.activityClassName)
							|| className.contains(serviceList.classNameFragment);
					if (isMatchingComponent) {
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so every helper treats the service as absent.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Selects the two cache files on every connect, then shows the shown item's status and
			// refreshes the menus.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20019_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// When the service is on the shown track, its own position wins and the
						// cached position is not applied.
						boolean shouldSkipSeek = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (!shouldSkipSeek) {
							updateSeekFromCache(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the current time on and off on each tick.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Toggles only once timeCurrentView has been looked up; stopBlinking sets the label
			// back to visible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

}
