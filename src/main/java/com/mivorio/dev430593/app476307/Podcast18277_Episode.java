/*
 * Shows one podcast episode from the current playlist, with play and pause buttons, a seek bar, a
 * status line and menu items for downloading, cancelling and deleting a cached copy. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of this. The receivers and the service connections feed the same helpers:
 * updateStatusText, updatePlayPauseButtons, updateSeekBar, syncWithService and
 * updateDownloadMenuItems. The shared fields playlist and trackIndex pick the episode shown, and
 * most checks compare them with the service's playlist and its current index. The playback
 * position is stored per URI in the cache service, so a later visit can resume from it.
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

/**
 * Detail activity for one episode. The playback UI follows whichever service and broadcast events
 * concern the URI returned by getCurrentUrl().
 */
public class Podcast18277_Episode extends MivorioActivity {

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looks up the seek bar on first use and caches it in the field. onStop clears the field, so
	 * the next call looks it up again in the current view hierarchy.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's status wins unless it is NONE or the service is unbound. In either of
	 * those cases the caller's fallback is used. For example, a downloaded file that is playing
	 * shows DOWNLOADED rather than PLAYING, and with the service unbound it shows PLAYING.
	 */
	private CacheStatus resolveCacheState(String fileUri, CacheStatus fallback) {
		final CacheStatus cached = cacheService != null
			? cacheService.getStatus(fileUri)
			: CacheStatus.NONE;
		if(cached != CacheStatus.NONE) {
			return cached;
		}
		return fallback;
	}

	/**
	 * A color of -1 means no color was supplied, so the text color of the toolbar theme attribute
	 * is used instead. If that attribute resolves to 0, accentColor keeps its previous value,
	 * which starts as 0xdfffffff.
	 */
	private void applyAccentColor(int color) {
		if(color == -1) {
			int titleTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(titleTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, titleTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		// Apply color to audio controls
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			// SRC_IN keeps the icon's shape and alpha and replaces only its color, so both play
			// and pause show the accent color.
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if(status != null) {
			status.setTextColor(accentColor);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView date = (TextView)findViewById(R.id.date_text);
		if(date != null) {
			date.setTextColor(accentColor);
		}
	}

	/**
	 * Called with colors taken from the toolbar. A titleColor of -1 leaves the control and header
	 * backgrounds as they are, and bodyColor goes to applyAccentColor, where -1 falls back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// Only a real title color is stored in toolbarColor and painted behind the controls and
		// the header.
		if(titleColor != -1) {
            toolbarColor = titleColor;
			// Apply to the controls and header background
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
			}
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if(header != null) {
                header.setBackgroundColor(toolbarColor);
            }
		}

		applyAccentColor(bodyColor);
	}

	/**
	 * Receives the audio service's local broadcasts while this activity is started. It is
	 * registered in onStart and unregistered in onStop, so events sent while stopped are never
	 * seen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// 2 is the player type this activity puts in its own PLAY and START intents. Any
				// other player type, a missing playlist or item, or the service being on a
				// different index or item resets this screen to the idle look. The seek bar then
				// shows this episode's saved cache position. Example: the service moves to index 4
				// while index 3 is shown, so the bar resets to 0 and then shows index 3's saved
				// position.
				if(playerType != 2 ||
					playlist == null ||
					item == null ||
					playlist.getCurrentIndex() != trackIndex ||
					!item.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					restoreCacheProgress(getCurrentUrl());
					updatePlayPauseButtons(false);
					stopBlink();
					return;
				}
				// The STATE extra must name an AudioService.PlaybackState constant. Enum.valueOf
				// throws on a null or unknown name.
				final AudioService.PlaybackState curState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(curState == AudioService.PlaybackState.Playing);
				CacheStatus cacheState = null;
				// Playing refreshes the seek bar, which also starts the once-a-second updater.
				// Paused makes the time blink, and Stopped resets the bar. Preparing changes only
				// the message, so cacheState stays null and the status text is left alone.
				if(curState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlink();
					cacheState = resolveCacheState(getCurrentUrl(), CacheStatus.PLAYING);
				} else if(curState == AudioService.PlaybackState.Paused) {
					startBlink();
					cacheState = CacheStatus.PAUSED;
				} else if(curState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					cacheState = resolveCacheState(getCurrentUrl(), CacheStatus.STOPPED);
				} else if(curState == AudioService.PlaybackState.Preparing) {
					stopBlink();
					// Check if we're streaming a file that isn't cached
					if(playlist != null) {
						// The buffering message appears only for a remote item that has no cached
						// copy, because a cached file plays without buffering.
						final AudioItem active = playlist.getItem(trackIndex);
						if(active != null && active.isRemote() &&
								(cacheService == null || !cacheService.isAvailable(active.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				if(cacheState != null) {
					updateStatusText(cacheState);
				}
				// The goto-current-track menu item is refreshed only when playback starts.
				if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
					updateGotoTrackMenu();
				}
			}
			else if("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Position updates from the service apply only when its file is the episode shown.
				// isCurrentFile rejects null or empty URIs.
				if(isCurrentFile(fileUri)) {
					// Service is playing the file we want. Set our seekbar position.
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if(seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Always keep cache position up-to-date
					if(cacheService != null) {
						cacheService.setProgress(fileUri, position);
					}
				}
			}
			else if("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do here
			}
			else if("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 is the default when the extra is missing. showTrack ignores any index for
				// which the playlist has no item.
				final int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service holds this
				// activity's playlist.
				if(newTrackIndex != trackIndex && isPlaylistPlayingCurrent()) {
					showTrack(newTrackIndex);
				}
			}
			else if("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// An error is shown only while the service is bound. Without a binding the status
				// line is left unchanged.
				if(audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives cache-service broadcasts. Except for LOADED, every action is dropped unless its URI
	 * equals getCurrentUrl(), so events about other episodes do not touch this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// These are the two cache files that this activity selects with setCurrentFile and
				// preloadFile. Loads of other files do not change the menus.
				if(filename != null &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast18277_cache.dat"))) {
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				// An empty or null URI never matches, because getCurrentUrl() returns "" when
				// nothing is shown.
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				updateDownloadMenuItems();
			}
			else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				// A finished or already-cached download hides the byte progress bar and switches
				// the menus from Download to Delete.
				hideDownloadProgress();
				updateDownloadMenuItems();

				// Mark as cached
				updateStatusText(CacheStatus.DOWNLOADED);
				if(fromUri != null && cacheService != null && playlist != null) {
					// -1 stands for no audio service on this track. Then only the status is set and
					// the stored progress is left untouched.
					int progress = -1;
					// isPlayingThisTrack() is true only with a bound service on this index, so
					// audioService is non-null when getPosition() is called.
					if(isPlayingThisTrack()) {
						progress = audioService.getPosition();
					}
					if(progress != -1) {
						cacheService.updateProgress(fromUri, progress, CacheStatus.DOWNLOADED);
					} else {
						cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				// The "deleted" text is temporary. The runnable below replaces it with the real
				// status after 4500 ms.
				setStatusMessage(context.getString(R.string.status_deleted));

				// Reset status in a short bit
				if(handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Restore the status
							if(audioService != null) {
								if(audioService.isPlaying()) {
									updateStatusText(CacheStatus.PLAYING);
								} else if(audioService.isPaused()) {
									updateStatusText(CacheStatus.PAUSED);
								} else if(cacheService != null) {
									updateStatusText(cacheService.getStatus(getCurrentUrl()));
								}
							} else if(cacheService != null) {
								updateStatusText(cacheService.getStatus(getCurrentUrl()));
							}
							updateDownloadMenuItems();
						}
					}, 4500);
				}

				Toast.makeText(Podcast18277_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
					.show();
			}
			else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				updateStatusText(CacheStatus.CANCELLED);
				updateDownloadMenuItems();
			}
			else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				final String errorText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE extra is shown inside the formatted error string.
				// Otherwise the ERROR label for the status is shown.
				if(errorText != null && errorText.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorText));
				} else {
					updateStatusText(CacheStatus.ERROR);
				}
				updateDownloadMenuItems();
			}
			else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if(fileUri == null || fileUri.length() <= 0 || !fileUri.equals(getCurrentUrl())) {
					return;
				}
				final String statusText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
				if(statusText != null) {
					// The STATUS extra must name a CacheStatus constant, or valueOf throws.
					final CacheStatus status = CacheStatus.valueOf(statusText);
					updateStatusText(status);
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Receives byte-level progress, cancel and error broadcasts from the file downloader, but only
	 * for the URI shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				long bytesProgress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
				long bytesTotal = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
				// When the total size is known, the message shows "x of y" and the progress bar is
				// used. With a total of 0, meaning the size is unknown, only the byte count so far
				// is shown.
				if(bytesTotal > 0) {
					setStatusMessage(TimeFormatter.formatProgress(context, bytesProgress, bytesTotal,
							context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both byte counts go through the same toProgressUnits conversion before being
					// put into the int-based ProgressBar.
					int progress = TimeFormatter.toProgressUnits(bytesProgress);
					int max = TimeFormatter.toProgressUnits(bytesTotal);
					if(downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if(downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						// The bar disappears once progress reaches its maximum, that is, when the
						// download is complete.
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				}
				else {
					setStatusMessage(TimeFormatter.formatProgress(context, bytesProgress, context.getString(R.string.downloading_x_bytesize)));
				}
				updateDownloadMenuItems();
			}
			else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				updateStatusText(CacheStatus.CANCELLED);
				hideDownloadProgress();
				updateDownloadMenuItems();
			}
			else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				final String errorText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if(errorText != null && errorText.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorText));
				} else {
					updateStatusText(CacheStatus.ERROR);
				}
				hideDownloadProgress();
				updateDownloadMenuItems();
			}
		}
	}

	/**
	 * Static flag that gates the Download items in the context menu and every download item in
	 * onPrepareOptionsMenu. It is shared by all instances of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * Set when a bind to the audio service has been requested but has not connected yet. Together
	 * with serviceBound it keeps onStart from binding twice.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * -1 until onCreate resolves the activity index used in analytics event names.
	 */
	int analyticsId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. It is saved under "Track"
	 * in the instance state.
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in onStart and passed to startPlayback by the play button and
	 * the Play context item.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private TextView statusText;
	/**
	 * Next visibility for the current-time text. The blinker flips it on each tick.
	 */
	private boolean statusBlinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
    private int toolbarColor;
	/**
	 * The cache-service counterparts of serviceBound and serviceBinding. cacheStarted is set as
	 * soon as onStart starts and binds the service.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private ProgressBar downloadProgress;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Color for icons and small texts. applyAccentColor overwrites it with a theme or swatch
	 * color.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Static and shared by all instances. It answers isParentReachable for the "material" key.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private View buttonsView;
	/**
	 * Stays false, so onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareItem = false;

	/**
	 * Play button handler. It starts playback in the preferred mode and logs a Play analytics
	 * event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18277");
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

	// Blinks the current time text
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(timeCurrent != null) {
				// Toggle visibility
				timeCurrent.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	// Updates the seekbar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// While paused the runnable still refreshes the bar once but does not reschedule
			// itself. Only the playing state posts the next run 1000 ms later.
			if(seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
				// The bar moves only when the service is on this playlist and this index. Another
				// track's position is never shown on this episode's seek bar.
				boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
				if(isCurrentTrack) {
					int progress = audioService.getPosition();
					if(progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Compares with the playlist's own current index, not the service's index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True whenever the bound service holds this playlist, even if it is on another track or idle.
	 * Stop and rewind use this weaker test.
	 */
	private boolean isPlaylistPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds the service's current index to the playlist check. It says nothing about whether audio
	 * is actually playing.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers compare
	 * against this value, so an empty URI never matches.
	 */
	private String getCurrentUrl() {
		String uri = "";
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}

	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl());
	}

	/**
	 * False while the cache service is unbound. It is also false when the file is already queued,
	 * downloading, downloaded or playing, which prevents a second download of the same URI.
	 */
	private boolean canDownload(String fileUri) {
		if(cacheService == null) {
			return false;
		}
		CacheStatus curState = cacheService.getStatus(fileUri);
		return curState != CacheStatus.QUEUED && curState != CacheStatus.DOWNLOADING && curState != CacheStatus.DOWNLOADED &&
			curState != CacheStatus.PLAYING;
	}

	private boolean isDownloading(String fileUri) {
		if(cacheService == null) {
			return false;
		}
		return cacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if(cacheService == null) {
			return false;
		}
		final CacheStatus curState = cacheService.getStatus(fileUri);
		return curState == CacheStatus.QUEUED || curState == CacheStatus.DOWNLOADING;
	}

	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks up the seek bar again on every call and does nothing until the audio service is bound.
	 * If the service is prepared on this track, the bar takes the service's duration and position.
	 * Otherwise it takes the position saved in the cache.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		String time;
		if(seekBar != null && audioService != null) {
			int progress = 0;

			boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			if(audioService.isPrepared() && isCurrentTrack) {
				// Max and progress come from the service in milliseconds, the same unit
				// TimeFormatter.formatTime and seekTo use.
				seekBar.setMax(audioService.getDuration());
				progress = audioService.getPosition();
				if(progress > 0) {
					seekBar.setProgress(progress);
					time = TimeFormatter.formatTime(progress);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);

				int duration = audioService.getDuration();
				if(duration > 0) {
					time = TimeFormatter.formatTime(duration);
					setTotalTime(time);
				} else {
					setTotalTime("0:00");
				}
				// The updater is scheduled only while playing. A paused service leaves the bar at
				// its last value.
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The service is idle or on another track, so the bar shows where this episode was
				// last left, from the cache.
				AudioItem track = null;
				if(playlist != null) {
					track = playlist.getItem(trackIndex);
				}
				if(cacheService != null && track != null) {
					final int cacheProgress = cacheService.getProgress(track.uri);
					if(cacheProgress > 0) {
						seekBar.setProgress(cacheProgress);
						time = TimeFormatter.formatTime(cacheProgress);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every call, so only one listener is attached at a time.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user pass this test. Programmatic setProgress calls from
					// the updater and the receivers are ignored, so they never feed back into
					// seekTo.
					if(fromUser && audioService != null) {
						boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						// Seeking changes playback only when the service is on this track.
						// Otherwise the new position is just remembered for the next play.
						if(isCurrentTrack) {
							// Move our audio service
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));

						// Always update our cache position
						if(cacheService != null) {
							cacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}
			});
			// The pause button shows only when the service is actually playing this episode.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Acts only when the service is on this track. The PAUSED status goes to the cache first. The
	 * buttons and the blinking change later, when the service broadcasts STATE_CHANGED.
	 */
	private void pausePlayback() {
		boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;

		// Send pause message
		if(isCurrentTrack) {
			if(cacheService != null) {
				cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Picks a path for the shown track. A local file or asset plays at once. A remote non-live
	 * file plays from the cache if it is there. Otherwise it is streamed when the preference is
	 * STREAM, or else downloaded when canDownload allows it. Each play path starts at the seek
	 * bar's position and saves it as the resume point.
	 */
	private void startPlayback(PlayerType preference) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				// When bound, the service is given this playlist and player type 2 before the PLAY
				// intent. The intent's TRACK_INDEX then refers to an item of that playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem track = playlist.getItem(trackIndex);
			if(track != null) {
				if(track.isLocal() || track.isAsset()) {
					// A local file. Let's play it!
					Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(),
						AudioService.class);
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);

					// Save progress so we know where to resume next time
					if(cacheService != null) {
						cacheService.setProgress(track.uri, progress);
					}

					updateStatusText(CacheStatus.PLAYING);

					startAudioService(playIntent);
				}
				else if(!track.type.isLiveStream() && track.isRemote()) {
					if(cacheService != null) {
						boolean isCached = cacheService.isAvailable(track.uri);
						if(isCached) {
							// File exists in cache. Just play it!
							Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(),
								AudioService.class);
							playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);

							// Save progress for next time
							cacheService.setProgress(track.uri, progress);

							// The label shows STREAMING only if the service is already on this
							// file and reports streaming. Otherwise it shows PLAYING.
							updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAudioService(playIntent);
						}
						else if(preference == PlayerType.STREAM) {
							// File is not cached so just send the play request
							Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(),
								AudioService.class);
							playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);

							// Save progress for next time
							cacheService.setProgress(track.uri, progress);

							updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAudioService(playIntent);
						}
						else if(canDownload(track.uri)) {
							// Download the file
							String url = track.uri;
							if(url == null || url.length() <= 0) {
								return;
							}

							// A download needs external storage. The seek position is saved first
							// so the episode can resume from it once the file is in the cache.
							if(StorageUtils.isExternalStorageAvailable()) {
								cacheService.setProgress(track.uri, getSeekProgress());
								boolean startedDownload = cacheService.download(url, true);
								if(!startedDownload) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started so it keeps running, and it is bound if there is no binding yet. When
	 * already bound, the seek bar is refreshed at once. Otherwise onServiceConnected refreshes it
	 * after the bind completes.
	 */
	private void startAudioService(Intent newPlayIntent) {
		startService(newPlayIntent);
		if(!serviceBound) {
			serviceBinding = true;
			bindService(newPlayIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update the seekbar
			updateSeekBar();
		}
	}

	/**
	 * Returns the seek bar position in milliseconds, or 0 if there is no seek bar.
	 */
	private int getSeekProgress() {
		int progress = 0;
		if(getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * Only a saved position above 0 is applied. Callers reset the bar first, so a track without a
	 * saved position shows 0:00.
	 */
	private void restoreCacheProgress(String fileUri) {
		if(cacheService != null) {
			int progress = cacheService.getProgress(fileUri);
			if(progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The buttons container also switches its click
	 * listener, so tapping it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * STOPPED and READY show an empty status line. Every other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				// Use default status message
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String newText) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(newText);
		}
	}

	/**
	 * Reports NONE while the cache service is unbound, so callers treat an unbound cache like an
	 * uncached file.
	 */
	private CacheStatus getCacheState(String fileUri) {
		if(cacheService != null) {
			return cacheService.getStatus(fileUri);
		}
		return CacheStatus.NONE;
	}

	private void updateCacheStatus(String fileUri) {
		if(cacheService != null) {
			// Update our indicator
			CacheStatus status = cacheService.getStatus(fileUri);
			updateStatusText(status);
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String duration) {
		if(timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotal != null) {
			timeTotal.setText(duration);
		}
	}

	private void setCurrentTime(String duration) {
		if(timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrent != null) {
			timeCurrent.setText(duration);
		}
	}

	private void startBlink() {
		if(blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Only acts once timeCurrent has been looked up. It forces the text visible, because the
	 * blinker may have left it hidden.
	 */
	private void stopBlink() {
		if(blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the bound service's current state without waiting for a broadcast, using the same
	 * rules as the STATE_CHANGED handler. If the service is on another track, this episode shows
	 * as stopped and its status text is left alone.
	 */
	private void syncWithService() {
		if(audioService != null) {
			if(!isPlayingThisTrack()) {
				// The service is on another track; this one shows as not playing.
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState curState = audioService.getState();
			CacheStatus cacheState = null;
			if(curState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				cacheState = resolveCacheState(getCurrentUrl(), CacheStatus.PLAYING);
			} else if(curState == AudioService.PlaybackState.Paused) {
				startBlink();
				cacheState = CacheStatus.PAUSED;
			} else if(curState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				cacheState = resolveCacheState(getCurrentUrl(), CacheStatus.STOPPED);
			} else if(curState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				// Check if we're streaming a file that isn't cached
				if(playlist != null) {
					final AudioItem active = playlist.getItem(trackIndex);
					if(active != null && active.isRemote() &&
							(cacheService == null || !cacheService.isAvailable(active.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			if(cacheState != null) {
				updateStatusText(cacheState);
			}
		}
	}

	/**
	 * Central refresh for a track. An index with no item is ignored and keeps the old trackIndex.
	 * Otherwise it fills the texts, then sets the times and the seek position, the menus and the
	 * service state, in that order.
	 */
	private void showTrack(int newTrackIndex) {
		if(playlist != null) {
			final AudioItem newTrack = playlist.getItem(newTrackIndex);
			if(newTrack != null) {
				trackIndex = newTrackIndex;

				// Get track details
				String title = newTrack.title;
				String stream = newTrack.uri;
				String description = newTrack.description;
				String artist = "";
				String date = "";
				if(newTrack.date != null && newTrack.date.length() > 0) {
					Date dtPublish = DateParser.parse(newTrack.date);
					final Date now = new Date();
					if(dtPublish != null) {
						// Display date as 'xx days ago'
						date = DateUtils.getRelativeTimeSpanString(dtPublish.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// Display raw date
						date = newTrack.date;
					}
				}

				// Find UI controls
				TextView titleText = (TextView)findViewById(R.id.title_text);
				TextView trackText = (TextView)findViewById(R.id.track_text);
				TextView dateText = (TextView)findViewById(R.id.date_text);
				TextView desc = (TextView)findViewById(R.id.description_text);
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);

				// Set metadata
				if(titleText != null) {
					titleText.setText(title);
				}

				// Set track index and count
				String trackCount;
				// The string gets the 1-based position and the playlist size. For example, index 0
				// in a 12-item playlist passes 1 and 12.
				if(trackIndex != -1 && playlist != null) {
					trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(trackText != null) {
						trackText.setText(trackCount);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if(trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				// Set date
				if(date != null && date.length() > 0) {
					if(dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if(dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				// Set description
				if(desc != null) {
					// A null description is replaced by the no_description text. An empty one is
					// shown as it is.
					if(description == null) {
						description = getString(R.string.no_description);
					}
					desc.setText(description);
				}

				// Set artist
				if(artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Update downloads UI
				updateCacheStatus(stream);

				// Hide the progress indicator unless this file is downloading
				if(getCacheState(stream) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set times
				if(newTrack.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(newTrack.duration));
					if(getSeekBar() != null) {
						seekBar.setMax(newTrack.duration * 1000);
					}
				}

				// Get last progress
				resetSeekBar();
				restoreCacheProgress(stream);

				updateGotoTrackMenu();
				updateDownloadMenuItems();
				// Runs last so that a service playing this track overrides the restored cache
				// position with its live one.
				syncWithService();

				// Track navigation
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18277_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Only visibilities that actually change are written, and the options menu is invalidated only
	 * then. onPrepareOptionsMenu recomputes the same items each time the menu is prepared.
	 */
	private void updateDownloadMenuItems() {
		boolean canDownload = false;
		boolean refreshRequired = false;
		if(cacheService != null && playlist != null) {
			// Check if we are currently downloading or queued
			final String currentUris = getCurrentUrl();
			boolean canCache = false;
			AudioItem track = playlist.getItem(trackIndex);
			// Caching is possible only for a remote track with no cached copy yet.
			if(track != null && track.isRemote() && !cacheService.isAvailable(currentUris)) {
				canCache = true;
			}
			if(downloadItem != null) {
				final boolean initialState = downloadItem.isVisible();
				canDownload = canCache && canDownload(currentUris);
				if(initialState != canDownload) {
					downloadItem.setVisible(canDownload);
					refreshRequired = true;
				}
			}
			if(cancelDownloadItem != null) {
				final boolean initialState = cancelDownloadItem.isVisible();
				// Here Cancel is visible only while the file is DOWNLOADING. onPrepareOptionsMenu
				// also shows it for QUEUED.
				final boolean canCancelDownload = canCache && isDownloading(currentUris);
				if(initialState != canCancelDownload) {
					cancelDownloadItem.setVisible(canCancelDownload);
					refreshRequired = true;
				}
			}
			if(deleteItem != null) {
				final boolean initialState = deleteItem.isVisible();
				// Delete is offered only for a remote track whose file is already in the cache.
				final boolean canDelete = track != null && track.isRemote() && cacheService.isAvailable(getCurrentUrl());
				if(initialState != canDelete) {
					deleteItem.setVisible(canDelete);
					refreshRequired = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshRequired = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshRequired = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				// canDownload is still false in this branch, so this hides the delete item.
				deleteItem.setVisible(canDownload);
				refreshRequired = true;
			}
		}

		if(refreshRequired) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Wires the views and the analytics id. The playlist field is still null on a new instance, so
	 * the track index restored here is displayed later by onStart, which fetches the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast18277_activity_title);

        // Inject new layout
        ViewStub vsContent = (ViewStub)findViewById(R.id.music_controls);
        if(vsContent != null) {
            // The stub is swapped for the episode controls layout before inflate, so the controls
            // appear in place of the stub.
            vsContent.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated controls keep whatever id their own layout
            // gives them, instead of taking over the stub's music_controls id.
            vsContent.setInflatedId(View.NO_ID);
            View playControls = vsContent.inflate();
            if(playControls == null) {
                // Hide the stub if nothing was inflated
                vsContent.setVisibility(View.GONE);
            }
        }

		// Get references to UI
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons container opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get id for analytics
		if(analyticsId == -1) {
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast18277");
		}

		if(savedInstanceState != null) {
			// getInt returns 0 if the key is missing. onSaveInstanceState always writes the key,
			// so a restored bundle carries the saved index, -1 included.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// First load. Set contents and get playlist reference.
		if(playlist != null && trackIndex == -1) {
			// Get passed data
			Intent intent = getIntent();
			if(intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Get reference to current playlist
				playlist = Podcast18277_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initial color
		applyAccentColor(-1);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Fetches the playlist, shows the track, reads the play mode, then binds both services and
	 * registers the receivers. onStop undoes each step, so every start binds and registers afresh.
	 */
	@Override
	public void onStart() {
		super.onStart();

        if(playlist == null) {
            // Get the current playlist if we don't have one yet
            playlist = Podcast18277_PlaylistManager.getCurrentPlaylist();
        }

        // Update the UI with the track
        if(playlist != null) {
	        // A known trackIndex wins over the launch intent. The TRACK_INDEX extra is used only
	        // on the first display.
	        if(trackIndex != -1) {
		        showTrack(trackIndex);
	        } else {
		        Intent intent = getIntent();
		        if(intent != null) {
			        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			        // Update the UI with the track
			        if(newTrackIndex != -1) {
				        showTrack(newTrackIndex);
			        }
		        }
	        }
        }
		playMode = PodcastPreferences.getPlayMode(this);

        // Start the audio service
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the cache service
        if(!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // BIND_IMPORTANT raises the service's priority to that of this foreground client while
            // the binding lasts.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast18277_cache.dat");
        }

		// Setup broadcast receivers
		if(audioReceiver == null) {
			IntentFilter audioBroadcastFilter =
				new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			audioBroadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioBroadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			audioBroadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			audioBroadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioBroadcastFilter);
			}
		}

		if(downloadReceiver == null) {
			IntentFilter downloadBroadcastFilter =
				new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			downloadBroadcastFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			downloadBroadcastFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			downloadBroadcastFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			downloadBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if(downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, downloadBroadcastFilter);
			}
		}

		if(cacheReceiver == null) {
			IntentFilter cacheBroadcastFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			cacheBroadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			cacheBroadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheBroadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			cacheBroadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			cacheBroadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			cacheBroadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			cacheBroadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			cacheBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheBroadcastFilter);
			}
		}

		// Until the audio service connects, audioService is null and this does nothing.
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Reuses this instance for a new launch. The playlist is replaced only when the manager has
	 * one, and the shown track changes only for a valid TRACK_INDEX extra.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast18277_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Update the UI with the track
			if(newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);

		// Save current track index
		saveState.putInt("Track", trackIndex);
	}

	/**
	 * Asks the cache to save, unbinds both services, unregisters the three receivers and resets
	 * the bind flags so that onStart binds again.
	 */
	@Override
	public void onStop() {
		super.onStop();

        AudioCacheService.requestCacheSave(this, cacheService);
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

		// The cached view references are dropped. The lazy lookups in updateStatusText,
		// setStatusMessage and getSeekBar fetch them again.
		statusText = null;
		seekBar = null;
	}

    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder. If its reference returns null, the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if(audioService == null) {
				return;
			}
            serviceBound = true;
            // Update the seekbar
            updateSeekBar();
			if(playlist != null) {
				// Check if we need to replace our playlist
				Playlist newPlaylist = audioService.getPlaylist();
				// Reconciles the playlists. If the service holds the same playlist, its instance
				// is adopted so both share one current index. If it holds a different playlist and
				// is idle, this playlist replaces it. If it is preparing, playing or paused with
				// another playlist, it is left alone.
				if(newPlaylist != null && newPlaylist.size() != 0) {
					if(playlist.isSamePlaylist(newPlaylist)) {
						// Our playlists are a match. Use the service's reference.
						playlist = newPlaylist;
					}
					else if(newPlaylist.state != AudioService.PlaybackState.Preparing &&
							newPlaylist.state != AudioService.PlaybackState.Playing &&
							newPlaylist.state != AudioService.PlaybackState.Paused) {
						// Our playlists do not match. Use our playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// A service with no playlist or an empty one simply takes this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Fix play/pause options in toolbar
				supportInvalidateOptionsMenu();

				// Check if this is the currently paused track
				if(audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameAs(audioService.getCurrentItem())) {
						// Blink the display while paused
						startBlink();
					}
				}
			} else {
				// Check if service is running and has a playlist assigned from this app
				Playlist newPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist, but
				// only when that playlist has items, the player type is 2, and the playlist names
				// this activity class exactly or by a fragment contained in its name.
				if(newPlaylist != null && newPlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					// Audio service has a playlist. Check if we should load it.
					String currentClassName = getClass().getName();
					boolean playlistMatches = (currentClassName.equals(newPlaylist.activityClassName)) ||
							(currentClassName.contains(newPlaylist.classNameFragment));
					if(playlistMatches) {
						// Update the UI
						playlist = newPlaylist;
						showTrack(playlist.getCurrentIndex());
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

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects and preloads this activity's two cache files. Then it shows the cache status
            // and the saved position for the shown track, unless the audio service is on that
            // track, in which case its live position is kept.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            if(cacheService != null) {
				// Set our file
				cacheService.setCurrentFile("audio_cache.dat");
	            cacheService.preloadFile("Podcast18277_cache.dat");

                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if(track != null) {
                        updateCacheStatus(track.uri);

                        // Get last progress
                        boolean restoreProgress = true;
                        if(audioService != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                            if(isCurrentTrack) {
                                restoreProgress = false;
                            }
                        }
                        if(restoreProgress) {
                            restoreCacheProgress(track.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

	/**
	 * Built fresh on each long press from the current service and cache state. Nothing is added
	 * while either the cache service or the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu == null) {
			return;
		}

		// Setup menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Download and stream options
		if(cacheService != null && playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if(track == null || !track.isRemote() || cacheService.isAvailable(getCurrentUrl())) {
				// Not downloadable or already cached
				if(audioService == null) {
					if(!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY,R.string.audio_context_menu_play);
					}
				} else {
					// Add play item
					if(!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY,R.string.audio_context_menu_play);
					}
					if(isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE,R.string.audio_context_menu_pause);
					}
					if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_STOP,R.string.audio_context_menu_stop);
					}
				}
			} else {
				// File is not cached and ready
				if(downloadEnabled && canDownload(getCurrentUrl())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD,R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,R.string.audio_context_menu_cancel_download);
				}
				final CacheStatus status = cacheService != null ? cacheService.getStatus(getCurrentUrl()) : CacheStatus.NONE;
				// Stream is offered only while the file is not already streaming, downloading,
				// downloaded, playing or paused.
				final boolean canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
				if(canStream) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM,R.string.audio_context_menu_stream);
				}
				// Pause and stop menu items
				if(isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE,R.string.audio_context_menu_pause);
				}
				if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_STOP,R.string.audio_context_menu_stop);
				}
			}

			// Rewind menu item
			if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND,R.string.audio_context_menu_rewind);
			}

			// Delete menu item
			if(cacheService.isAvailable(getCurrentUrl())) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_DELETE,R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if no item with this id is in the menu yet, so repeated branches do not
	 * duplicate entries. The group and the order are both 0.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, final int itemId, final int titleId) {
		MenuItem item = menu.findItem(itemId);
		if(item == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Each handled id returns true. Any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case CONTEXT_MENU_STREAM: {
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast18277");
			}
			return true;
			// With the cache service bound, it is called directly. Otherwise a DOWNLOAD intent
			// starts the service with the URI and AUTOPLAY set to false.
			case CONTEXT_MENU_DOWNLOAD: {
				// Send download request
				if(cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				// Send download request
				if(playlist != null) {
					// Setup play pending intent that is used when download completes
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						int requestCode = RequestCodes.next();
						// The pending intent replays this track from this playlist. It is handed
						// to the cache service, with AUTOPLAY set to true, so playback can start
						// when the download completes.
						PendingIntent playPendingIntent = Podcast18277.buildPlayPendingIntent(this, playlist,
								trackIndex, audioItem.title, requestCode);
						if(cacheService != null) {
							cacheService.startDownload(getCurrentUrl(), false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast18277");
					}
				}
			}
			return true;
			case CONTEXT_MENU_PLAY: {
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast18277");
			}
			return true;
			case CONTEXT_MENU_PAUSE: {
				if(isPlayingThisTrack()) {
					pausePlayback();
				}
			}
			return true;
			case CONTEXT_MENU_STOP: {
				// Send stop request to audio service
				if(isPlaylistPlayingCurrent()) {
					Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
			return true;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if(cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case CONTEXT_MENU_DELETE: {
				if(cacheService != null) {
					cacheService.deleteDownload(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
			}
			return true;
			case CONTEXT_MENU_REWIND: {
				// The service seeks to 0 and the playlist's current item gets a saved position of
				// 0. The seek bar resets only when the service is on this episode.
				if(isPlaylistPlayingCurrent()) {
					// Send rewind request to audio service
					audioService.seekTo(0);

					// Save progress in cache
					if(cacheService != null && playlist != null) {
						AudioItem active = playlist.getCurrentItem();
						if(active != null) {
							cacheService.setProgress(active.uri, 0);
						}
					}

					// Update our UI if the service is playing this track
					if(getSeekBar() != null && isPlayingThisTrack()) {
						// Reset the seek bar
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Context menu item ids. They are all distinct, so onContextItemSelected can switch on them
	 * and addMenuItemIfMissing can detect duplicates.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_STREAM = 14;
	// Local menu
	private MenuItem gotoTrackItem;
	/**
	 * Set in onCreateOptionsMenu and null before the menu exists. updateDownloadMenuItems and
	 * updateGotoTrackMenu skip any item that is still null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// showShareItem is false, so the share item is removed and never shown in the toolbar.
		if(showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove share options so it does not appear
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputed every time the menu is prepared. Goto is shown when the service holds this
	 * playlist and its current index is set and differs from the shown index. All download items
	 * are hidden while downloads are disabled or the cache or the playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				final boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isNewTrack = false;
				final int currTrackIndex = playlist.getCurrentIndex();
				if(matches) {
					isNewTrack = currTrackIndex != -1 && currTrackIndex != trackIndex;
				}
				gotoTrackItem.setVisible(isNewTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if(!downloadEnabled || cacheService == null || playlist == null) {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			// Get audio item
			final String fromUri = getCurrentUrl();
			AudioItem track = playlist.getItem(trackIndex);
			boolean canCache = false;
			if(track != null && track.isRemote() && !cacheService.isAvailable(fromUri)) {
				canCache = true;
			}
			if(downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(fromUri));
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(fromUri));
			}
			if(deleteItem != null) {
				deleteItem.setVisible(track != null && track.isRemote() && cacheService.isAvailable(getCurrentUrl()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Shows the playlist's current track. A toast explains when there is no current track
			// or no playlist.
			case R.id.goto_current_track: {
				// Open our current track
				int errorId;
				if(playlist != null) {
					final int curTrackIndex = playlist.getCurrentIndex();
					if(curTrackIndex != -1) {
						showTrack(curTrackIndex);
						return true;
					}
					errorId = R.string.no_current_track;
				} else {
					errorId = R.string.error_no_playlist;
				}

				Toast.makeText(this, errorId, Toast.LENGTH_LONG)
						.show();
			}
			return true;
			case R.id.stop: {
				if(isPlaylistPlayingCurrent()) {
					// Send stop request to audio service
					Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
			return true;
			case R.id.rewind:
			if(isPlaylistPlayingCurrent()) {
				// Send rewind request to audio service
				audioService.seekTo(0);

				// Save progress in cache
				if(cacheService != null && playlist != null) {
					AudioItem active = playlist.getCurrentItem();
					if(active != null) {
						cacheService.setProgress(active.uri, 0);
					}
				}

				// Update our UI if the service is playing this track
				if(getSeekBar() != null && isPlayingThisTrack()) {
					// Reset the seek bar
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
			case R.id.delete: {
				// Send delete request
				if(cacheService != null) {
					cacheService.deleteDownload(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
			}
			return true;
			case R.id.download: {
				// Send download request
				if(cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
			case R.id.cancel_download:
				if(cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case R.id.share: {
				// Build message
				String message = "";

				// Start with the screen title
				String title = getTitle().toString();

				// Append details to this message
				if(playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if(track != null) {
						title = track.title;
						String author = track.author;
						String vendor = track.album;
						String date = track.date;
						boolean haveAuthor = author != null && author.length() > 0;
						boolean haveVendor = vendor != null && vendor.length() > 0;
						boolean showDate = date != null && date.length() > 0;
						if(haveAuthor || haveVendor || showDate) {
							title += " (";
							if(haveAuthor) {
								title += author;
								if(haveVendor) {
									title += ", " + vendor;
								}
								if(showDate) {
									Date when = DateParser.parse(date);
									if(when != null) {
										title += ", " + DateUtils.formatDateTime(this, when.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(haveVendor) {
								title += vendor;
								if(showDate) {
									Date when = DateParser.parse(date);
									if(when != null) {
										title += ", " + DateUtils.formatDateTime(this, when.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(showDate) {
								Date when = DateParser.parse(date);
								if(when != null) {
									title += DateUtils.formatDateTime(this, when.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						message = title + " ";
						message += track.uri;
					}
					// If the playlist exists but has no item at trackIndex, the message is still
					// empty and the shared title becomes "". Without a playlist, the screen title
					// is shared.
					title = message;
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The text is wrapped in the listening_to string and offered to any app that
				// accepts plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
			return true;
			case R.id.preferences:
				Intent preferenceIntent = new Intent(Podcast18277_Episode.this, PodcastPreferences.class);
				startActivity(preferenceIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void updateGotoTrackMenu() {
		// Check if menu item should be enabled
		if(gotoTrackItem != null) {
			boolean oldState = gotoTrackItem.isVisible();
			// Goto is needed when the bound service holds this playlist and the playlist's current
			// index differs from the shown track. The toolbar is redrawn only when the visibility
			// changes.
			boolean gotoNeeded = audioService != null && trackIndex != -1 && isPlaylistPlayingCurrent() && !isCurrentTrack();
			if(oldState != gotoNeeded) {
				// The goto menu item needs to be shown or hidden. Redraw toolbar.
				gotoTrackItem.setVisible(gotoNeeded);
				supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Closes this activity explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}
}
