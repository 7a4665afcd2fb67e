/*
 * Runs the screen for one podcast episode. It shows one item of a shared Playlist, uses
 * AudioService for playback and AudioCacheService for download and cache state, and keeps the
 * buttons, seek bar, status line and menus in step with both. onStart loads the playlist and
 * track, then binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so these two methods must stay
 * paired. Commands go out as start-service intents or direct service calls. The services'
 * broadcasts come back through the receivers, which change the UI only when the file or index
 * matches the track shown. trackIndex, playlist and the two service references are the state the
 * methods share.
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

public class Podcast12443_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex. loadTrack passes it to
	 * AppUtils.getActivityName to build the analytics category.
	 */
	int analyticsCategoryId = -1;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * cacheBound is set once the cache connection reports in. cacheStarting is set as soon as
	 * binding is requested. Together they stop onStart from binding a second time before the first
	 * connection arrives. onStop clears both.
	 */
	private boolean cacheBound, cacheStarting;
	/**
	 * Same pair of flags as for the cache service, for the playback service. startAndBind also
	 * reads serviceBound to decide whether to bind or only refresh the seek bar.
	 */
	private boolean serviceBound, serviceStarting;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	/**
	 * Read in onCreateOptionsMenu. True pins the share item to the toolbar; false removes the item
	 * from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Overwritten in onStart from PodcastPreferences. playItem uses it to choose between streaming
	 * an uncached remote file and downloading it.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Static, so every instance of this screen shares it. onCreateContextMenu and
	 * onPrepareOptionsMenu show the download entries only when it is true.
	 */
	private static boolean downloadEnabled;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Index into playlist of the episode on screen; -1 means none is loaded. Only loadTrack and
	 * onCreate (from the saved "Track" value) assign it.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	/**
	 * Static, so all instances share one checker. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private final Handler uiHandler = new Handler();
	/**
	 * Fallback text and icon tint. applyThemeColor keeps this value when no toolbar theme
	 * attribute resolves.
	 */
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * Phase of the blink. The Blinker runnable flips it on each tick, so the current-time view
	 * alternates between visible and invisible.
	 */
	private boolean textVisible;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Runs when the playback service connects. It decides whose playlist wins: the service's
	 * playlist replaces ours when both describe the same list, so the service's current index and
	 * state are seen. Ours is handed to the service when the service has no list, or holds a
	 * different list that is not preparing, playing or paused. When the screen has no playlist of
	 * its own, it adopts the service's list only when that list was created by this screen's
	 * class.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference. If get() returns null, the
			// method returns before serviceBound is set, so the screen acts as if no service were
			// connected.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {
				// Get the current playlist from the audio service in order to get the
				// currentIndex, etc.
				final Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					// isSamePlaylist identifies the list. Taking the service's instance gives
					// getCurrentIndex() the index the service is actually on, which the paused
					// check below relies on.
					if (playlist.isSamePlaylist(playerPlaylist))
						playlist = playerPlaylist;
					else if (playerPlaylist.state != PlaybackState.Preparing
							&& playerPlaylist.state != PlaybackState.Playing
							&& playerPlaylist.state != PlaybackState.Paused) {
						// A different playlist that is not preparing, playing or paused: hand ours to the service.
						audioService.setPlaylist(playlist);
						// Player type 2 is the value this screen writes everywhere it hands a
						// playlist over. The STATE_CHANGED receiver accepts only updates carrying
						// that type.
						audioService.playerType = 2;
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The playlist may have changed, so the options menu is rebuilt.
				// onPrepareOptionsMenu then recomputes the go-to-current-track and cache items.
				supportInvalidateOptionsMenu();

				// If this track is paused in the audio service, update the display right away.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
					if (audioService.state == PlaybackState.Paused) {
						// Blinking starts only when the service's current item is this exact item.
						// A matching index on a list that has since changed does not count.
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							startBlink();
					}
			}
			else {
				final Playlist localPlaylist = audioService.getPlaylist();
				// Adopted only for player type 2 and a list that holds items. Otherwise the screen
				// stays empty until an intent supplies a track.
				if (localPlaylist != null && localPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast12443_Episode.this.getClass().getName();
					// Matches either the stored full class name or the stored fragment contained
					// in this class's name. For example, a fragment "Podcast12443" matches this
					// class's name "com.mivorio.dev430593.app476307.Podcast12443_Episode".
					if (className.equals(localPlaylist.activityClassName) || className.contains(localPlaylist.classNameFragment)) {
						playlist = localPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Runs when the cache service connects. It selects the cache files, shows the cache status of
	 * the current track and restores its saved position when the playback service is not on this
	 * track. The menus are refreshed last because download, cancel and delete visibility depend on
	 * the cache.
	 */
	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Set even when the reference is null. onStop still unbinds in that case, but every
			// use below is skipped.
			cacheBound = true;
			if (audioCacheService != null) {
				// The shared cache file is made current and this podcast's own cache file is
				// preloaded. The LOADED broadcast for either of these names later triggers
				// updateMenuItems in AudioCacheServiceReceiver.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast12443_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);

						// Stays true only when the playback service exists, holds this playlist
						// and is on this track. In that case the position comes from the service
						// (updateSeekBar and progressRunnable) rather than from the cache.
						boolean fromService = true;
						if (audioService == null)
							fromService = false;
						else {
							final Playlist servicePlaylist = audioService.getPlaylist();
							if (!playlist.isSamePlaylist(servicePlaylist))
								fromService = false;
							else if (audioService.currentTrackIndex != trackIndex)
								fromService = false;
						}
						// We either don't have info from the audio service at all, or the audio service is playing another track.
						// In either of these cases, restore the last played position.
						if (!fromService)
							restoreSeekPosition(item.uri);
					}
					// Runs even when no item exists at trackIndex, so the cache menu items are
					// hidden for an empty slot.
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Looks the view up only once and caches it. onStop clears the field, so the next call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Plays with the preferred mode and logs a "Play" event. getActivityTitleForAnalytics only
	 * returns the title here, and its value is not used.
	 */
	private class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playItem(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast12443");
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Self-rescheduling poll that moves the seek bar once a second while the service plays this
	 * track. It stops rescheduling when playback pauses or stops, when onStop clears seekBar, or
	 * when the service goes away.
	 */
	private Runnable progressRunnable = new Runnable() {

		public void run() {
			if (seekBar == null)
				return;
			if (audioService == null)
				return;
			// Returns before rescheduling, so once playback is neither playing nor paused the loop
			// ends until updateSeekBar posts it again.
			if (!(audioService.isPlaying() || audioService.isPaused()))
				return;
			boolean fromService = false;
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist))
					fromService = true;
			}
			// For another playlist or another track nothing is drawn, but the loop keeps running
			// while the service plays.
			if (fromService && audioService.currentTrackIndex == trackIndex) {
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			// Paused playback updates the bar once and then stops polling. A later Playing state
			// re-posts through updateSeekBar.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};


	/**
	 * Prefers the cache's own status and uses fallback only when the cache reports NONE or is not
	 * bound. For example, a downloaded file that starts playing shows DOWNLOADED, not PLAYING.
	 */
	private CacheStatus resolveCacheState(String fileUri, CacheStatus fallback) {
		final CacheStatus cacheStatus = (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : fallback;
	}

	/**
	 * A textColor of -1 means "derive from the toolbar theme". Any other value is used as is. The
	 * tint is then applied to the play and pause icons and to the five text views of the controls.
	 */
	private void applyThemeColor(int textColor) {
		// In Java the int literal 0xffffffff equals -1. So onCreate's call with 0xffffffff takes
		// this branch, and opaque white passed in is resolved from the theme rather than applied
		// directly.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// When the attribute is missing (0), toolbarTextColor keeps its previous value, which
			// is 0xdfffffff on first use.
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				toolbarTextColor = textColor;
			}
		}
		else
			toolbarTextColor = textColor;

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarTextColor);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(toolbarTextColor);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(toolbarTextColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(toolbarTextColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(toolbarTextColor);
	}

	/**
	 * startService is called every time, so the service keeps running independently of this
	 * binding. Binding happens only when not yet bound; an already bound service just has the seek
	 * bar refreshed.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceStarting = true;
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

	/**
	 * Adds an entry only when its id is not already in the menu, so no id appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int resId) {
		final MenuItem item = menu.findItem(menuId);
		if (item == null)
			menu.add(Menu.NONE, menuId, 0, resId);
	}

	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the line instead of showing a label, so an idle track shows
			// no status.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Plays a local or asset item directly. Otherwise it plays from the cache if the
	 * file is available there, streams in STREAM mode, or starts a download when the file is
	 * downloadable and external storage is present.
	 */
	private void playItem(PlayerType playerType) {
		// Load the URI for the passed track index and start it streaming or playing or
		// downloading in the background as appropriate.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// The service gets this playlist and player type 2 before the PLAY intent is sent. The
		// intent carries only an index, which the service resolves against this list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		// The next condition splits on where the item lives. Local and asset items play directly.
		// Live streams and other non-remote items do nothing here. Remote items go through the
		// cache service.
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocal() || item.isAsset()) {
				final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				// The seek bar's current value becomes the start position and is also saved in the
				// cache. This is how a position dragged while stopped, or restored from the cache,
				// is where playback resumes.
				final int seekPosition = getSeekProgress();
				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null)
					audioCacheService.setProgress(item.uri, seekPosition);
				setStatusText(CacheStatus.PLAYING);
				startAndBind(intent);
			} else if (item.type.isLiveStream() || !item.isRemote()) {
			} else {
				// Remote items need the cache service even to stream. Without it the user sees a
				// toast and nothing starts.
				if (audioCacheService != null) {
					// A cached copy plays through the same PLAY intent. The service chooses the
					// source; this method only picks the label.
					if (audioCacheService.isAvailable(item.uri)) {
						final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
						final int seekPosition = getSeekProgress();
						intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						// Shows STREAMING only when the service's current item is this file and
						// the service reports streaming. Otherwise the label is PLAYING.
						final CacheStatus statusText = (audioService != null && isCurrentFile(audioService.getCurrentItem()
								.uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
						setStatusText(statusText);
						startAndBind(intent);
					} else {
						// Not cached: STREAM mode plays directly from the remote URI. Any other
						// mode falls through to the download path below.
						if (playerType == PlayerType.STREAM) {
							final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekProgress();
							intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The reverse of the cached case: PLAYING when the service reports it
							// is playing this file from cache, otherwise STREAMING.
							final CacheStatus statusText = (audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ?
									CacheStatus.PLAYING : CacheStatus.STREAMING;
							setStatusText(statusText);
							startAndBind(intent);
						} else if (isDownloadable(item.uri)) {
							final String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								// External storage is checked first because the download is
								// written there. Without it only a toast is shown and no progress
								// is saved.
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekProgress());
									if (!audioCacheService.download(uri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
								} else
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
							}
						}
					}
				} else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of play or pause. It also points the whole buttons area at the opposite
	 * action, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Update the play and pause buttons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * For example, a NONE, CANCELLED or ERROR status counts as downloadable, while QUEUED does
	 * not. Without the cache service nothing is downloadable.
	 */
	private boolean isDownloadable(String fileUri) {
		// Return true if the current item is downloadable, meaning that it is not currently in cache, being downloaded, playing or queued.
		if (audioCacheService == null)
			return false;
		final CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING);
	}

	/**
	 * True whenever the service holds this playlist, whichever track it is on and whatever its
	 * state. The stop and rewind actions and TRACK_CHANGED handling depend on it.
	 */
	private boolean isPlaylistActive() {
		boolean playlistActive = false;
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			playlistActive = playlist.isSamePlaylist(servicePlaylist);
		}
		return playlistActive;
	}

	/**
	 * Only DOWNLOADING counts. A QUEUED file returns false here.
	 */
	private boolean isDownloading(String fileUri) {
		// Return true if the file is currently being downloaded.
		if (audioCacheService == null)
			return false;
		final CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares the playlist's own current index with the shown track. It does not ask the service.
	 */
	private boolean isOnCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Wider than isDownloading: queued files count too. The context menu and onPrepareOptionsMenu
	 * use it to offer cancel.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		// Return true if the file is queued for download or currently being downloaded.
		if (audioCacheService == null)
			return false;
		final CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Checks only the playlist identity and the service's track index, not whether audio is
	 * playing. Callers combine it with isPlaying or isPaused when the state matters.
	 */
	private boolean isPlayingThisTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * A null or empty URI never matches. Since getCurrentFileUri returns an empty string when no
	 * item is loaded, an unloaded screen matches no file.
	 */
	private boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()));
	}

	/**
	 * Same fallback as resolveCacheState: without a bound cache service every file reads as NONE.
	 */
	private CacheStatus getCacheStatus(String fileUri) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(fileUri);
		else
			return CacheStatus.NONE;
	}

	private void pausePlayback() {
		// If the current track is playing in the audio service, pause it.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex) {
			// The cache is marked PAUSED before the PAUSE intent goes out, so status readers agree
			// even before the service broadcasts its new state.
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
			startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class));
		}
	}

	/**
	 * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		// Get the current seek position if available.
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}

	/**
	 * Shows free text such as "buffering", byte progress or an error, bypassing the CacheStatus
	 * labels used by setStatusText.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * The URI of the shown track, or an empty string when there is no playlist or no item at
	 * trackIndex. Every broadcast handler compares against it to ignore other files.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Shows the cache's status for uri. Without a cache service the status line is left unchanged.
	 */
	private void updateStatus(String uri) {
		if (audioCacheService != null) {
			final CacheStatus status = audioCacheService.getStatus(uri);
			setStatusText(status);
		}
	}

	/**
	 * Looked up once and cached like the other views. It is hidden once a download ends, fails or
	 * is cancelled, and on loading a track that is not downloading.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Only a positive saved position is applied. A saved 0 or missing entry leaves the bar as it
	 * was, which loadTrack has already reset to 0.
	 */
	private void restoreSeekPosition(String uri) {
		// Show the last saved playback position of the file, if there is one.
		if (audioCacheService != null) {
			final int seekPosition = audioCacheService.getProgress(uri);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	/**
	 * Shown only when the service is bound, a track is loaded, the service holds this playlist,
	 * and the playlist's current index is elsewhere. The menu is rebuilt only when visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean wasVisible = gotoCurrentTrackItem.isVisible();
			final boolean nowVisible = !(audioService == null || trackIndex == -1 || !isPlaylistActive() || isOnCurrentTrack());
			if (wasVisible != nowVisible) {
				gotoCurrentTrackItem.setVisible(nowVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Updates download, cancel and delete visibility from the cache status of the shown track. It
	 * collects all changes and rebuilds the menu at most once.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items that are not already cached. Delete
			// needs the opposite, a remote item that is cached.
			final boolean validForCache = item != null && item.isRemote() && !audioCacheService.isAvailable(fileUri);
			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();
				final boolean nowVisible = validForCache && isDownloadable(fileUri);
				if (wasVisible != nowVisible) {
					downloadItem.setVisible(nowVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();
				final boolean nowVisible = validForCache && isDownloading(fileUri);
				if (wasVisible != nowVisible) {
					cancelDownloadItem.setVisible(nowVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				final boolean nowVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUri());
				if (wasVisible != nowVisible) {
					deleteItem.setVisible(nowVisible);
					invalidate = true;
				}
			}
		} else {
			// No cache service or playlist. Hide all cache-related menu items if they're visible.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		// supportInvalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which
		// recomputes the same items and also applies downloadEnabled.
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Shows item index: title, position within the list, date, description, cache status, duration
	 * and saved position. It then refreshes menus and playback controls. An index with no item
	 * changes nothing, and trackIndex keeps its old value.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateString = "";
				// A parsable date is shown relative to now at minute resolution with
				// abbreviations, such as "5 min. ago". An unparsable date string is shown as it
				// is.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						final CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now
								.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateString = relativeTime.toString();
					} else
						dateString = item.date;
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				TextView trackText = (TextView) findViewById(R.id.track_text);
				final int currentIndex = trackIndex;
				if (currentIndex != -1 && playlist != null) {
					// Position is shown 1-based: index 0 in a playlist of 12 passes 1 and 12 to
					// the x_of_y string.
					final String trackDescription = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackDescription);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null)
					trackText.setVisibility(View.GONE);

				final TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else if (dateTextView != null)
					dateTextView.setVisibility(View.GONE);

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
					descriptionText.setText((description == null) ? getString(R.string.no_description) : description);

				// artistName is the empty string here, so the branch below hides the artist
				// heading, line and text.
				String artistName = "";

				final TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				final View artistHeadingLine = (View) findViewById(R.id.artist_line);
				final TextView artistNameText = (TextView) findViewById(R.id.artist_text);
				if (artistName.length() > 0) {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.VISIBLE);
					if (artistHeadingLine != null)
						artistHeadingLine.setVisibility(View.VISIBLE);
					if (artistNameText != null) {
						artistNameText.setText(artistName);
						artistNameText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.GONE);
					if (artistHeadingLine != null)
						artistHeadingLine.setVisibility(View.GONE);
					if (artistNameText != null)
						artistNameText.setVisibility(View.GONE);
				}

				updateStatus(item.uri);
				// A file still downloading keeps its progress bar, which the next PROGRESS
				// broadcast updates.
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				// Update the total time for the passed track.
				if (item.duration > 0) {
					// item.duration is scaled by 1000 for the bar's max, so a duration of 90 gives
					// 90000. updateSeekBar replaces the max with the service's getDuration() once
					// the service is prepared on this track.
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// The reset clears the previous track's position first. The restore then applies
				// this file's saved position if it is positive.
				resetSeekBar();
				restoreSeekPosition(item.uri);

				// These run after trackIndex is updated because each of them reads it.
				updateGotoTrackItem();
				updateMenuItems();
				updatePlaybackUi();

				// Logs a "Show Track" event under a category named after the activity found in
				// onCreate. The title call's result is not used.
				getActivityTitleForAnalytics();
				String categoryName = AppUtils.getActivityName(this, analyticsCategoryId);
				Analytics.trackEvent("Podcast (" + categoryName + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Redraws buttons, blink, seek bar and status from the service's current state. It does
	 * nothing when the service is not bound, which leaves the loadTrack output as it is.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (!isPlayingThisTrack()) {
				// The service is on another track; this one shows as not playing.
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			// Pause is shown only while the service is actually playing. A paused or preparing
			// track shows the play button.
			updatePlayPauseButtons(audioService.isPlaying());

			// Uses the same state mapping as the STATE_CHANGED receiver, but reads the state from
			// the service rather than from a broadcast.
			final PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				final CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
				setStatusText(cacheState);
			} else if (state == PlaybackState.Paused) {
				startBlink();
				setStatusText(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				final CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
				setStatusText(cacheState);
			} else if (state == PlaybackState.Preparing) {
				stopBlink();
				// The buffering message is shown only for remote files with no cached copy; cached
				// files prepare without it.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}

		}
	}

	/**
	 * Moves the bar and time text to zero. Callers that want the saved position call
	 * restoreSeekPosition afterwards.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Syncs the seek bar with the service when it is prepared on this track, or otherwise shows
	 * the cache's saved position. It also installs the drag listener and sets the play and pause
	 * buttons.
	 */
	private void updateSeekBar() {
		// Always looks the view up again instead of using getSeekBar, so the field is refreshed
		// after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Same three-way test used elsewhere: the service's data counts only when there is a
			// playlist, it is the service's playlist, and the service is on this track.
			boolean fromService = true;
			if (playlist == null)
				fromService = false;
			else {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (!playlist.isSamePlaylist(servicePlaylist))
					fromService = false;
				else if (audioService.currentTrackIndex != trackIndex) {
					fromService = false;
				}
			}
			if (audioService.isPrepared() && fromService) {
				// The max is taken from the service's duration, which replaces the estimate that
				// loadTrack derived from item.duration.
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatTime(duration));
				else
					setTotalTime("0:00");
				// Starts the one-second polling loop. It runs only while playing, since
				// progressRunnable stops itself otherwise.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			} else {
				// We don't have the current info from the audio service. Either we don't have a playlist for it,
				// or the track index doesn't match. When showing the progress for this file, restore the last
				// position played.
				AudioItem item = null;
				// Without a cache service or item the bar is zeroed but the time text is left as
				// it was.
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				if (audioCacheService == null || item == null)
					seekBar.setProgress(0);
				else {
					final int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			// Replaces any previous listener each time, so repeated calls leave only one listener.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				// Reacts only to user drags. Moves made by code, such as polling and broadcasts,
				// have fromUser false and would otherwise feed back into seekTo.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean fromService = true;
						if (playlist == null)
							fromService = false;
						else {
							final Playlist servicePlaylist = audioService.getPlaylist();
							if (!playlist.isSamePlaylist(servicePlaylist))
								fromService = false;
							else if (audioService.currentTrackIndex != trackIndex)
								fromService = false;
						}
						// Seeks the service only when it is on this track. For another track the
						// drag just sets the start position used by the next playItem.
						if (fromService)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
						// The dragged position is saved even when nothing is playing, so the next
						// session restores it.
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			});
			// Pause is shown only when the service is playing and the playing item is this track.
			updatePlayPauseButtons(audioService.isPlaying() && fromService);
		}
	}

	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Visibility is restored only when the time view has been found. Otherwise the blinker keeps
	 * running, since stop() is also skipped.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick sets the time view from textVisible and then flips the flag, so successive ticks
	 * alternate visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
				textVisible = !textVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12443_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Podcast Episode");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * The parent screen counts as reachable according to the shared static checker, which is
	 * queried for "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Finishes before calling super, so the activity is closed even if the base class would
	 * otherwise navigate to a parent.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the play button context menu. Ids 11 to 19 match those added in onCreateContextMenu.
	 * Cases that break out of the switch (11, 14 and 15) fall through to the "Play" analytics
	 * event; the others return at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Download-and-play: a pending intent built by Podcast12443 is handed over so the cache
		// service can start playback when the download finishes.
		case 11: // download and play
			if (playlist != null) {
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					final int requestCode = RequestCodes.next();
					final PendingIntent autoPlayIntent = Podcast12443.getPlayPendingIntent(this, playlist, trackIndex,
							currentItem.title, requestCode);
					// When the cache service is not bound, the same request is sent as a DOWNLOAD
					// intent with the autoplay flag and pending intent as extras.
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					break;
				}
			}
			// Reached only when no playlist or no item exists, so those cases skip the analytics
			// event.
			return true;
		case 12: { // download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case 13: // cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		// Stream always uses STREAM mode, whatever the preference. Play (15) uses the preferred
		// mode.
		case 14: // stream
			playItem(PlayerType.STREAM);
			break;
		case 15: // play
			playItem(playbackMode);
			break;
		// A pause request for a track the service is not on is ignored.
		case 16: // pause
			if (isPlayingThisTrack())
				pausePlayback();
			return true;
		case 17: // stop
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(),
						AudioService.class));
			}
			return true;
		case 18: // rewind
			if (isPlaylistActive()) {
				// isPlaylistActive is true only when audioService is non-null, so this call has a
				// service to reach.
				audioService.seekTo(0);
				// The saved position cleared is the playlist's current item, which is the one the
				// service plays and may differ from the track shown.
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				// The visible bar is reset only when the shown track is the one that was rewound.
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19: { // delete
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFileUri());
			} else {
				final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
		// Runs only for cases that break out of the switch. The title call's result is not used.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast12443");
		return true;
	}

	/**
	 * Builds the screen: inflates the controls stub, wires and registers buttons, resolves the
	 * analytics category, loads a saved or requested track, loads the banner and sets volume keys
	 * to the music stream. Services are not bound here; onStart does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast12443_activity_title);

		// The controls layout is swapped into the stub. If inflation yields nothing the stub is
		// hidden so the space collapses.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			controlsView.setInflatedId(View.NO_ID);
			View view = controlsView.inflate();
			if (view == null)
				controlsView.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Each control takes a long press to open the playback context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (analyticsCategoryId == -1)
			analyticsCategoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12443");

		// trackIndex comes back from the "Track" value written by onSaveInstanceState. The track
		// is shown here only if a playlist is already present; onStart otherwise loads it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12443_PlaylistManager.getLoadedPlaylist();
				loadTrack(index);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Routes hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passes -1 (0xffffffff) so the tint comes from the toolbar theme; see applyThemeColor.
		applyThemeColor(0xffffffff);
	}

	/**
	 * Builds the playback context menu from the current state. For remote files not yet cached it
	 * offers download, cancel and stream. Otherwise it offers play. Pause and stop appear only
	 * when the service is playing or paused on this track. Rewind and delete are added in both
	 * cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			// This branch is for remote files without a cached copy. Its menu has no plain play
			// entry; stream plays them.
			if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileUri())) {
				if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				final CacheStatus cacheStatus = getCacheStatus(getCurrentFileUri());
				if (!(cacheStatus == CacheStatus.STREAMING ||
						cacheStatus == CacheStatus.DOWNLOADING ||
						cacheStatus == CacheStatus.DOWNLOADED ||
						cacheStatus == CacheStatus.PLAYING ||
						cacheStatus == CacheStatus.PAUSED))
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				// With no service bound, isPlayingThisTrack() is false, so the condition is true
				// without calling isPlaying() and play is always added.
				if (!isPlayingThisTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isPlayingThisTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind is offered only when the bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			// Delete depends only on a cached copy existing, independent of the branch taken
			// above.
			if (audioCacheService.isAvailable(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu and keeps references to the four items whose visibility other
	 * methods change, such as updateMenuItems and updateGotoTrackItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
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
		// Uses the base class's own three-argument overload, passing the inflater and menu already
		// filled here.
		return super.onCreateOptionsMenu(inflater, menu, true);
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

	/**
	 * A new intent for the running screen replaces getIntent(), refreshes the playlist from the
	 * manager when one is loaded, and shows the requested track. An intent without TRACK_INDEX
	 * leaves the current track shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// If we are notified of an intent while the activity is running, process it.
		if (intent != null) {
			setIntent(intent);
			final Playlist intentPlaylist = Podcast12443_PlaylistManager.getLoadedPlaylist();
			if (intentPlaylist != null)
				playlist = intentPlaylist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences: {
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}
		// Sends the episode as plain text. With metadata the text looks like: title (artist,
		// album, date) uri. Missing parts are skipped, so a date alone gives: title (date) uri. It
		// is wrapped in the listening_to string.
		case R.id.share: {
			String shareText = "";
			String trackName = getTitle().toString();

			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					final String artistName = audioItem.artist;
					final String albumName = audioItem.album;
					final String pubDate = audioItem.date;
					final boolean hasArtistName = artistName != null && artistName.length() > 0;
					final boolean hasAlbumName = albumName != null && albumName.length() > 0;
					final boolean hasPubDate = pubDate != null && pubDate.length() > 0;
					// Parentheses are added only when at least one of artist, album or date
					// exists. Otherwise the plain title is used.
					if (hasArtistName || hasAlbumName || hasPubDate) {
						String details = title + " (";
						if (hasArtistName) {
							details += artistName;
							if (hasAlbumName)
								details += ", " + albumName;
							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasAlbumName) {
							details += albumName;
							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						// Only the date is known.
						if (hasPubDate && !hasArtistName && !hasAlbumName) {
							Date date = DateParser.parse(pubDate);
							if (date != null)
								details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
						}
						title = details + ")";
					}
					// The URI is appended so the share carries a link to the audio.
					shareText = title + " " + audioItem.uri;
				}
				// When a playlist exists, the built text replaces the activity title. If no item
				// exists at trackIndex, shareText is still empty and the shared name is empty too.
				trackName = shareText;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String text = getString(R.string.listening_to, trackName);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		}
		// Jumps to the track the playlist reports as current and toasts when there is none or no
		// playlist.
		case R.id.goto_current_track: {
			int index = -1;
			if (playlist != null) {
				index = playlist.getCurrentIndex();
				if (index != -1)
					loadTrack(index);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		// Stops only when the service holds this playlist, even if it is on another track.
		case R.id.stop:
			if (isPlaylistActive())
				startService(new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(),
						AudioService.class));
			return true;
		// Same steps as the context menu rewind (case 18): seek the service to zero, clear the
		// saved position of the playlist's current item, and reset the bar only when this track is
		// the one playing.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.delete: {
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFileUri());
			} else {
				final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs before each display of the options menu and after every supportInvalidateOptionsMenu.
	 * It recomputes the go-to-current-track and cache item visibility from scratch.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null)
				gotoCurrentTrackItem.setVisible(false);
			else {
				boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and its current index is set
				// and differs from the shown track.
				gotoCurrentTrackItem.setVisible(fromService && index != -1 && index != trackIndex);
			}
		}
		// Unlike updateMenuItems, this also needs downloadEnabled, so while that flag is false the
		// cache items stay hidden here.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean validForCache = item != null && item.isRemote() && !audioCacheService.isAvailable(fileUri);
			if (downloadItem != null)
				downloadItem.setVisible(validForCache && isDownloadable(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(validForCache && isQueuedOrDownloading(fileUri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUri()));
		} else {
			// Downloads disabled or no cache service or playlist. Hide all cache-related menu items.
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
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
		// Read back by onCreate so a recreated screen reopens the same track.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the track, reads the play mode, binds both services, registers the three local
	 * receivers and syncs the seek bar. Each step is guarded by a flag or null check so it does
	 * not repeat if onStart runs again before onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Taken from the manager only when the screen has no playlist yet. onNewIntent and the
		// service connection can also supply one.
		if (playlist == null)
			playlist = Podcast12443_PlaylistManager.getLoadedPlaylist();
		// Index order: the track already shown wins over the intent's TRACK_INDEX, so returning to
		// the screen keeps the track the user moved to.
		if (playlist != null) {
			int index = -1;
			if (trackIndex != -1)
				index = trackIndex;
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}
			if (index != -1)
				loadTrack(index);
		}

		playbackMode = PodcastPreferences.getPlayMode(this);

		// The playback service is only bound here, with auto-create, and not started. startAndBind
		// starts it once the user plays something.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound with BIND_IMPORTANT. If it is already bound,
		// its cache files are just re-selected, as the connection callback does.
		if (!cacheBound && !cacheStarting) {
			cacheStarting = true;
			final Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12443_cache.dat");
		}
		// Registered with the local broadcast manager, so only broadcasts sent inside this app
		// arrive. Each receiver is registered once and then nulled in onStop, which keeps
		// registration and unregistration paired.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (audioCacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Draws whatever the service already knows when it is already bound. Otherwise it waits
		// for onServiceConnected, which calls it again.
		updateSeekBar();
	}

	/**
	 * Turns playback service broadcasts into UI changes: state changes, position ticks, track
	 * changes and errors. Each branch checks that the broadcast concerns the shown track before
	 * touching it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
						"com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A state update counts only for player type 2, and only when the playlist's
				// current index is this track and the broadcast item is the same as that item.
				// Anything else resets the controls to the saved position.
				boolean relevantUpdate = playerType == 2;
				if (relevantUpdate) {
					// Don't update the UI if the index, playlist, and current item aren't as expected.
					if (playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex)
						relevantUpdate = false;
					else {
						if (!currentItem.isSameAs(playlist.getCurrentItem()))
							relevantUpdate = false;
					}
				}
				if (!relevantUpdate) {
					resetSeekBar();
					restoreSeekPosition(getCurrentFileUri());
					updatePlayPauseButtons(false);
					stopBlink();
				} else {
					// state must be the name of a PlaybackState constant, because valueOf is
					// applied to it.
					PlaybackState newState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(newState == PlaybackState.Playing);
					CacheStatus cacheState;
					if (newState == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
					} else if (newState == PlaybackState.Paused) {
						startBlink();
						cacheState = CacheStatus.PAUSED;
					} else if (newState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
					} else if (newState == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() &&
									(audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
						// Preparing returns before setStatusText, so the buffering message is not
						// overwritten. Unknown states return without touching the status.
						return;
					} else
						return;
					setStatusText(cacheState);
					// Re-checks Playing so the go-to-current-track item is updated only when
					// playback has actually begun.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. For this file the position is shown and
				// also saved in the cache, so a later session resumes from it.
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				final boolean isCurrentTrack = isCurrentFile(fileUri);
				if (isCurrentTrack) {
					final int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, position);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when it plays this playlist, so a
				// track change in another playlist does not move this screen.
				int newIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isPlaylistActive())
					loadTrack(newIndex);
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null)
					setStatusText(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Shows file downloader progress, cancellation and errors for the current file only.
	 * Broadcasts for other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				// The URI must match the shown track, so downloads of other episodes do not change
				// this status line.
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Byte counts are converted by toProgressUnits before being set on the
						// ProgressBar, which takes int values.
						final int progressBytes = TimeFormatter.toProgressUnits(progress);
						final int totalBytes = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytes);
							downloadProgress.setProgress(progressBytes);
							// The bar stays visible until progress reaches total, then hides. When
							// total is unknown (0) only the byte text is shown.
							downloadProgress.setVisibility((progressBytes < totalBytes) ? View.VISIBLE : View.GONE);
						}
					} else
						setStatusMessage(TimeFormatter.formatProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					// Refreshed on every progress tick so download and cancel entries follow the
					// changing cache status.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheStatus.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts for the shown file: loads, downloads, deletions,
	 * cancellations, errors and status changes. It keeps the status line, progress bar and cache
	 * menus in step.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the two cache files this screen selects refresh the menus. Loads of other cache
			// files are ignored.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast12443_cache.dat")))
					updateMenuItems();
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
					updateMenuItems();
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				final boolean isCurrentTrack = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
				if (isCurrentTrack) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 marks "service not on this track". Otherwise the live position is
						// stored together with DOWNLOADED, so playback that moves to the local
						// copy can resume there.
						int position = -1;
						if (isPlayingThisTrack())
							position = audioService.getPosition();
						// -1 means the audio service is not on this track, so only the status is
						// stored, without a position.
						if (position != -1)
							audioCacheService.updateProgress(fileUri, position, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				final boolean isCurrentTrack = fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri());
				if (isCurrentTrack) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deletion message stays up for 4500 ms. The runnable then puts back a
					// status that reflects playing, paused or the cache's current state, and
					// refreshes the menus.
					if (uiHandler != null) {
						// Restore the regular status after showing the deletion message for a while.
						final Runnable statusRunnable = new Runnable() {

							public void run() {
								if (audioService != null)
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheStatus.PAUSED);
									else {
										if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								else {
									if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						};
						final int statusShowTime = 4500;
						uiHandler.postDelayed(statusRunnable, statusShowTime);
					}
					Toast.makeText(Podcast12443_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				final boolean isCurrentTrack = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
				if (isCurrentTrack) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				final boolean isCurrentTrack = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
				if (isCurrentTrack) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheStatus.ERROR);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action names its file under the FILE extra rather than FROM_URI.
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				final boolean isCurrentTrack = fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri());
				if (isCurrentTrack) {
					final String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (statusString != null) {
						// statusString must name a CacheStatus constant, because valueOf is
						// applied to it.
						CacheStatus status = CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Undoes onStart: saves the cache, unbinds both services, unregisters the receivers and drops
	 * cached views. Clearing the flags lets the next onStart bind again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Runs before unbinding, while audioCacheService still refers to the bound service.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheStarting = false;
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
		// Dropping these views makes later calls look them up again. A null seekBar also ends
		// progressRunnable's polling loop at its next tick.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Applies the palette color taken from the toolbar image. A vibrantColor of -1 (equal to
	 * 0xffffffff) leaves the backgrounds unchanged. A textColor of -1 makes applyThemeColor use
	 * the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(textColor);
	}

	/**
	 * The layout set here holds the music_controls stub that onCreate inflates.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
