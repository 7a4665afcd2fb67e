/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays tracks, and a cache service that holds
 * downloads, per-item status and saved positions. onStart loads the playlist, shows the track
 * chosen by the saved state or the launching intent, binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds the services and unregisters the receivers.
 * The connection callbacks match the viewed playlist with the one the audio service holds. The
 * receivers turn state, position, track, download and cache broadcasts into updates of the seek
 * bar, status text, play/pause buttons and menu items. Buttons, a context menu and the options
 * menu send play, pause, stream, download, cancel, delete, rewind and stop requests, and each one
 * acts on the track at trackIndex.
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

public class Podcast12448_Episode extends MivorioActivity {
	/**
	 * Gates the download entries. When false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and onCreateContextMenu adds neither download entry, though cancel can still appear
	 * there.
	 */
	private static boolean downloadEnabled;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Resource index that onCreate looks up from the activity class name and that showTrack uses
	 * to label analytics events; -1 means it has not been looked up yet.
	 */
	int appNameResId = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Playlist being viewed. onStart or onNewIntent take it from the playlist manager, and the
	 * audio service connection replaces it with the service's own instance when isSamePlaylist
	 * matches, so both sides then work on one object.
	 */
	private Playlist currentPlaylist = null;
	/**
	 * Index of the episode shown in currentPlaylist, or -1 when there is none. Only showTrack sets
	 * it, and only after the item lookup succeeds. It is saved under the key "Track" when the
	 * activity is recreated.
	 */
	private int trackIndex = -1;
	// Menu items we want to keep track of for dynamically showing/hiding them.
	private MenuItem gotoTrackItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item entirely instead of styling it.
	 */
	private boolean shareEnabled = false;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Play mode used by the play button, refreshed from PodcastPreferences on each onStart. STREAM
	 * plays an uncached remote item through the audio service; any other mode downloads it
	 * instead, if canDownload allows.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ProgressBar downloadProgress;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Main-thread handler that restores the status text 4500 ms after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Color for the control icons and texts. applyTextColor replaces it; onCreate calls it with
	 * -1, so the toolbar theme's text color takes over whenever that theme resolves.
	 */
	private int textColor = -536870913;
	/**
	 * Single listener instances, so setPlayPauseVisible can switch the whole buttons area between
	 * the play action and the pause action without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * On connect, matches currentPlaylist with the service's playlist, refreshes the controls and
	 * the menu, and resumes the paused blink. When there is no local playlist yet, it may adopt
	 * the service's playlist instead.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference. If that yields null, the
			// method returns before marking the service bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			// Runs before the playlists are matched, so it shows whatever the service holds now;
			// trackIndex may still be -1 at this point.
			updatePlaybackUi();
			if (currentPlaylist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// Four outcomes: an empty service receives our playlist; the same playlist means
				// we adopt the service's instance; an idle foreign playlist is replaced; a foreign
				// playlist that is preparing, playing or paused is left alone.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					// Nothing is loaded in the service, so hand it our playlist.
					audioService.setPlaylist(currentPlaylist);
					// Player type 2 is the value this activity attaches to every request.
					// AudioServiceReceiver ignores state broadcasts that carry any other type.
					audioService.playerType = 2;
				} else if (currentPlaylist.isSamePlaylist(playingPlaylist)) {
					// We are viewing the playlist the service has loaded, so
					// keep them in sync.
					currentPlaylist = playingPlaylist;
				} else if (playingPlaylist.state != PlaybackState.Preparing
						&& playingPlaylist.state != PlaybackState.Playing
						&& playingPlaylist.state != PlaybackState.Paused) {
					// Only replace the service's playlist if it isn't in use.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 2;
				}

				// Go-to-track and the download items depend on whether the service now shares this
				// playlist, so the options menu is rebuilt.
				supportInvalidateOptionsMenu();

				// If the track we are viewing is the paused one, blink the
				// current time.
				if (audioService != null) {
					// Blinks only when three things hold: the playlist's current index is the
					// viewed track, the service is paused, and the service's current item matches.
					// A paused episode elsewhere therefore does not blink this screen.
					if (currentPlaylist.getCurrentIndex() == trackIndex
							&& audioService.state == PlaybackState.Paused) {
						AudioItem item = currentPlaylist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
				return;
			}

			// No playlist yet: adopt the service's podcast playlist if it
			// belongs to this activity.
			Playlist playingPlaylist = audioService.getPlaylist();
			// With no local playlist, the service's playlist is adopted only if it was started
			// with player type 2 and its recorded activity class name equals this class or
			// contains its classNameFragment. Its current track is then shown.
			if (playingPlaylist != null && playingPlaylist.size() > 0) {
				if (audioService.getPlayerType() == 2) {
					String className = Podcast12448_Episode.this.getClass().getName();
					if (className.equals(playingPlaylist.activityClassName)
							|| className.contains(playingPlaylist.classNameFragment)) {
						currentPlaylist = playingPlaylist;
						showTrack(currentPlaylist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With audioService null, every active-track test returns false until the service
			// binds again. audioServiceStarting keeps its value here.
			audioServiceBound = false;
			audioService = null;
		}
	};
	/**
	 * Once the cache service is available, loads the shared cache file and this podcast's cache
	 * file, then shows the status, position and menu items for the viewed item.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Set even when the reference is null, so onStop still unbinds this connection.
			cacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast12448_cache.dat");

				// Check the status of the currently selected item.
				if (currentPlaylist != null) {
					AudioItem item = currentPlaylist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						// When the service is on this exact track, its live position drives the
						// seek bar. Otherwise the position saved in the cache is shown.
						boolean audioServiceIsPlaying = (audioService != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex);
						if (!audioServiceIsPlaying) {
							// The audio service isn't playing, so restore the
							// progress for this item, if we can.
							restoreProgress(item.uri);
						}
					}
					// Whether a file is cached only becomes known once this service connects, so
					// the download items are re-evaluated here.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Bound service instances. Both are null until their connection callbacks run and again after
	 * onStop, which is why nearly every use is null-checked.
	 */
	private AudioService audioService;
	/**
	 * Receivers are created and registered in onStart, then unregistered and cleared in onStop. A
	 * null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Each time the Blinker runs this task, the current-time view flips between visible and
	 * invisible. stopBlinking forces the view back to visible afterwards.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn;
	/**
	 * Reposts itself every 1000 ms only while the service is playing, so a pause ends the loop. If
	 * another track is playing, the loop keeps running but leaves this seek bar untouched.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (progressSeekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isServicePlaylist = (currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentIndex = (audioService.currentTrackIndex == trackIndex);
				boolean isThisTrackActive = (isServicePlaylist && isCurrentIndex);
				if (isThisTrackActive) {
					// We are playing this item.
					int currentPos = audioService.getPosition();
					// A position of zero or less shows as 0:00, with the bar at the start.
					if (currentPos > 0) {
						progressSeekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.formatTime(currentPos));
					} else {
						progressSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Keep updating while playing.
				if (audioService.isPlaying()) {
					progressSeekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	private int toolbarColor;
	/**
	 * Guards against binding twice. audioServiceStarting and cacheBinding are set when bindService
	 * is called, and the matching Bound flag is set when the connection arrives. onStop clears
	 * both, so the next onStart binds again.
	 */
	private boolean audioServiceStarting;
	private boolean audioServiceBound;
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Looked up lazily because onStop clears the cached reference; it returns null if the layout
	 * has no seek bar.
	 */
	private SeekBar getProgressSeekBar() {
		if (progressSeekBar == null) {
			progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return progressSeekBar;
	}

	/**
	 * Returns the cache service's status unless that status is NONE or the service is unbound; in
	 * those cases it returns elseStatus. For example, a DOWNLOADED item keeps showing DOWNLOADED
	 * while playing, and an unknown item shows the fallback PLAYING.
	 */
	private CacheStatus getCacheStatus(String itemUrl, CacheStatus elseStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(itemUrl);
		}
		return status != CacheStatus.NONE ? status : elseStatus;
	}

	/**
	 * An argument of -1 derives the color from the toolbar_theme attribute; if that attribute
	 * resolves to 0, the previous color stays. The chosen color tints the play and pause icons
	 * with SRC_IN and colors five text views. Views missing from the layout are skipped.
	 */
	private void applyTextColor(int textColor) {
		// -1 means: derive the color from the toolbar theme.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			this.textColor = textColor;
		}

		// Update the colors on all of the UI elements we need to.
		{
			ImageView play = (ImageView) findViewById(R.id.play);
			if (play != null) {
				play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
			}

			ImageView pause = (ImageView) findViewById(R.id.pause);
			if (pause != null) {
				pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
			}

			TextView time = (TextView) findViewById(R.id.time_current);
			if (time != null) {
				time.setTextColor(this.textColor);
			}

			TextView status = (TextView) findViewById(R.id.status_text);
			if (status != null) {
				status.setTextColor(this.textColor);
			}

			TextView totalTime = (TextView) findViewById(R.id.time_total);
			if (totalTime != null) {
				totalTime.setTextColor(this.textColor);
			}

			TextView track = (TextView) findViewById(R.id.track_text);
			if (track != null) {
				track.setTextColor(this.textColor);
			}

			TextView date = (TextView) findViewById(R.id.date_text);
			if (date != null) {
				date.setTextColor(this.textColor);
			}
		}
	}

	/**
	 * startService keeps the audio service alive beyond this activity's binding. The bind is
	 * issued once, and audioServiceStarting stops onStart from issuing a second bind before the
	 * connection arrives.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);
		if (!this.audioServiceBound) {
			this.audioServiceStarting = true;
			bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// The service was already bound, so just fix the controls.
			updatePlaybackUi();
		}
	}

	/**
	 * Because the id is checked first, an entry added by two branches of onCreateContextMenu still
	 * appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		// Adds a menu item if it's not already on the context menu.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringResId);
		}
	}

	/**
	 * Lazily finds the status view. STOPPED and READY show an empty line; every other status shows
	 * its label.
	 */
	private void setCacheStatusText(CacheStatus status) {
		if (this.statusTextView == null) {
			this.statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusTextView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				this.statusTextView.setText("");
			} else {
				this.statusTextView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Stores the position along with the status only when the audio service is on this exact
	 * track. For example, a DOWNLOADED broadcast while this track plays at position 42000 saves
	 * 42000 with DOWNLOADED. Otherwise only the status changes.
	 */
	private void saveStatus(String uri, CacheStatus status) {
		if (uri != null && this.audioCacheService != null && this.currentPlaylist != null) {
			int position;
			if (isThisTrackActive()) {
				position = this.audioService.getPosition();
			} else {
				position = -1;
			}
			// Without an audio service on this track the position is -1 and only the status is
			// saved, leaving the stored progress as it was.
			if (position != -1) {
				this.audioCacheService.updateProgress(uri, position, status);
				return;
			}
			this.audioCacheService.setStatus(uri, status);
		}
	}

	/**
	 * Chooses a path by item kind. Local or asset files play directly. Remote items play from the
	 * cache when available; otherwise they stream or download, depending on playerType. Live
	 * streams do nothing here. Every play path first records the seek bar's position in the cache
	 * and passes it as SEEK_TO.
	 */
	private void startPlayback(PlayerType playerType) {
		if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(this.trackIndex)) {
			return;
		}
		// The service receives this playlist before the PLAY intent, so the intent's TRACK_INDEX
		// extra indexes the same list.
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
		}
		AudioItem item = this.currentPlaylist.getItem(this.trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocal() || item.isAsset()) {
			// It's a local file, so just play it with the audio service.
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
			serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

			// Start playing at the location we saved.
			int seekPosition = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
			if (this.audioCacheService != null) {
				this.audioCacheService.setProgress(item.uri, seekPosition);
			}
			setCacheStatusText(CacheStatus.PLAYING);
			startAndBind(serviceIntent);
		} else if (!item.type.isLiveStream()) {
			if (item.isRemote()) {
				// Remote items need the cache service to check availability and to record
				// progress, so without it the request stops with a toast.
				if (this.audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					return;
				}

				// See if we have it in the cache.
				if (this.audioCacheService.isAvailable(item.uri)) {
					// The item is cached, so play it from the cache.
					Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
					serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

					// Start playing at the location we saved.
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
					this.audioCacheService.setProgress(item.uri, seekPosition);

					CacheStatus status = CacheStatus.PLAYING;
					if (this.audioService != null) {
						// If the audio service is still streaming this item,
						// keep showing "streaming".
						AudioItem playingItem = this.audioService.getCurrentItem();
						if (isCurrentFile(playingItem.uri)
								&& this.audioService.isStreaming()) {
							status = CacheStatus.STREAMING;
						}
					}
					setCacheStatusText(status);
					startAndBind(serviceIntent);
				} else {
					// The item is not cached, so either stream it or
					// download it.
					if (playerType == PlayerType.STREAM) {
						// Stream it through the audio service.
						Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
						serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

						// Start playing at the location we saved.
						int seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
						this.audioCacheService.setProgress(item.uri, seekPosition);

						CacheStatus status = CacheStatus.STREAMING;
						if (this.audioService != null) {
							// If the audio service is already playing this
							// item from a local file, show "playing".
							AudioItem playingItem = this.audioService.getCurrentItem();
							if (isCurrentFile(playingItem.uri)
									&& this.audioService.isPlayingFromCache()) {
								status = CacheStatus.PLAYING;
							} else {
								status = CacheStatus.STREAMING;
							}
						}
						setCacheStatusText(status);
						startAndBind(serviceIntent);
					} else if (canDownload(item.uri)) {
						// Download the file if it isn't already being
						// downloaded.
						String downloadPath = item.uri;
						// A null or empty uri cannot be downloaded, so the request ends without a
						// message.
						if (downloadPath == null || downloadPath.length() <= 0) {
							return;
						}
						if (!StorageUtils.isExternalStorageAvailable()) {
							Toast.makeText(this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
							return;
						}
						// Saves the current seek position so playback after the download can
						// resume there. The second argument to download is true here, while the
						// plain Download menu entries pass false.
						this.audioCacheService.setProgress(item.uri, getSeekPosition());
						if (!this.audioCacheService.download(downloadPath, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * With pause true, the pause button shows and a tap anywhere in the buttons area pauses; with
	 * false, the play button shows and a tap plays. Each view is looked up on first use.
	 */
	private void setPlayPauseVisible(final boolean pause) {
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(pause ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when the cache service is unbound, or when the item is queued, downloading,
	 * downloaded or playing. Any other status, including NONE, allows a download.
	 */
	private boolean canDownload(String uri) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheStatus status = this.audioCacheService.getStatus(uri);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	/**
	 * Ignores an index the playlist has no item for, leaving the previous track on screen.
	 * Otherwise it fills in the title, position, date, description, status and total time, resets
	 * the seek bar and then restores it, and refreshes the menus, the controls and analytics.
	 */
	private void showTrack(int trackIndex) {
		if (this.currentPlaylist == null) {
			return;
		}
		AudioItem item = this.currentPlaylist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		this.trackIndex = trackIndex;
		String title = item.title;
		String summary = item.description;
		String air_date = item.date;

		// Format a relative air date for the date string.
		String dateString = "";
		// A date that DateParser cannot parse is shown as given. A parsed date becomes a relative
		// span measured to the minute, with the month abbreviated.
		if (air_date != null && air_date.length() > 0) {
			Date date = DateParser.parse(air_date);
			Date now = new Date();
			if (date != null) {
				// The date was parsed.
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				// Just display the original string.
				dateString = air_date;
			}
		}

		// Fill in the fields on screen with the current track.
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && this.currentPlaylist != null) {
			// Shown counting from one: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
			String trackString = getString(R.string.x_of_y, this.trackIndex + 1, this.currentPlaylist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		trackText = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (trackText != null) {
				trackText.setText(dateString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(summary == null ? getString(R.string.no_description) : summary);
		}

		// Display/hide the artist field.
		String artist = "";

		TextView artistTextHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// artist is the empty string assigned just above, so the artist heading, line and text are
		// hidden.
		if (artist.length() > 0) {
			if (artistTextHeading != null) {
				artistTextHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTextHeading != null) {
				artistTextHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Display the status, if known.
		refreshStatus(item.uri);

		// Hide the download progress
		if (getStatus(item.uri) != CacheStatus.DOWNLOADING) {
			// The progress bar stays as it is while this item is downloading, so
			// FileDownloaderReceiver can keep updating it.
			hideDownloadProgress();
		}

		// Update the total time.
		if (item.duration > 0) {
			// The seek bar maximum is duration times 1000; a duration of 1800 gives 1,800,000. An
			// item without a positive duration keeps the previous maximum.
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getProgressSeekBar() != null) {
				getProgressSeekBar().setMax(item.duration * 1000);
			}
		}

		// Restore the progress, if known.
		resetSeekBar();
		// The reset comes first so an item with no saved progress shows 0:00 rather than the
		// previous track's position.
		restoreProgress(item.uri);

		// Update the action bar menu options.
		updateGotoTrackItem();
		// These three depend on the new trackIndex, so they run after it is set and the views are
		// filled in.
		updateDownloadMenuItems();
		updateControls();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, appNameResId) + ")",
				"Show Track", title);
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on. Stop and rewind use
	 * this broader test.
	 */
	private boolean isPlaylistActive() {
		return (this.audioService != null && this.currentPlaylist != null
				&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private boolean isDownloading(String uri) {
		if (this.audioCacheService == null) {
			return false;
		}
		return this.audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares with the playlist's own current index, which follows the service while the two
	 * share one playlist object.
	 */
	private boolean isCurrentPlaylistTrack() {
		return (this.currentPlaylist != null
				&& this.currentPlaylist.getCurrentIndex() == this.trackIndex);
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheStatus status = this.audioCacheService.getStatus(uri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * True only when the service holds this same playlist and its currentTrackIndex equals
	 * trackIndex. Pause, the seek listener and most control updates depend on this test.
	 */
	private boolean isThisTrackActive() {
		boolean isServicePlaylist = (this.audioService != null && this.currentPlaylist != null
				&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()));
		boolean isCurrentIndex = (this.audioService != null
				&& this.audioService.currentTrackIndex == this.trackIndex);
		return (isServicePlaylist && isCurrentIndex);
	}

	/**
	 * Null or empty uris never match. The comparison is with the viewed track's uri, not with what
	 * the service is playing.
	 */
	private boolean isCurrentFile(String uri) {
		if (uri != null && uri.length() > 0) {
			String currentFile = getCurrentFile();
			if (uri.equals(currentFile)) {
				return true;
			}
		}
		return false;
	}

	private CacheStatus getStatus(String uri) {
		CacheStatus status = CacheStatus.NONE;
		if (this.audioCacheService != null) {
			status = this.audioCacheService.getStatus(uri);
		}
		return status;
	}

	/**
	 * Acts only when the service is on this exact track. It marks the file PAUSED in the cache,
	 * then sends a PAUSE intent rather than calling the bound service.
	 */
	private void pausePlayback() {
		if (this.audioService == null) {
			return;
		}
		if (this.currentPlaylist == null) {
			return;
		}

		boolean isServicePlaylist = this.currentPlaylist
				.isSamePlaylist(this.audioService.getPlaylist());
		boolean isCurrentIndex = (this.audioService.currentTrackIndex == trackIndex);
		if (isServicePlaylist && isCurrentIndex) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts at the beginning.
	 */
	private int getSeekPosition() {
		if (getProgressSeekBar() != null) {
			return progressSeekBar.getProgress();
		}
		return 0;
	}

	private void setStatusMessage(String message) {
		if (this.statusTextView == null) {
			this.statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusTextView != null) {
			this.statusTextView.setText(message);
		}
	}

	/**
	 * Returns the viewed item's uri, or an empty string when there is no playlist or item. The
	 * receivers reject empty uris before comparing, so a broadcast never matches an unset track.
	 */
	private String getCurrentFile() {
		if (this.currentPlaylist != null) {
			AudioItem item = this.currentPlaylist.getItem(this.trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void refreshStatus(String uri) {
		if (this.audioCacheService != null) {
			setCacheStatusText(this.audioCacheService.getStatus(uri));
		}
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved progress of zero or less leaves the seek bar and time unchanged, which is why
	 * showTrack resets them first.
	 */
	private void restoreProgress(String uri) {
		if (this.audioCacheService != null) {
			int progress = this.audioCacheService.getProgress(uri);
			if (progress > 0 && getProgressSeekBar() != null) {
				progressSeekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Does nothing until the options menu exists. The item is visible only when the service shares
	 * this playlist, a track is shown, and the playlist's current track is a different one; the
	 * menu is rebuilt only when that visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (this.gotoTrackItem != null) {
			// The menu exists, so adjust its visibility.
			boolean wasVisible = this.gotoTrackItem.isVisible();
			boolean isVisible = (audioService != null && trackIndex != -1 && isPlaylistActive()
					&& !isCurrentPlaylistTrack());
			if (wasVisible != isVisible) {
				this.gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	/**
	 * Changes an item only when its visibility differs, and rebuilds the menu once if any changed,
	 * so frequent broadcasts do not rebuild it each time. Download needs a remote, uncached item
	 * that canDownload allows; cancel needs that item to be downloading; delete needs it remote
	 * and cached.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateOptionsMenu = false;
		if (audioCacheService == null || currentPlaylist == null) {
			// Hide the options.
			if (this.downloadItem != null) {
				if (this.downloadItem.isVisible()) {
					this.downloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				if (this.cancelDownloadItem.isVisible()) {
					this.cancelDownloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if (this.deleteItem != null) {
				if (this.deleteItem.isVisible()) {
					this.deleteItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
		} else {
			String uri = getCurrentFile();
			AudioItem item = currentPlaylist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isRemote()
					&& !audioCacheService.isAvailable(uri));

			// There's a cache service to query.
			if (this.downloadItem != null) {
				boolean wasVisible = this.downloadItem.isVisible();
				boolean isVisible = (canDownload && canDownload(uri));
				if (wasVisible != isVisible) {
					this.downloadItem.setVisible(isVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = (canDownload && isDownloading(uri));
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = (item != null && item.isRemote()
						&& audioCacheService.isAvailable(getCurrentFile()));
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					invalidateOptionsMenu = true;
				}
			}
		}

		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * Does nothing without the service. When another track is active, this one shows the play
	 * button with no blinking. Otherwise the buttons, blink and status follow the service's state.
	 */
	private void updateControls() {
		AudioItem item;
		if (audioService == null) {
			return;
		}
		if (!isThisTrackActive()) {
			// The service is on another track; this one shows as not playing.
			setPlayPauseVisible(false);
			stopBlinking();
			return;
		}

		setPlayPauseVisible(audioService.isPlaying());

		PlaybackState playbackState = audioService.getState();
		if (playbackState == PlaybackState.Playing) {
			updatePlaybackUi();
			stopBlinking();
			// A cached status such as DOWNLOADED wins over the generic PLAYING label.
			setCacheStatusText(getCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			startBlinking();
			setCacheStatusText(CacheStatus.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			// A stopped track shows 0:00 and the stored status, or STOPPED when nothing is stored.
			resetSeekBar();
			stopBlinking();
			setCacheStatusText(getCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
		} else if (playbackState == PlaybackState.Preparing) {
			stopBlinking();

			// Buffering is shown only for remote items missing from the cache, since cached and
			// local files start from storage.
			if (this.currentPlaylist != null) {
				item = this.currentPlaylist.getItem(this.trackIndex);
				if (item != null && item.isRemote() &&
						(this.audioCacheService == null || !this.audioCacheService.isAvailable(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Unlike getProgressSeekBar, this also writes the time text, so a missing seek bar still
	 * leaves 0:00 on screen.
	 */
	private void resetSeekBar() {
		if (this.progressSeekBar == null) {
			this.progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.progressSeekBar != null) {
			progressSeekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always finds the seek bar again and needs a bound service. If the service is prepared on
	 * this track, the bar follows the service's duration and position; otherwise it shows the
	 * cache's saved progress for the viewed item, or zero. It then reinstalls the seek listener
	 * and sets the play/pause buttons.
	 */
	private void updatePlaybackUi() {
		this.progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.progressSeekBar == null || audioService == null) {
			return;
		}

		// Update whether the current track is playing the one in the
		// audio service.
		boolean isServicePlaylist = (this.currentPlaylist != null
				&& this.currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
		boolean isCurrentIndex = (audioService.currentTrackIndex == trackIndex);
		boolean isThisTrackActive = (isServicePlaylist && isCurrentIndex);
		// The service's duration replaces the maximum that showTrack derived from the item, and
		// the 1000 ms updater starts only while playing.
		if (audioService.isPrepared() && isThisTrackActive) {
			progressSeekBar.setMax(audioService.getDuration());
			int currentPos = audioService.getPosition();
			String timeString = "0:00";
			if (currentPos > 0) {
				progressSeekBar.setProgress(currentPos);
				timeString = TimeFormatter.formatTime(currentPos);
			} else {
				progressSeekBar.setProgress(0);
			}
			setCurrentTime(timeString);
			int totalTime = audioService.getDuration();
			timeString = (totalTime > 0 ? TimeFormatter.formatTime(totalTime)
					: "0:00");
			setTotalTime(timeString);
			if (audioService.isPlaying()) {
				progressSeekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (currentPlaylist != null) {
				item = currentPlaylist.getItem(trackIndex);
			}

			// Check to see if the UI is for the track we are playing. If
			// we aren't playing it, use the cached progress for that item
			// if it is available.
			if (this.audioCacheService != null && item != null) {
				int progress = this.audioCacheService.getProgress(item.uri);
				if (progress > 0) {
					progressSeekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					progressSeekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				progressSeekBar.setProgress(0);
			}
		}

		// The listener is installed again on every call, and only changes made by the user act on
		// it.
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Not used.
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Not used.
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A drag seeks the service only when it is on this playlist and this track.
				// Otherwise the drag just moves the bar.
				if (fromUser && audioService != null) {
					boolean isServicePlaylist = (currentPlaylist != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
					boolean isThisTrackActive = (audioService.currentTrackIndex == trackIndex);
					if (isServicePlaylist && isThisTrackActive) {
						// This is the track we're listening to and we just set
						// the seek position, so set the position in the audio
						// service.
						audioService.seekTo(progress);
					}
					// Progress is saved even when another track is playing, so dragging an idle
					// episode's bar sets where its next playback starts.
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
		});
		// The pause button appears only when the service is playing this exact track.
		setPlayPauseVisible(audioService.isPlaying() && isThisTrackActive);
	}

	/**
	 * startBlinking and stopBlinking are called on every state update, so repeated starts and
	 * stops must be harmless for the Blinker.
	 */
	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * If the time view was never looked up, nothing is stopped. Otherwise the view is forced
	 * visible so the blink never ends on a hidden time.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Don't override the colors set by the layout.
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12448_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 match the entries that onCreateContextMenu adds. Cases that break (stream,
	 * play, and download-and-play once its item is found) fall through to the Play analytics
	 * event; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 14: // Stream
			startPlayback(PlayerType.STREAM);
			break;
		case 15: // Play
			startPlayback(this.playerType);
			break;
		case 16: // Pause
			// pausePlayback repeats the active-track test, so this outer check only skips the
			// call.
			if (isThisTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17: // Stop
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case 18: // Rewind
			if (isPlaylistActive()) {
				// Rewind seeks the service and clears the saved progress of the playlist's current
				// item. The seek bar is reset only when that item is also the one on screen.
				audioService.seekTo(0);
				if (audioCacheService != null && currentPlaylist != null) {
					AudioItem playItem = currentPlaylist.getCurrentItem();
					if (playItem != null) {
						audioCacheService.setProgress(playItem.uri, 0);
					}
				}
				if (getProgressSeekBar() != null && isThisTrackActive()) {
					progressSeekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 12: // Download
			if (this.audioCacheService != null) {
				// With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
				// intent with AUTOPLAY false starts the service to do it.
				this.audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case 11: // Download and play
			if (this.currentPlaylist != null) {
				AudioItem playlistItem = this.currentPlaylist
						.getItem(this.trackIndex);
				if (playlistItem != null) {
					// The play PendingIntent for this playlist and track is sent with the download
					// request as its autoplay intent: directly, or in the intent together with
					// AUTOPLAY true.
					int requestCode = RequestCodes.next();
					PendingIntent playPendingIntent = Podcast12448.buildPlayPendingIntent(
							this, this.currentPlaylist, this.trackIndex,
							playlistItem.title, requestCode);
					if (this.audioCacheService != null) {
						this.audioCacheService.startDownload(getCurrentFile(), false, true,
								playPendingIntent);
					} else {
						// The cache service isn't bound yet, so request the
						// download by intent.
						Intent serviceIntent = new Intent(
								"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
								getCurrentFile());
						serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
								playPendingIntent);
						startService(serviceIntent);
					}
					break;
				}
			}
			return true;
		case 13: // Cancel download
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 19: // Delete
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteDownload(getCurrentFile());
			} else {
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only through the break cases above; it records a Play event under the fixed
		// labels.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast12448");
		return true;
	}

	/**
	 * Inflates the episode controls into the music_controls stub. It connects play, pause and the
	 * buttons area to click listeners and context menus, restores trackIndex, loads the banner and
	 * sends volume keys to the music stream. Loading the playlist and binding the services wait
	 * for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast12448_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which later
			// lookups such as R.id.play depend on.
			viewStub.setInflatedId(ViewStub.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}

		if (this.appNameResId == -1) {
			this.appNameResId = AppUtils.getActivityIndex(this,
					"com.mivorio.dev430593.app476307.Podcast12448");
		}

		// Restore the state, if available.
		if (savedInstanceState != null) {
			// A missing key reads as 0. Only the index is restored here; onStart shows the track
			// once the playlist has loaded.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.currentPlaylist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}

		if (this.currentPlaylist != null && this.trackIndex == -1) {
			// We have a playlist but no track, so get it from the intent that
			// called us.
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				this.currentPlaylist = Podcast12448_PlaylistManager.getLoadedPlaylist();
				showTrack(track);
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// Volume keys adjust music playback while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTextColor(-1);
	}

	/**
	 * Builds the menu for the play, pause and buttons views from the current cache status and
	 * playback state. A remote, uncached file gets download, cancel and stream entries; any other
	 * file gets play entries. Pause and stop appear only for the active track, and rewind and
	 * delete are added in every case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AudioItem item;
		String uri;
		boolean canPlayPause;

		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist, only the header is set, so no actions are
		// offered.
		if (this.audioCacheService == null || this.currentPlaylist == null) {
			return;
		}

		item = this.currentPlaylist.getItem(this.trackIndex);
		if (item != null && item.isRemote() && !this.audioCacheService.isAvailable(getCurrentFile())) {
			// The file isn't in the cache, so add download options.
			uri = getCurrentFile();
			if (downloadEnabled && canDownload(uri)) {
				addMenuItem(menu, 11,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12,
						R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				// If it's queued for download or downloading, allow the
				// user to cancel the download.
				addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}

			// Offer streaming unless the file is already streaming,
			// downloading, downloaded, playing or paused.
			canPlayPause = true;
			if (this.audioCacheService != null) {
				uri = getCurrentFile();
				CacheStatus status = this.audioCacheService.getStatus(uri);
				if (status == CacheStatus.STREAMING
						|| status == CacheStatus.DOWNLOADING
						|| status == CacheStatus.DOWNLOADED
						|| status == CacheStatus.PLAYING
						|| status == CacheStatus.PAUSED) {
					canPlayPause = false;
				}
			}
			if (canPlayPause) {
				addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}
			if (isThisTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
			}
			if (isThisTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// Here audioService is null, so isThisTrackActive is false and Play is always added
			// without touching the service.
			if (!isThisTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15,
						R.string.audio_context_menu_play);
			}
		} else {
			if (!isThisTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15,
						R.string.audio_context_menu_play);
			}
			if (isThisTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
			}
			if (isThisTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered whenever the bar has moved past zero, even when the track is idle.
		if (progressSeekBar != null && progressSeekBar.getProgress() > 0) {
			addMenuItem(menu, 18,
					R.string.audio_context_menu_rewind);
		}

		// Delete is offered for any cached copy of the viewed file, whichever branch ran above.
		if (this.audioCacheService.isAvailable(getCurrentFile())) {
			addMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the four dynamic items so updateGotoTrackItem and
	 * updateDownloadMenuItems can switch them later without receiving the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get references to items we need later.
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces the intent so later getIntent calls see the new one. It reloads the shared playlist
	 * when available, and a missing TRACK_INDEX extra keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast12448_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				this.currentPlaylist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.share:
			// Builds a line of the form title (artist, album, date) followed by the uri. For
			// example, title Ep 5, artist A and album B give "Ep 5 (A, B) uri" when the date is
			// absent; a date that does not parse adds nothing.
			String shareText = "";
			String title = this.getTitle().toString();
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(trackIndex);
				if (audioItem != null) {
					String label = audioItem.title;
					String artistString = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;

					boolean hasArtist = (artistString != null
							&& artistString.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);

					if (hasArtist || hasAlbum || hasDate) {
						label += " (";
						if (hasArtist) {
							label += artistString;
							if (hasAlbum) {
								label += ", " + album;
							}
							if (hasDate) {
								Date releaseDate = DateParser.parse(date);
								if (releaseDate != null) {
									label += ", "
											+ DateUtils.formatDateTime(
													this,
													releaseDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							label += album;
							if (hasDate) {
								Date releaseDate = DateParser.parse(date);
								if (releaseDate != null) {
									label += ", "
											+ DateUtils.formatDateTime(
													this,
													releaseDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date releaseDate = DateParser.parse(date);
							if (releaseDate != null) {
								label += DateUtils
										.formatDateTime(this, releaseDate
												.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						label += ")";
					}
					shareText = label + " " + audioItem.uri;
				}
				title = shareText;
			}
			// The text is shared through any app that accepts plain text, wrapped in the
			// listening_to string.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
			startActivity(intent);
			return true;
		case R.id.goto_current_track:
			// Jumps to the playlist's current index, which is the playing track when the service
			// shares this playlist. It shows a toast when the playlist or its current track is
			// missing.
			int trackToShow = -1;
			if (currentPlaylist != null) {
				trackToShow = currentPlaylist.getCurrentIndex();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return true;
			}
			if (trackToShow != -1) {
				showTrack(trackToShow);
			} else {
				// There is no current track, so display a toast.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && currentPlaylist != null) {
					AudioItem playItem = currentPlaylist.getCurrentItem();
					if (playItem != null) {
						audioCacheService.setProgress(playItem.uri, 0);
					}
				}
				if (getProgressSeekBar() != null && isThisTrackActive()) {
					progressSeekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case R.id.download:
			if (this.audioCacheService != null) {
				this.audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case R.id.cancel_download:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteDownload(getCurrentFile());
			} else {
				Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
						getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes every dynamic item each time the menu is prepared, so the invalidate calls
	 * elsewhere end up here. Go-to-track shows when the service holds this playlist and its
	 * current index is set and differs from the viewed one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the menu items in the action bar to the ones we need.
		if (this.gotoTrackItem != null) {
			if (currentPlaylist == null || audioService == null) {
				this.gotoTrackItem.setVisible(false);
			} else {
				boolean isServicePlaylist = currentPlaylist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = currentPlaylist.getCurrentIndex();
				this.gotoTrackItem.setVisible(isServicePlaylist
						&& currentTrack != -1 && currentTrack != trackIndex);
			}
		}

		if (audioCacheService != null && currentPlaylist != null) {
			// There's a cache service to query.
			if (downloadEnabled) {
				String uri = getCurrentFile();
				AudioItem item = currentPlaylist.getItem(trackIndex);
				boolean canDownload = (item != null && item.isRemote()
						&& !audioCacheService.isAvailable(uri));
				if (this.downloadItem != null) {
					this.downloadItem
							.setVisible(canDownload && canDownload(uri));
				}
				if (cancelDownloadItem != null) {
					// Here cancel also covers a queued download, while updateDownloadMenuItems
					// checks only for DOWNLOADING.
					cancelDownloadItem.setVisible(canDownload
							&& isQueuedOrDownloading(uri));
				}
				if (deleteItem != null) {
					deleteItem.setVisible(item != null && item.isRemote()
							&& audioCacheService.isAvailable(getCurrentFile()));
				}
			} else {
				if (this.downloadItem != null) {
					this.downloadItem.setVisible(false);
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
				if (deleteItem != null) {
					deleteItem.setVisible(false);
				}
			}
		} else {
			// There isn't a cache service, so don't show any options.
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the index is kept; the playlist is taken from the playlist manager again in
		// onStart.
		super.onSaveInstanceState(outState);
		// Save off the current track.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Shows the saved track or the intent's track, reads the play mode, binds both services unless
	 * they are bound or binding, registers the three receivers and refreshes the seek bar. The
	 * track shown here uses cache data only if the cache service is still bound; otherwise the
	 * cache connection callback fills it in later.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (currentPlaylist == null) {
			currentPlaylist = Podcast12448_PlaylistManager.getLoadedPlaylist();
		}
		if (currentPlaylist != null) {
			if (this.trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// Get the track passed in from the Intent.
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		playerType = PodcastPreferences.getPlayMode(this);
		// The Starting flag keeps this bind from being issued again before onServiceConnected sets
		// audioServiceBound.
		if (!this.audioServiceBound && !this.audioServiceStarting) {
			this.audioServiceStarting = true;

			// Bind to the audio service to get the current state.
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound && !this.cacheBinding) {
			this.cacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			// startService keeps the cache service running after an unbind; BIND_AUTO_CREATE
			// creates it if needed, and BIND_IMPORTANT raises its priority to match this
			// activity's.
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (this.cacheBound && this.audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12448_cache.dat");
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}
		if (this.fileDownloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(fileDownloaderReceiver, receiverFilter);
			}
		}
		if (this.audioCacheReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioCacheReceiver, receiverFilter);
			}
		}

		// Uses whichever audio service is still bound. With none bound, it only finds the seek bar
		// again and returns.
		updatePlaybackUi();
	}

	/**
	 * Asks the cache service to save its data, then unbinds both services and clears their flags
	 * so onStart binds again. It unregisters all three receivers and drops the cached views, which
	 * are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestCacheSave(this, this.audioCacheService);

		if (this.audioServiceBound) {
			unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceStarting = false;
			this.audioService = null;
		}

		if (this.cacheBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		this.statusTextView = null;
		this.progressSeekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// A swatch color of -1 keeps the layout's backgrounds, but the text color is still
		// applied; a swatch text color of -1 falls back to the toolbar theme.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTextColor(swatchTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Pauses through pausePlayback, which ignores the tap unless the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() { }

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Uses playerType as read in onStart, so a preference change takes effect after the next
	 * start.
	 */
	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() { }

		@Override
		public void onClick(View view) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast12448");
		}
	}

	/**
	 * Acts on state, position, track and error broadcasts from the audio service. Each updates the
	 * screen only when the broadcast concerns the viewed track or playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent
						.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A broadcast for another player type, another track or another item resets the
				// controls to the viewed track's saved progress with the play button showing.
				if (playerType != 2 || currentPlaylist == null || item == null
						|| currentPlaylist.getCurrentIndex() != trackIndex
						|| !item.isSameAs(currentPlaylist.getCurrentItem())) {
					// It's playing a file we don't care about, so show "fresh"
					// controls.
					resetSeekBar();
					restoreProgress(getCurrentFile());
					setPlayPauseVisible(false);
					stopBlinking();
				} else {
					// It's playing the file we care about, so show the controls properly.
					PlaybackState state = PlaybackState.valueOf(stateString);
					setPlayPauseVisible(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						updatePlaybackUi();
						stopBlinking();
						setCacheStatusText(getCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
						updateGotoTrackItem();
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setCacheStatusText(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();

						if (currentPlaylist != null) {
							AudioItem current_item = currentPlaylist.getItem(trackIndex);
							if (current_item != null && current_item.isRemote() &&
									(audioCacheService == null || !audioCacheService.isAvailable(current_item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						setCacheStatusText(getCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Only positions for the viewed file move the bar, and each one is also saved as
				// that file's progress.
				if (isCurrentFile(uri)) {
					int newPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getProgressSeekBar() != null) {
						progressSeekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.formatTime(newPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, newPosition);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not used.
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// The track changed, so update the UI with the current track.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it shares this playlist, and
				// skips the redraw when the index is already shown.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// The error status appears only while the audio service is bound, and the error is
				// not matched against the viewed track.
				if (audioService != null) {
					// Show the status.
					setCacheStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Acts on cache broadcasts. Apart from LOADED, it ignores any broadcast whose FROM_URI or FILE
	 * extra is empty or differs from the viewed file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename.equals("Podcast12448_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setCacheStatusText(CacheStatus.DOWNLOADED);
					// The DOWNLOADED status is also stored in the cache, with the live position
					// when this track is playing.
					saveStatus(uri, CacheStatus.DOWNLOADED);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// Display a "deleted" message for a few seconds, and then
					// set the status back.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// After 4500 ms the deleted message gives way to PLAYING or PAUSED from
						// the service, or to the cache status, and the menu is refreshed. The task
						// runs even if the activity has stopped by then.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setCacheStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setCacheStatusText(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setCacheStatusText(audioCacheService
													.getStatus(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setCacheStatusText(audioCacheService
												.getStatus(getCurrentFile()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast12448_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setCacheStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// Display the error if we have one.
					String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setCacheStatusText(CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant, or
						// Enum.valueOf throws.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						setCacheStatusText(cacheStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows download progress, cancellation and errors for the viewed file, updating the status
	 * line, the progress bar and the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// See if the message is for the current file.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// Get the downloaded statistics from the intent.
					long downloaded_bytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long total_bytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					if (total_bytes > 0) {
						String status = TimeFormatter.formatProgress(context, downloaded_bytes, total_bytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);

						// Update the download progress widget.
						int progressValue = TimeFormatter.toProgressUnits(downloaded_bytes);
						int maxValue = TimeFormatter.toProgressUnits(total_bytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE
									: View.GONE);
						}
					} else {
						// The total size isn't known, so only show the bytes
						// downloaded so far.
						String status = TimeFormatter.formatProgress(context, downloaded_bytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// See if the message is for the current file.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setCacheStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				// See if the message is for the current file.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// Display the error if we have one.
					String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setCacheStatusText(CacheStatus.ERROR);
					}
					// A failed download hides the progress bar, and an error message from the
					// broadcast replaces the generic ERROR label when one is present.
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
}
