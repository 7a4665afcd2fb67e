/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel, delete or share it. Each onStart binds two services: AudioService for
 * playback and AudioCacheService for cached copies and saved positions. It also registers three
 * local broadcast receivers, and onStop unbinds and unregisters all of them. trackIndex picks the
 * episode, and showTrack fills the views from it. Receivers compare incoming URIs or playlist
 * items with getCurrentFile(), so only news about this episode changes the status text, seek bar,
 * buttons and menus. Playback commands go to AudioService as startService Intents, and positions
 * are saved in the cache service, keyed by item URI.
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
 * The base activity calls the overridden hooks further down, such as onToolbarSwatchReady,
 * setContentView and the analytics getters. Those overrides return fixed values or apply colours
 * to this layout.
 */
public class Podcast12457_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate looks it up through AppUtils. showTrack uses it to build the
	 * analytics label for the activity name.
	 */
	int activityIndex = -1;
	/**
	 * Index into playlist of the episode on screen, where -1 means none yet. It is saved under
	 * "Track" and compared with audioService.currentTrackIndex to decide whether the service's
	 * state belongs to this screen.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of promoting it to an
	 * always-shown action.
	 */
	private boolean shareEnabled = false;
	/**
	 * Gates the Download entries of the context menu and every cache item in onPrepareOptionsMenu.
	 * Being static, it is shared by all instances of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * Starts as STREAM and is reloaded from PodcastPreferences in every onStart. The play button
	 * and the context menu's Play entry pass it to playItem.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private View buttonsView;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private AudioService audioService;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView statusText;
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();
	/**
	 * True only after onServiceConnected obtained a non-null service. onServiceDisconnected and
	 * onStop set it false again.
	 */
	private boolean audioServiceBound;
	/**
	 * Marks a bind already requested, so onStart and startAndBind do not bind twice while the
	 * connection is pending. onStop clears it so the next start rebinds.
	 */
	private boolean audioBindRequested;
	private TextView currentTimeView;
	private ProgressBar downloadProgress;
	private TextView totalTimeView;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheConnection when the binder arrives. Together with cacheStarted it keeps onStart
	 * from starting and binding the cache service more than once per start/stop cycle.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Null until onCreateOptionsMenu captures it, so every visibility update checks for null
	 * first.
	 */
	private MenuItem gotoCurrentItem;
	/**
	 * Tint and text colour used until applyTextColor replaces it with a colour from the toolbar
	 * theme or the swatch callback.
	 */
	private int textColor = 0xdfffffff;

	/**
	 * Download, cancel and delete items captured from the options menu. updateCacheMenu and
	 * onPrepareOptionsMenu toggle their visibility from the cache status.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Bound to the thread that constructs the activity. The DELETED broadcast uses it to clear the
	 * "deleted" status after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on each tick of the blinker runnable, so the current time alternates between visible
	 * and invisible while playback is paused.
	 */
	private boolean blinkVisible;
	private Blinker blinker;
	
	private int swatchColor;

	/**
	 * Looks the bar up once and caches it in the field. onStop clears the field, so the first call
	 * after a restart looks it up again. Callers then use seekBar directly after a non-null
	 * result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache service's status for the file over the given default. The default is kept
	 * when no service is bound or the cache reports NONE. Example: with a default of PLAYING and a
	 * cache status of DOWNLOADED, the result is DOWNLOADED; with a cache status of NONE, it is
	 * PLAYING.
	 */
	private CacheStatus resolveStatus(String currentFile, CacheStatus status) {
		CacheStatus cs;
		if (audioCacheService != null)
			cs = audioCacheService.getStatus(currentFile);
		else
			cs = CacheStatus.NONE;
		if (cs != CacheStatus.NONE)
			status = cs;
		return status;
	}

	private void applyTextColor(int color) {
		// -1 is a sentinel meaning "take the colour from the toolbar theme". If that attribute
		// does not resolve (resId 0), textColor keeps its previous value.
		if (color == -1) {
			// Derive text color from toolbar theme.
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context themedContext = ThemeUtils.createThemedContext(this, resId);
				textColor = ThemeUtils.getTextColor(themedContext);
			}
		} else
			textColor = color;

		// SRC_IN keeps only the icon's shape and fills it with textColor. Each lookup is
		// null-checked because the controls come from a ViewStub that may not have inflated.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(textColor);
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(textColor);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(textColor);

		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(textColor);
		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null)
			date.setTextColor(textColor);
	}

	/**
	 * A swatch of -1 leaves the header and controls backgrounds unchanged. The color argument goes
	 * straight to applyTextColor, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(swatchColor);

		}
		applyTextColor(color);
	}

	/**
	 * startService delivers the PLAY intent every time, and the same intent is used to bind.
	 * Binding happens only when not yet bound. When already bound, the seek bar is refreshed here,
	 * because onServiceConnected will not run again.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection,
					android.content.Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Plays the episode at trackIndex. Local and embedded items play directly. Remote items play
	 * from the cache if already cached, stream when playerType is STREAM, and otherwise start a
	 * download. Nothing happens if setCurrentIndex fails or the item is unavailable.
	 */
	private void playItem(PlayerType playerType) {
		if (playlist != null && playlist.setCurrentIndex(trackIndex)) {
			// The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX
			// extra indexes into the same list. playerType 2 matches the PLAYER_TYPE extra sent
			// below and the value the STATE_CHANGED receiver requires.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local and asset items go to the direct-play branch at the end. Live streams and
				// non-remote items in this branch fall through without any action.
				if (!item.isLocal() && !item.isAsset()) {
					if (!item.type.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							// Already in the cache: play the cached copy
							if (audioCacheService.isAvailable(item.uri)) {
								Intent intent = new Intent(
										"com.mivorio.dev430593.app476307.audio.action.PLAY",
										null, getApplicationContext(),
										AudioService.class);
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
										trackIndex);
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
										2);
								// Playback resumes where the bar stands. For example, with the bar
								// at 90000 the intent carries SEEK_TO 90000, and the same value is
								// saved as the item's progress in the cache.
								int seekPosition = getSeekPosition();
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.SEEK_TO",
										seekPosition);
								audioCacheService.setProgress(item.uri,
										seekPosition);
								// Shows STREAMING only if the service is already on this file and
								// streaming it. Otherwise the cached copy is about to play, so
								// PLAYING is shown.
								setStatusText(audioService != null
										&& isCurrentFile(audioService
												.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheStatus.STREAMING
										: CacheStatus.PLAYING);
								startAndBind(intent);
								return;
							}
							// Reached only when the item is not yet cached. The caller chose
							// streaming, so the service fetches the remote URI itself.
							if (playerType == PlayerType.STREAM) {
								Intent intent = new Intent(
										"com.mivorio.dev430593.app476307.audio.action.PLAY",
										null, getApplicationContext(),
										AudioService.class);
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
										trackIndex);
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
										2);
								int seekPosition = getSeekPosition();
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.SEEK_TO",
										seekPosition);
								audioCacheService.setProgress(item.uri,
										seekPosition);
								// The opposite choice of the cached branch: PLAYING only if the
								// service on this file reports playing from cache, STREAMING
								// otherwise.
								setStatusText(audioService != null
										&& isCurrentFile(audioService
												.getCurrentItem().uri)
										&& audioService.isPlayingFromCache() ? CacheStatus.PLAYING
										: CacheStatus.STREAMING);
								startAndBind(intent);
								return;
							}
							// Not streaming: download the file first
							if (canDownload(item.uri)) {
								String url = item.uri;
								if (url != null && url.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										// The seek bar position is saved before the download
										// starts, so the saved progress is kept for this URI. A
										// false return from download is reported with a toast.
										audioCacheService.setProgress(
												item.uri, getSeekPosition());
										if (!audioCacheService.download(url,
												true))
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										return;
									}
									// Only reached when external storage is unavailable; the
									// method then returns without downloading.
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Without a bound cache service a remote item can neither stream nor
							// download from here, so only this toast appears.
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local and asset items play directly. The cache service is optional here and
					// only records the start position when present.
					Intent intent = new Intent(
							"com.mivorio.dev430593.app476307.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
							2);
					int seekPosition = getSeekPosition();
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.SEEK_TO",
							seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					setStatusText(CacheStatus.PLAYING);
					startAndBind(intent);
				}
			}
		}
	}

	/**
	 * Both the blinker and the cached time view must exist. The view is made visible again because
	 * the blink may stop during its hidden phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Skips ids already present, because onCreateContextMenu can reach the same entry, such as 16
	 * or 17, from more than one branch.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId,
			int stringResId) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, stringResId);
	}

	/**
	 * The bar is filled from one of two sources. When the service is prepared and on this track,
	 * the max and position come from the service. Otherwise the position comes from the cache's
	 * saved progress for the item. The listener is reinstalled on every call, and the play/pause
	 * buttons are synced at the end.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean matchingPlaylist = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean matchingTrack = matchingPlaylist
					&& audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && matchingTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition;
				String position;
				seekPosition = audioService.getPosition();
				// Zero or negative positions are shown as 0:00. Example: 75000 ms is formatted by
				// formatTime.
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					position = TimeFormatter.formatTime(seekPosition);
				} else {
					seekBar.setProgress(0);
					position = "0:00";
				}
				setCurrentTime(position);
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration)
						: "0:00");
				// Starts the once-a-second progressUpdater chain only while audio is actually
				// playing; a paused track shows a static position.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem item;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				else
					item = null;
				// With no cache service or no item, the bar is simply zeroed, and the time text
				// keeps whatever it showed before.
				if (audioCacheService != null && item != null) {
					String position;
					int pos = audioCacheService
							.getProgress(item.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						position = TimeFormatter.formatTime(pos);
					} else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTime(position);
				} else
					seekBar.setProgress(0);
			}

			// Only user drags act. The service is seeked only when it is on this track. The
			// position is always saved in the cache, so a later playItem starts from the dragged
			// point through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean matchingPlaylist = playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean matchingTrack = matchingPlaylist
								&& audioService.currentTrackIndex == trackIndex;
						if (matchingTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
							audioCacheService
									.setProgress(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Shows the pause button only when the service is playing this exact track of this
			// playlist.
			setPlayingState(audioService.isPlaying() && matchingTrack);
		}
	}
	
	/**
	 * Caches the progress bar lookup the same way as the other view getters, then hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());
		return false;
	}

	/**
	 * Checks only the playlist's own current index, not the service. updateMenuVisibility uses it
	 * to decide whether "go to current" is useful.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service is on this playlist and this track, even if it is paused or stopped.
	 * Several callers add their own isPlaying checks.
	 */
	private boolean isTrackPlaying() {
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
		return false;
	}

	/**
	 * Returns false with no cache service. Any status other than QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING, including NONE, allows a new download.
	 */
	private boolean canDownload(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheStatus cacheStatus = audioCacheService
				.getStatus(currentFile);
		if (cacheStatus == CacheStatus.QUEUED
				|| cacheStatus == CacheStatus.DOWNLOADING
				|| cacheStatus == CacheStatus.DOWNLOADED
				|| cacheStatus == CacheStatus.PLAYING)
			return false;
		return true;
	}

	/**
	 * Used for the cancel entries. A queued file can be cancelled here, while updateCacheMenu's
	 * cancel item relies on isDownloading alone.
	 */
	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheStatus cacheStatus = audioCacheService
				.getStatus(currentFile);
		if (cacheStatus != CacheStatus.QUEUED
				&& cacheStatus != CacheStatus.DOWNLOADING)
			return false;
		return true;
	}

	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheStatus cacheStatus = audioCacheService
				.getStatus(currentFile);
		if (cacheStatus != CacheStatus.DOWNLOADING)
			return false;
		return true;
	}

	/**
	 * Rejects null and empty names, so the "" that getCurrentFile returns when there is no item
	 * never counts as a match.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0
				&& fileName.equals(getCurrentFile());
	}

	/**
	 * Writes free text, such as download byte counts, error messages or "buffering". setStatusText
	 * instead writes the label of a CacheStatus.
	 */
	private void showStatus(String msg) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(msg);
	}

	private void setStatusText(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the status line. Every other status shows its label from
			// CacheStatus.getLabel.
			if (status == CacheStatus.STOPPED
					|| status == CacheStatus.READY)
				statusText.setText("");
			else {
				String txt = status.getLabel(this);
				statusText.setText(txt);
			}
		}
	}

	private CacheStatus getCacheStatus(String currentFile) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(currentFile);
		return CacheStatus.NONE;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. That is why the broadcast
	 * handlers check length before comparing URIs.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private void updateCacheStatus(String currentFile) {
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(currentFile));
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding buttons view gets the
	 * matching listener, so a tap on it does the same as the visible button.
	 */
	private void setPlayingState(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		if (playButton != null)
			playButton
					.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton
					.setVisibility(isPlaying ? View.VISIBLE
							: View.GONE);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Resets only what is on screen; the position saved in the cache for this file is left
	 * unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing if the index has no item, so trackIndex keeps its old value. Otherwise it
	 * adopts the index and fills the views. It then updates status, progress, menus and playback
	 * state, in that order.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;
				String title = item.title;
				String description = item.description;
				String date = "";
				// A date that DateParser can read is shown relative to now, in minute resolution
				// with abbreviated units and month. An unreadable date string is shown as it is.
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser
							.parse(item.date);
					CharSequence relativeDate;
					Date now = new Date();
					if (pubDate != null) {
						relativeDate = DateUtils.getRelativeTimeSpanString(
								pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeDate.toString();
					} else
						date = item.date;
				}
				// The artist stays empty here, so the artist heading, line and text are always
				// hidden by the branch below.
				String artist = "";

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				TextView trackText = (TextView) findViewById(R.id.track_text);
				// Shows a one-based position: index 0 in a 12-item playlist passes 1 and 12 to the
				// x_of_y string.
				if (trackIndex != -1 && playlist != null) {
					String trackTxt = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackTxt);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null)
					trackText.setVisibility(View.GONE);

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null)
					dateText.setVisibility(View.GONE);

				TextView descText = (TextView) findViewById(R.id.description_text);
				if (descText != null)
					descText.setText(description != null ? description
							: getString(R.string.no_description));

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				updateCacheStatus(item.uri);
				// The download progress bar stays visible only while this file is actively
				// downloading. Progress broadcasts then update it.
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				// item.duration is scaled by 1000 to match the millisecond positions set on the
				// bar. For example, 1800 gives a max of 1,800,000. A duration of 0 leaves the
				// total time and max unchanged.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// The saved progress is restored first. refreshPlaybackState then runs last, so a
				// live service on this track overrides it with the current state.
				restoreProgress(item.uri);
				updateMenuVisibility();
				updateCacheMenu();
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast ("
						+ AppUtils.getActivityName(this, activityIndex) + ")",
						"Show Track", title);
			}
		}
	}

	/**
	 * Shows "go to current track" when the service plays this playlist but the playlist's current
	 * index differs from the shown track. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateMenuVisibility() {
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1
					&& isPlayingPlaylist() && !isCurrentTrack();
			if (currentVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reproduces the STATE_CHANGED handler for the service's current state. This lets a screen
	 * opened mid-playback show the right buttons, blink and status without waiting for a
	 * broadcast.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			if (!isTrackPlaying()) {
				// The service is on another track; this one shows as not playing.
				setPlayingState(false);
				stopBlinking();
				return;
			}
			setPlayingState(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				CacheStatus cs = resolveStatus(getCurrentFile(),
						CacheStatus.PLAYING);
				setStatusText(cs);
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				CacheStatus cs = resolveStatus(getCurrentFile(),
						CacheStatus.STOPPED);
				setStatusText(cs);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null
								|| !audioCacheService.isAvailable(item.uri))
							showStatus(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * "enabled" means the item is remote and has no cached copy. Example: a remote, uncached file
	 * in DOWNLOADING state hides Download, shows Cancel and hides Delete. The menu is invalidated
	 * only if any item's visibility changed.
	 */
	private void updateCacheMenu() {
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean enabled = item != null && item.isRemote()
					&& !audioCacheService.isAvailable(currentFile);

			if (downloadItem != null) {
				boolean curVisible = downloadItem.isVisible();
				boolean visible = enabled && canDownload(currentFile);
				if (curVisible != visible) {
					needInvalidate = true;
					downloadItem.setVisible(visible);
				}
			}
			if (cancelDownloadItem != null) {
				boolean curVisible = cancelDownloadItem.isVisible();
				boolean visible = enabled && isDownloading(currentFile);
				if (curVisible != visible) {
					needInvalidate = true;
					cancelDownloadItem.setVisible(visible);
				}
			}
			if (deleteItem != null) {
				boolean curVisible = deleteItem.isVisible();
				// Delete depends only on a cached copy existing for a remote item, not on enabled.
				boolean visible = item != null && item.isRemote()
						&& audioCacheService.isAvailable(getCurrentFile());
				if (curVisible != visible) {
					needInvalidate = true;
					deleteItem.setVisible(visible);
				}
			}
		} else {// No cache service or playlist, so make sure cache options are hidden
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
		}

		if (needInvalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Returns 0 when the bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Saved positions of zero or less show as 0:00. Nothing changes when no cache service is
	 * bound.
	 */
	private void restoreProgress(String currentFile) {
		if (audioCacheService != null) {
			int position = audioCacheService
					.getProgress(currentFile);
			if (getSeekBar() != null) {
				seekBar.setProgress(position > 0 ? position : 0);
				setCurrentTime(position > 0 ? TimeFormatter.formatTime(position) : "0:00");
			}
		}
	}

	/**
	 * Acts only when the service is on this track. The cache is marked PAUSED first, then the
	 * service receives the PAUSE action; the PAUSED broadcast later updates the buttons.
	 */
	void pausePlayback() {
		if (audioService != null && playlist != null && isTrackPlaying()) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(),
						CacheStatus.PAUSED);
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The service comes back through a reference held in the binder. If that reference
			// yields null, nothing is set up and audioServiceBound stays false.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			if (audioService == null)
				return;
			audioServiceBound = true;
			setupSeekBar();
			// When both sides have a playlist, this screen adopts the service's copy if it is the
			// same list, so both share its state. The service's list is replaced only when the
			// service is not preparing, playing or paused. An empty or missing service playlist is
			// always replaced.
			if (playlist != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(loadedPlaylist))
						playlist = loadedPlaylist;
					else if (loadedPlaylist.state != PlaybackState.Preparing
							&& loadedPlaylist.state != PlaybackState.Playing
							&& loadedPlaylist.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// If the service is paused on the very item this screen shows, the time starts
				// blinking at once instead of waiting for a state broadcast.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
					&& audioService.state == PlaybackState.Paused) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						if (current.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's non-empty playlist
				// of player type 2. This happens only if the playlist records this class's name,
				// or a fragment that the name contains, and the playlist's current index is then
				// shown.
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist != null && loadedPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = getClass().getName();
					if (activityName.equals(loadedPlaylist.activityClassName)
							|| activityName.contains(
									loadedPlaylist.classNameFragment)) {
						playlist = loadedPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears the reference so later calls see no service. audioBindRequested is left as is.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Each connect sets "audio_cache.dat" as the current file and preloads
		// "Podcast12457_cache.dat". The LOADED broadcast handler checks for these same two names.
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService
						.setCurrentFile("audio_cache.dat");
				audioCacheService
						.preloadFile("Podcast12457_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the service is on this track, setupSeekBar already took the live
						// position. The saved cache progress is restored only otherwise, so it
						// cannot overwrite the live value.
						boolean usePlaylistPosition = audioService != null
								&& playlist.isSamePlaylist(audioService
										.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (!usePlaylistPosition) {
							restoreProgress(item.uri);
						}
					}
					updateCacheMenu();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Periodically fetches the playback position and updates the seek bar
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs while the service is playing or paused but reschedules only while playing. A
			// pause therefore ends the chain after one more tick, and setupSeekBar restarts it on
			// the next Playing state.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean matchingPlaylist = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean matchingTrack = matchingPlaylist
						&& audioService.currentTrackIndex == trackIndex;
				// Another track in the service leaves the bar alone, though the chain keeps going
				// while that track plays.
				if (matchingTrack) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The pause button and, while playing, the buttons view use this listener; setPlayingState
	 * swaps the listeners.
	 */
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays with the preferred mode loaded in onStart, then logs a Play event.
		 */
		public void onClick(View v) {
			playItem(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play",
					"Podcast12457");
		}
	}

	/**
	 * Handles downloader broadcasts only for the URI in FROM_URI that equals this episode's file.
	 * Broadcasts about other episodes are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra(
							"com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra(
							"com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the progress bar advances.
					// The bar hides once progress reaches the max. With a total of 0, only the
					// downloaded byte count is shown.
					if (totalSize > 0) {
						showStatus(TimeFormatter.formatProgress(
								context,
								progress,
								totalSize,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// TimeFormatter converts both long byte counts to ints through the same
						// function, because ProgressBar works with int values.
						int progressValue = TimeFormatter
								.toProgressUnits(progress);
						int maxProgress = TimeFormatter
								.toProgressUnits(totalSize);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(progressValue);
							downloadProgress
									.setVisibility(progressValue < maxProgress ? View.VISIBLE
											: View.GONE);
						}
					} else
						showStatus(TimeFormatter
								.formatProgress(context,
										progress,
										context.getString(R.string.downloading_x_bytesize)));

					updateCacheMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				// A cancel for this file shows CANCELLED, hides the bar and recomputes which cache
				// menu items are visible.
				String fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					// A non-empty ERROR_MESSAGE is shown inside the error_message string;
					// otherwise the generic ERROR label appears.
					String errorMsg = intent
							.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
						showStatus(context.getString(
								R.string.error_message, errorMsg));
					else
						setStatusText(CacheStatus.ERROR);
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Every action except LOADED is filtered by URI against
	 * this episode, and the status text and cache menu are updated.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED matters only for the two cache files this screen sets and preloads on
			// connect. Once one of them is loaded, cache status is known and the menu can be
			// recomputed.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null) {
					boolean fileMatch = filename
							.equals("audio_cache.dat") ||
							filename.equals("Podcast12457_cache.dat");
					if (fileMatch)
						updateCacheMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFile()))
					updateCacheMenu();
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				// A finished download, and a file that was already cached, are handled alike. The
				// bar is hidden, the menu updated and DOWNLOADED saved through setProgress,
				// together with the live position if the service is on this track.
				String uri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateCacheMenu();
					setStatusText(CacheStatus.DOWNLOADED);
					setProgress(uri, CacheStatus.DOWNLOADED);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				// The "deleted" message shows at once and a toast confirms the deletion. After
				// 4500 ms the status falls back to PLAYING or PAUSED from the service, or else to
				// the cache's status for the file.
				final String uri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFile())) {
					showStatus(context.getString(R.string.status_deleted));
					if (handler != null)// Clear Deleted status after a short
										// delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheStatus cs;
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheStatus.PAUSED);
									else {
										if (audioCacheService != null) {
											cs = audioCacheService
													.getStatus(getCurrentFile());
											setStatusText(cs);
										}
									}
								} else if (audioCacheService != null) {
									cs = audioCacheService
											.getStatus(getCurrentFile());
									setStatusText(cs);
								}
								updateCacheMenu();
							}
						}, 4500);
					Toast.makeText(
							Podcast12457_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String errorMsg = intent
							.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
						showStatus(context.getString(
								R.string.error_message, errorMsg));
					else
						setStatusText(CacheStatus.ERROR);
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// This action carries the URI in the FILE extra rather than FROM_URI. statusStr
				// must name a CacheStatus constant, because valueOf throws for any other string.
				String uri = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentFile())) {
					final String statusStr = intent
							.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (statusStr != null) {
						CacheStatus status = CacheStatus
								.valueOf(statusStr);
						setStatusText(status);
						updateCacheMenu();
					}
				}
			}
		}
	}

	/**
	 * Receives playback broadcasts from AudioService and applies them only when they concern this
	 * playlist and track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent
						.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A PLAYER_TYPE extra that is missing defaults to 0 and never matches. The
				// playlist's current index must also equal the shown track, and the broadcast item
				// must be the same as the playlist's current item.
				boolean matchingPlaylistItem = playerType == 2
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem());
				if (matchingPlaylistItem) {
					setPlayingState(PlaybackState.valueOf(stateName) == PlaybackState.Playing);
					PlaybackState state = PlaybackState.valueOf(stateName);
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						stopBlinking();
						CacheStatus cs = resolveStatus(getCurrentFile(),
								CacheStatus.PLAYING);
						setStatusText(cs);
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						CacheStatus cs = resolveStatus(getCurrentFile(),
								CacheStatus.STOPPED);
						setStatusText(cs);
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist
									.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null
										|| !audioCacheService.isAvailable(item.uri))
									showStatus(getString(R.string.buffering));
							}
						}
					}
					// Only a Playing state can make "go to current" change, so the menu check runs
					// just then.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateMenuVisibility();
					}
				} else {
					// Another item is active in the service, so this screen drops any live
					// position. It shows the saved progress and the play button, and stops
					// blinking.
					resetProgress();
					restoreProgress(getCurrentFile());
					setPlayingState(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time to the broadcast position and saves it in the cache, so
				// the position survives leaving the screen.
				String currentFile = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (isCurrentFile(currentFile)) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null)
						audioCacheService
								.setProgress(currentFile, seekPosition);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while it plays this playlist. A
				// missing index gives -1, and showTrack then finds no item and changes nothing.
				int newIndex = intent.getIntExtra(
						"com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isPlayingPlaylist())
					showTrack(newIndex);
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// Shows the ERROR label only while a service is bound.
				if (audioService != null)
					setStatusText(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * A position of -1 means the audio service is not on this track. In that case only the status is stored, and the
	 * saved progress is left unchanged.
	 */
	private void setProgress(String fromUri, CacheStatus status) {
		if (fromUri != null && audioCacheService != null && playlist != null) {
			// Example: if the service is on this track at 42000 ms, the cache stores 42000
			// together with DOWNLOADED. If it is elsewhere, only the status is stored.
			int position = audioService != null && isTrackPlaying() ? audioService
					.getPosition() : -1;
			if (position != -1) {
				audioCacheService.updateProgress(fromUri, position, status);
			} else {
				audioCacheService.setStatus(fromUri, status);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12457_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Parent activity class names are read from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The layout contains the music_controls ViewStub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One local broadcast manager is reused for registering receivers in onStart and
		// unregistering them in onStop.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Podcast12457_activity_title);
		// Each tick applies the current blinkVisible and then flips it, so successive ticks
		// alternate visible and invisible.
		blinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView
							.setVisibility(blinkVisible ? View.VISIBLE
									: View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by episode_controls. An inflated id of -1 (View.NO_ID) lets the
		// inflated layout keep its own id. If inflation yields nothing, the stub is hidden.
		if (viewStub != null) {viewStub.setLayoutResource(R.layout.episode_controls); viewStub.setInflatedId(-1); if (viewStub.inflate() == null) { viewStub.setVisibility(View.GONE); } }

		// Play, pause and the buttons view all open the context menu on long press; its entries
		// are built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (activityIndex == -1)
			activityIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12457");

		// Restores the shown index; onStart displays it once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast12457_PlaylistManager.getLoadedPlaylist();
					showTrack(newIndex);
				}
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme-derived text colour until a toolbar swatch arrives.
		applyTextColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from Podcast12457_PlaylistManager. The track comes from the saved
		// index or, failing that, from the "TRACK_INDEX" intent extra; a value of -1 shows
		// nothing.
		if (playlist == null)
			playlist = Podcast12457_PlaylistManager
					.getLoadedPlaylist();
		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1)
						showTrack(newIndex);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is bound with the START action but not started here. playItem starts
		// it later through startAndBind.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection,
					android.content.Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT. If it is still bound
		// from before, the cache file names are just set again.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					android.content.Context.BIND_AUTO_CREATE
							| android.content.Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService
					.setCurrentFile("audio_cache.dat");
			audioCacheService
					.preloadFile("Podcast12457_cache.dat");
		}

		// Receivers are created only when the field is null. onStop nulls the fields, so each
		// start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(
						fileDownloaderReceiver,
						downloadFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager
						.registerReceiver(cacheReceiver,
								cacheFilter);
			}
		}
		// Does nothing until the audio service connects, because audioService is still null on a
		// fresh start.
		setupSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as in onStart, see the new extras. An
			// index of -1 keeps the current episode.
			setIntent(intent);

			Playlist loadedPlaylist = Podcast12457_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null)
				playlist = loadedPlaylist;
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1)
				showTrack(newIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads this value back under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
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
	public void onStop() {
		super.onStop();

		// The save request runs before the reference is cleared below, so it still receives the
		// current cache service.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		// Flags are reset along with the unbind, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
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
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Clears the cached views so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The items are captured so updateCacheMenu and updateMenuVisibility can toggle them later
		// without a menu reference.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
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
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Entries use ids 11 to 19, and onContextItemSelected handles each of them. The menu is filled
	 * only when both the cache service and the playlist exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The first branch covers remote items without a cached copy: download, cancel, stream and
		// the playback controls.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()
					&& !audioCacheService.isAvailable(getCurrentFile())) {
				if (downloadEnabled
						&& canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the file isn't already
				// streaming, downloading, downloaded or playing
				String currentFile = getCurrentFile();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheStatus streamStatus = audioCacheService
							.getStatus(currentFile);
					canStream = streamStatus != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING
							&& streamStatus != CacheStatus.PAUSED;
				}
				if (canStream)
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				// Pause needs this track to be playing; stop also accepts paused.
				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// With no service, isTrackPlaying is false, so the second operand is never
				// evaluated and Play is always offered.
				if (!isTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
			} else {
				// For cached or local items, Play is offered unless this track is already playing,
				// and pause and stop follow the same rules as above.
				if (!isTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);

			// Delete appears whenever a cached copy exists, whichever branch ran above.
			if (audioCacheService.isAvailable(getCurrentFile())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Play uses the preferred mode, while entry 14 forces streaming even if downloading is the
		// preference.
		case 15:
			playItem(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play",
					"Podcast12457");
			return true;

		case 14:
			playItem(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play",
					"Podcast12457");
			return true;

		case 16:
			if (isTrackPlaying())
				pausePlayback();
			return true;

		case 17: {
			// Stop acts only when the service holds this playlist. The service then broadcasts
			// Stopped, and the receiver resets the bar.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}

		case 18: {
			// Seeks the service to 0 and zeroes the saved progress of the playlist's current item,
			// which is the one playing. The bar here is reset only if that item is this track.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case 12: {
			// Downloads without autoplay. With no bound cache service, the same request goes as a
			// DOWNLOAD intent with AUTOPLAY false.
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFile(),
						false);
			else {
				Intent intent = new Intent(
						"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Each pending intent gets a fresh request code from RequestCodes.next(), so
					// it does not replace an earlier one from another download-and-play request.
					int requestCode = RequestCodes.next();

					PendingIntent playIntentReceiver = Podcast12457.createPlayPendingIntent(
							this, playlist, trackIndex,
							audioItem.title, requestCode);
					// startDownload receives the pending intent. The intent fallback passes
					// AUTOPLAY true and the same pending intent as extras.
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(),
								false, true, playIntentReceiver);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev430593.app476307.extra.FROM_URI",
								getCurrentFile());
						intent.putExtra(
								"com.mivorio.dev430593.app476307.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
								playIntentReceiver);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play",
							"Podcast12457");
				}
			}
			return true;
		}

		case 13: {
			// Cancel has no intent fallback; it does nothing without a bound cache service.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		case 19: {
			if (audioCacheService != null)
				audioCacheService.deleteDownload(getCurrentFile());
			else {
				Intent intent = new Intent(
						"com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}

			return true;
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Unlike updateMenuVisibility, this compares the playlist's current index directly with
		// trackIndex, and -1 hides the item.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isMatchingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isMatchingPlaylist
						&& currentTrack != -1 && currentTrack != trackIndex);
			} else
				gotoCurrentItem.setVisible(false);
		}

		// Recomputed on every menu preparation, so invalidations from updateCacheMenu end here.
		// The cancel item also shows for a queued file here.
		if (downloadEnabled && audioCacheService != null
				&& playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean enabled = item != null && item.isRemote()
					&& !audioCacheService.isAvailable(currentFile);
			if (downloadItem != null)
				downloadItem.setVisible(enabled && canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(enabled
						&& isQueuedOrDownloading(currentFile));
			if (deleteItem != null) {
				boolean visible = item != null && item.isRemote()
						&& audioCacheService.isAvailable(getCurrentFile());
				deleteItem.setVisible(visible);
			}
		} else {// Downloads disabled or no cache, so make sure cache options are hidden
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			// Shows the playlist's current track. Toasts explain when there is no current track or
			// no playlist.
			String message = null;
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
					return true;
				} else
					message = getString(R.string.no_current_track);
			} else
				message = getString(R.string.error_no_playlist);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			return true;
		}

		case R.id.share: {
			// Builds "title (album, artist, date) uri", leaving out empty parts. Example: title
			// "Ep 5", album "Show", no artist and a readable date give "Ep 5 (Show, <date>)
			// <uri>". With only an unreadable date, "Ep 5 () <uri>" results.
			String trackText = "";
			String name = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
					String albumName = audioItem.album;
					String artistName = audioItem.artist;
					String releaseDate = audioItem.date;
					boolean includeAlbum = albumName != null ? albumName
							.length() > 0 : false;
					boolean includeArtist = artistName != null ? artistName
							.length() > 0 : false;
					boolean includeDate = releaseDate != null ? releaseDate
							.length() > 0 : false;
					if (includeAlbum || includeArtist || includeDate) {
						trackTitle += " (";
						if (includeAlbum) {
							trackTitle += albumName;
							if (includeArtist)
								trackTitle += ", " + artistName;
							if (includeDate) {
								Date date = DateParser
										.parse(releaseDate);
								if (date != null)
									trackTitle += ", "
											+ DateUtils.formatDateTime(this,
													date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (includeArtist) {
							trackTitle += artistName;
							if (includeDate) {
								Date date = DateParser
										.parse(releaseDate);
								if (date != null)
									trackTitle += ", "
											+ DateUtils.formatDateTime(this,
													date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (includeDate) {
							Date date = DateParser
									.parse(releaseDate);
							if (date != null)
								trackTitle += DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
						}
						trackTitle += ")";
					}
					trackText += trackTitle + " ";
					trackText += audioItem.uri;
				}
				// With a playlist but no item at trackIndex, the shared name becomes empty.
				// Without a playlist, the activity title is shared instead.
				name = trackText;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, name));
			startActivity(shareIntent);
		}
			return true;

		case R.id.rewind: {
			// Same rewind steps as context entry 18.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}

		case R.id.stop: {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}

		case R.id.download: {
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFile(),
						false);
			else {
				Intent intent = new Intent(
						"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		case R.id.cancel_download: {
			// Like context entry 13, there is no fallback when the cache service is not bound.
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		}

		case R.id.delete: {
			if (audioCacheService != null)
				audioCacheService.deleteDownload(getCurrentFile());
			else {
				Intent intent = new Intent(
						"com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			return true;
		}

		case R.id.preferences:
			// Settings changed there, such as the play mode, take effect at the next onStart.
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same contentAdLayout as onCreate, once the base class signals
		// a delayed ad load.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

}
