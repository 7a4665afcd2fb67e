/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state. In onStart the activity loads the playlist from Podcast20737_PlaylistManager and picks
 * the track to show. It then binds to AudioService and AudioCacheService and registers three local
 * broadcast receivers; onStop undoes all of this. The two ServiceConnection callbacks reconcile
 * this screen's playlist with the one the playback service already holds. showTrack fills the
 * views and refreshes every state-dependent control, while playTrack, pausePlayback and the menu
 * handlers send commands, directly when bound or as service intents. The receivers feed the
 * service's state, position and download events back into the seek bar, status text and menu
 * items, always filtered against getCurrentFile().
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

import java.util.Date;

/**
 * Nearly all behaviour hangs off four pieces of shared state: playlist, trackIndex, audioService
 * and audioCacheService. Any of them may be null or unset at any time, so every method re-checks
 * them before use.
 */
public class Podcast20737_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. It is only read to
	 * build the analytics label in showTrack.
	 */
	int contentId = -1;
	/**
	 * Gates the download-related entries. When false, onPrepareOptionsMenu hides download, cancel
	 * and delete, and the context menu leaves out "download" and "download and play".
	 */
	private static boolean offlineEnabled;
	/**
	 * -1 means no track is shown. Only showTrack assigns it, and only for an index that yields an
	 * item. It is saved under "Track" and, once restored, takes precedence over the intent's
	 * TRACK_INDEX in onStart.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean showShare = false;

	private AudioService audioService;
	/**
	 * serviceBound is true only after onServiceConnected gets a live service. serviceBindRequested
	 * is set before bindService is called, so repeated onStart calls made before the connection
	 * arrives do not bind twice. onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Starts as STREAM and is replaced in every onStart from PodcastPreferences. The play button
	 * and context item 15 pass it to playTrack; context item 14 always passes STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private View buttonsView;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private LocalBroadcastManager broadcastManager;

	private AudioCacheService audioCacheService;
	/**
	 * Same pattern as serviceBound and serviceBindRequested, but for AudioCacheService. Note that
	 * cacheBound becomes true even when the binder's reference yields no service.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private ProgressBar downloadProgress;
	/**
	 * Set in onCreateOptionsMenu and null before the menu exists. Every use checks for null, and
	 * updateMenuItems only toggles their visibility.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Runs when the playback service connects. It decides which playlist wins: this screen's own,
	 * or the one the service is already playing.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. If that reference is already cleared,
			// the method returns before serviceBound is set, so the next onStart will not rebind
			// because serviceBindRequested is still true.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;
			// Since the service may have already started playing, update our
			// seek bar.
			updateSeekBar();
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service has no playlist, or an empty one, this screen's playlist is
				// handed over together with player type 2, the same type used by the play intents.
				if (audioServicePlaylist == null
						|| audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// If both lists are the same playlist, the service's instance is adopted, so
					// current-index queries such as getCurrentIndex reflect what it is playing.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// If the playlist is already set in the service, use
						// it so we get any current track info.
						playlist = audioServicePlaylist;
					} else {
						// A different playlist only replaces the service's one when that one is
						// not preparing, playing or paused, so another screen's active playback is
						// left running.
						AudioService.PlaybackState state = audioServicePlaylist.state;
						if (state != AudioService.PlaybackState.Preparing
								&& state != AudioService.PlaybackState.Playing
								&& state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Forces onPrepareOptionsMenu to run again, which recomputes the go-to-track item
				// now that a service is available.
				supportInvalidateOptionsMenu();
				// When the shown track is the playlist's current one and the service is paused on
				// that same item, the time text stops blinking. This mirrors the Paused branch of
				// updatePlaybackState.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null
								&& item.isSameAs(audioService
										.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			} else {
				// With no playlist of our own, the service's playlist is adopted only if it runs
				// with player type 2 and its activityClassName equals this class name exactly or
				// contains classNameFragment. The service's current index then becomes the
				// shown track.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// The adoption needs all of these: a non-empty playlist, player type 2, and a
				// class-name match. For example, a service playlist whose activityClassName equals
				// this class name and whose current index is 3 makes this screen show track 3.
				if (audioServicePlaylist != null
						&& audioServicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast20737_Episode.this.getClass()
								.getName();
						if (className.equals(audioServicePlaylist
								.activityClassName)
								|| className.contains(audioServicePlaylist
										.classNameFragment)) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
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
	 * Runs when the cache service connects. It points the cache at its data files, then shows the
	 * cached status and saved position for the shown track and refreshes the download menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// These two names are also the only filenames the LOADED branch of
				// AudioCacheServiceReceiver reacts to. onStart sets them again when the service is
				// already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService
						.preloadFile("Podcast20737_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheState(item.uri);
						// Same test as isCurrentTrackPlaying. If the service is on this track, its
						// live position takes precedence over the position saved in the cache.
						boolean serviceIsPlaying = (audioService != null
								&& playlist.isSamePlaylist(audioService
										.getPlaylist()) && audioService
								.currentTrackIndex == trackIndex);
						if (!serviceIsPlaying) {
							// If the service is playing, leave the progress
							// alone. Otherwise, restore it if it's available.
							restoreDownloadProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private int swatchColor;
	private boolean blinkVisible;
	/**
	 * Each run toggles the current-time text between visible and invisible and flips blinkVisible,
	 * so consecutive runs alternate. It does nothing while currentTimeText has not been looked up
	 * yet.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The lazy getters look up their view once and cache it. onStop clears seekBar and statusText,
	 * so the next call looks them up again.
	 */
	private ProgressBar getDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		return downloadProgress;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private TextView getTotalTimeText() {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		return totalTimeText;
	}

	private TextView getCurrentTimeText() {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		return currentTimeText;
	}

	private TextView getStatusText() {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		return statusText;
	}

	/**
	 * A white background is ignored, so the layouts keep their own colour. The text colour is
	 * always passed on, and applyAccentColor treats white as a signal to use the toolbar theme's
	 * text colour instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int contentText) {
		if (background != Color.WHITE) {
			swatchColor = background;
			LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControlsLayout != null) {
				playerControlsLayout.setBackgroundColor(swatchColor);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(swatchColor);
			}
		}

		applyAccentColor(contentText);
	}

	/**
	 * The accent used when no non-white candidate arrives and the toolbar theme attribute does not
	 * resolve. applyAccentColor then leaves this value unchanged.
	 */
	private int accentColor = 0xDFFFFFFF;

	private void applyAccentColor(int accentCandidate) {
		// White means "no useful colour". The toolbar theme's text colour is used instead, and
		// only when the attribute resolves to something non-zero; otherwise the previous
		// accentColor stays.
		if (accentCandidate == Color.WHITE) {
			int themeAttr = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (themeAttr != 0) {
				accentCandidate = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(
						this, themeAttr));
				accentColor = accentCandidate;
			}
		} else {
			accentColor = accentCandidate;
		}

		// The same accent is applied to the play and pause icons with SRC_IN, so only their shapes
		// are tinted, and it is applied to every text view in the header and controls. Each view
		// is skipped if absent.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20737_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// The parent activity classes are read from the activity_000_classes string array
		// resource.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray(
				R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The item ids 11 to 19 are the ones added in onCreateContextMenu. Cases that use break fall
	 * through to the analytics event at the end; cases that return skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Builds a pending intent that plays this track and asks the cache to download the
			// file and then fire it. If the playlist or the item is missing, this returns true
			// without sending analytics.
			case 11 :
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = Podcast20737
								.createPlayPendingIntent(this, playlist,
										trackIndex, audioItem.title,
										requestCode);
						// When bound, the service is called directly. Otherwise the same download
						// request is sent as a DOWNLOAD service intent carrying the file URI, the
						// autoplay flag and the pending intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(),
									false, true, playPendingIntent);
						} else {
							intent = new Intent(
									"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev430593.app476307.extra.FROM_URI",
									getCurrentFile());
							intent.putExtra(
									"com.mivorio.dev430593.app476307.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case 12 :
				// Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.AUTOPLAY",
							false);
					startService(intent);
				}
				return true;
			case 13 :
				// Cancel download
				if (audioCacheService != null) {
					// Cancelling only works while the cache service is bound; otherwise the choice
					// is silently ignored.
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14 :
				// Forces streaming whatever the preference, whereas case 15 uses the preferred
				// playMode. Both break and log a Play analytics event.
				playTrack(PlayerType.STREAM);
				break;
			case 15 :
				playTrack(playMode);
				break;
			case 16 :
				// Pausing is only requested when the service is on this playlist and this track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17 :
				// Stop applies to whatever the service is playing from this playlist, even if a
				// different track is shown.
				if (isPlaylistActive()) {
					intent = new Intent(
							"com.mivorio.dev430593.app476307.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18 :
				// Rewind
				if (isPlaylistActive()) {
					// The service seeks to 0, and a position of 0 is saved for the playlist's
					// current item, which may differ from the shown track. The seek bar is reset
					// only when the shown track is the one playing.
					audioService.seekTo(0);
					// Save rewind point to cache
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19 :
				// Delete
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.FROM_URI",
							getCurrentFile());
					startService(intent);
				}
				return true;
			default :
				return super.onContextItemSelected(item);
		}
		// Reached only by the cases that break (11 with an item, 14 and 15), so only actual play
		// requests are logged.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast20737");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the view and controls once. Playlist loading and service binding are left to
		// onStart, which runs after this.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20737_activity_title);

		// The music_controls stub is inflated with episode_controls. Passing NO_ID as the inflated
		// id lets the inflated root keep its own id instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are looked up after the stub is inflated. Registering them for a context
		// menu makes a long press open the menu built in onCreateContextMenu.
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

		if (contentId == -1) {
			contentId = AppUtils.getActivityIndex(this,
					"com.mivorio.dev430593.app476307.Podcast20737");
		}

		// Restore saved state
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20737_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing white makes applyAccentColor fetch the toolbar theme's text colour before any
		// palette swatch arrives.
		applyAccentColor(Color.WHITE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only when the cache service is bound and a playlist is present.
		// Otherwise only the header title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// This branch covers a remote item that has not been cached yet: download, cancel,
			// stream, pause and stop are offered according to the cache status.
			if (item != null && item.isRemote()
					&& !audioCacheService.isAvailable(getCurrentFile())) {
				// Download options need offlineEnabled and a status outside queued, downloading,
				// downloaded and playing. For example, NONE qualifies.
				if (offlineEnabled
						&& isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				if (isStreamable(getCurrentFile())) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears whenever the seek bar shows a position past 0. This uses the cached
			// field, which onStop clears.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}
			// Delete appears only when the cache reports the shown file as available locally.
			if (audioCacheService.isAvailable(getCurrentFile())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id that is already present, so one option cannot appear twice even when several
	 * branches add it.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the download, cancel, delete and go-to items so that later state
		// changes can toggle them without a menu lookup.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShare set, the share item is promoted to the action bar with its share icon.
		// Otherwise it is removed from the menu.
		if (showShare) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this screen for a new request. The playlist is replaced only when the manager has
	 * one, and a missing TRACK_INDEX (-1) keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast20737_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Cases that assign intent (share and preferences) break to startActivity at the end. All
		// the others return directly.
		switch (item.getItemId()) {
			case R.id.download :
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.AUTOPLAY",
							false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download :
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete :
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.FROM_URI",
							getCurrentFile());
					startService(intent);
				}
				return true;
			// Builds "title (podcast author, artist, date) uri", and each part is optional. For
			// example, title "Ep 5", author "Show", artist "Ann" and no date give "Ep 5 (Show,
			// Ann) " followed by the URI. A date that DateParser cannot parse adds nothing, but
			// the parentheses remain.
			case R.id.share :
				String extra = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String showTitle = audioItem.title;
						String authorPodcast = audioItem.author;
						String author = audioItem.artist;
						String pubDate = audioItem.date;
						boolean hasAuthorPodcast = (authorPodcast != null && authorPodcast
								.length() > 0);
						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate
								.length() > 0);
						if (hasAuthorPodcast || hasAuthor || hasPubDate) {
							showTitle += " (";
							// The podcast author comes first. The artist and the date are added
							// after it with ", " separators; without the podcast author, the
							// artist or the date leads.
							if (hasAuthorPodcast) {
								showTitle += authorPodcast;
								if (hasAuthor) {
									showTitle += ", " + author;
								}
								if (hasPubDate) {
									Date pubDateAsDate = DateParser
											.parse(pubDate);
									if (pubDateAsDate != null) {
										showTitle += ", "
												+ DateUtils.formatDateTime(
														this,
														pubDateAsDate
																.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAuthor) {
								showTitle += author;
								if (hasPubDate) {
									Date pubDateAsDate = DateParser
											.parse(pubDate);
									if (pubDateAsDate != null) {
										showTitle += ", "
												+ DateUtils.formatDateTime(
														this,
														pubDateAsDate
																.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date pubDateAsDate = DateParser
										.parse(pubDate);
								if (pubDateAsDate != null) {
									showTitle += DateUtils.formatDateTime(this,
											pubDateAsDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							showTitle += ")";
						}
						extra = showTitle + " ";
						String url = audioItem.uri;
						extra += url;
					}
					// With a playlist but no item at trackIndex, the shared text is built from an
					// empty title rather than the activity title.
					title = extra;
				}
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The listening_to string wraps the built text, and ACTION_SEND with text/plain
				// lets any text-sharing app receive it.
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, title));
				intent = shareIntent;
				break;
			case R.id.preferences :
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.stop :
				// Stop
				if (isPlaylistActive()) {
					intent = new Intent(
							"com.mivorio.dev430593.app476307.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind :
				// Rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// Save rewind point to cache
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.goto_current_track :
				// Goto Playing Track
				int msgId;
				// Jumps to the playlist's current track. A toast explains why when there is no
				// current index or no playlist.
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					}
					msgId = R.string.no_current_track;
				} else {
					msgId = R.string.error_no_playlist;
				}
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			// The item is shown when the service holds this playlist, it has a current index, and
			// that index is not the shown one. For example, shown 2 with current 4 makes it
			// visible; shown 4 with current 4 hides it.
			if (playlist != null && audioService != null) {
				boolean serviceIsPlaying = (playlist.isSamePlaylist(audioService
						.getPlaylist()));
				int servicePlaySelection = playlist.getCurrentIndex();
				boolean goToTrackVisible = serviceIsPlaying
						&& servicePlaySelection != -1
						&& servicePlaySelection != trackIndex;
				goToTrackItem.setVisible(goToTrackVisible);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		// isRemote here means remote and not yet cached, which download and cancel both require.
		// Delete instead needs a remote item that is already cached.
		if (offlineEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null && item.isRemote() && !audioCacheService
						.isAvailable(currentFile));
			if (downloadItem != null) {
				downloadItem.setVisible(isRemote
						&& isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote
						&& isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote()
						&& audioCacheService.isAvailable(getCurrentFile()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast20737_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index = -1;
			// The saved or already shown trackIndex wins over the launching intent's TRACK_INDEX.
			// For example, after rotation with trackIndex 5 and an extra of 2, track 5 is shown.
			if (trackIndex != -1) {
				index = trackIndex;
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}
			if (index != -1) {
				showTrack(index);
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The request flag is set before bindService, so a second onStart before the connection
		// arrives does not bind again. The START intent carries player type 2.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev430593.app476307.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra(
					"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
					2);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev430593.app476307.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises the bound service's priority.
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE
					| BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService
					.preloadFile("Podcast20737_cache.dat");
		}

		// Each receiver is registered only while its field is null, and onStop nulls the fields
		// after unregistering, so registrations never pile up.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver,
						intentFilter);
		}

		if (downloaderReceiver == null) {
			// Register for download notifications
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(
						downloaderReceiver, intentFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager.registerReceiver(cacheReceiver,
						intentFilter);
		}
		// This has an effect only if the playback service is already bound. Otherwise
		// onServiceConnected makes the same call later.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Asks for the cache to be saved before the service reference is dropped below.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		// Both unbind blocks also clear their request flags, so the next onStart binds afresh.
		if (serviceBound) {
			// Another activity is taking focus, so unbind.
			// This prevents a leaked service connection.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			// Another activity is taking focus, so unbind.
			// This prevents a leaked service connection.
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These cached views are cleared so that the lazy getters look them up again after a
		// restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Does nothing when there is no playlist or the index yields no item, and trackIndex changes
	 * only in the success case. Every header view is refreshed, then progress, cache status, menu
	 * items and playback state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String track = "";
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date pubDateAsDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDateAsDate != null) {
						// A parsed date becomes a relative span with minute resolution and
						// abbreviated wording. A date DateParser cannot parse is shown as the raw
						// string.
						date = DateUtils.getRelativeTimeSpanString(pubDateAsDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based. For example, index 0 in a playlist of 12
					// passes 1 and 12 to x_of_y.
					track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(track);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String composer = "";
				if (composer.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(composer);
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
				// The cache status is shown first. The download bar is hidden unless the cache
				// reports DOWNLOADING, so a bar left over from another track disappears.
				updateCacheState(item.uri);
				CacheItem.CacheStatus cacheStatus = getCacheState(item
						.uri);
				if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// item.duration is multiplied by 1000 for the seek bar, the same millisecond scale
				// used for service positions. For example, 90 gives a max of 90000. A duration of
				// zero or less leaves the previous total and max in place.
				if (item.duration > 0) {
					String sDuration = TimeFormatter
							.formatDuration(item.duration);
					setTotalTime(sDuration);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The order matters: the position is zeroed first, then restoreDownloadProgress
				// overwrites it only when the cache holds a position greater than 0.
				resetProgress();
				restoreDownloadProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				updatePlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(
                        this, contentId) + ")", "Show Track",
                        title);
			}
		}
	}

	private void setTotalTime(String sDuration) {
		TextView durationText = getTotalTimeText();
		if (durationText != null) {
			durationText.setText(sDuration);
		}
	}

	private void setCurrentTime(String sTime) {
		TextView currentTimeText = getCurrentTimeText();
		if (currentTimeText != null) {
			currentTimeText.setText(sTime);
		}
	}

	/**
	 * STOPPED and READY show an empty status line. Every other status shows its label from
	 * getLabel.
	 */
	private void setStatus(CacheItem.CacheStatus status) {
		TextView statusText = getStatusText();
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED
					|| status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String status) {
		TextView statusText = getStatusText();
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * The whole buttons area also toggles on click, so a tap anywhere in it pauses while playing
	 * and plays otherwise. Exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateCacheState(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService
					.getStatus(filename);
			setStatus(cacheStatus);
		}
	}

	/**
	 * Compares only the playlist and the track index. It does not check whether the service is
	 * actually playing, so a paused or stopped service on this track also counts.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService
				.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String filename) {
		// Null or empty names never match, even though getCurrentFile returns "" when no item is
		// shown.
		if (filename != null && filename.length() > 0
				&& filename.equals(getCurrentFile())) {
			return true;
		}
		return false;
	}

	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns the shown item's URI, or "" when there is no playlist or item. The receivers compare
	 * incoming URIs against this value.
	 */
	private String getCurrentFile() {
		String filename = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				filename = item.uri;
		}
		return filename;
	}

	private CacheItem.CacheStatus getCacheState(String filename) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filename);
		}
		return status;
	}

	private boolean isDownloadable(String filename) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			// Any status other than queued, downloading, downloaded or playing allows a download.
			// Without the cache service, nothing is downloadable.
			downloadable = (status != CacheItem.CacheStatus.QUEUED
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
		}
		return downloadable;
	}

	/**
	 * Only DOWNLOADING counts. updateMenuItems uses this test for the cancel item, while the
	 * context menu and onPrepareOptionsMenu also accept QUEUED.
	 */
	private boolean isDownloading(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			return (status == CacheItem.CacheStatus.DOWNLOADING);
		}
		return false;
	}

	private boolean isQueuedOrDownloading(String filename) {
		boolean queuedOrDownloading = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			queuedOrDownloading = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
		}
		return queuedOrDownloading;
	}

	private boolean isStreamable(String filename) {
		boolean streamable = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			streamable = (status != CacheItem.CacheStatus.STREAMING
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED);
		}
		return streamable;
	}

	/**
	 * Recomputes visibility for download, cancel and delete, and invalidates the options menu only
	 * when at least one of them actually changed.
	 */
	private void updateMenuItems() {
		boolean dirty = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null && item.isRemote() && !audioCacheService
					.isAvailable(currentFile));
			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean downloadEnabled = (isRemote && isDownloadable(currentFile));
				if (downloadVisible != downloadEnabled) {
					downloadItem.setVisible(downloadEnabled);
					dirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean cancelDownloadEnabled = (isRemote && isDownloading(currentFile));
				if (cancelDownloadVisible != cancelDownloadEnabled) {
					cancelDownloadItem.setVisible(cancelDownloadEnabled);
					dirty = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				boolean deleteEnabled = (item != null && item.isRemote() && audioCacheService
						.isAvailable(getCurrentFile()));
				if (deleteVisible != deleteEnabled) {
					deleteItem.setVisible(deleteEnabled);
					dirty = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				dirty = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				dirty = true;
			}
		}
		if (dirty) {
			supportInvalidateOptionsMenu();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Refreshes the buttons, blinking and status text from the service's
	// current playback state.
	private void updatePlaybackState() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				// The service is on another track; this one shows as not playing.
				updatePlayPauseButtons(false);
				startBlinking();
				return;
			}
			// After the service-on-another-track case has returned, the buttons follow isPlaying
			// and each playback state maps to a blink behaviour and a status. Only Paused stops
			// the blinking.
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				// Shows the cache's own status for the file if it has one, for example DOWNLOADED;
				// otherwise it shows PLAYING.
				setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatus(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// The buffering message is shown only for remote items the cache cannot serve
					// locally.
					if (audioItem != null
							&& audioItem.isRemote()
							&& (audioCacheService == null || !audioCacheService
									.isAvailable(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Refreshes the seek bar from the service, looking the view up fresh each time. It also
	 * reinstalls the drag listener and syncs the play and pause buttons.
	 */
	private void updateSeekBar() {
		// When binding to the service, set the progress bar so it
		// matches the service's progress if it's playing the same folder.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean allowPositionChange = (playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService
					.currentTrackIndex == trackIndex);
			// A prepared service on the same track supplies its duration and position in
			// milliseconds. The time texts are formatted from the same values.
			if (audioService.isPrepared() && allowPositionChange) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					String sTime = TimeFormatter.formatTime(position);
					setCurrentTime(sTime);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				String sDuration = duration > 0 ? TimeFormatter
						.formatTime(duration) : "0:00";
				setTotalTime(sDuration);
				// Starts the once-per-second progressUpdater loop only while the service is
				// actually playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the position saved in the cache for the shown item is used, and 0 when
				// there is none.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item
							.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						String sTime = TimeFormatter.formatTime(progress);
						setCurrentTime(sTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track, but
					// the text is updated and the position saved to the cache either way, as long
					// as the service is bound.
					if (fromUser) {
						if (audioService != null) {
							if (playlist != null
									&& playlist
											.isSamePlaylist(audioService
													.getPlaylist())
									&& audioService
											.currentTrackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
							String sTime = TimeFormatter.formatTime(progress);
							setCurrentTime(sTime);
							// Save progress to cache
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(),
										progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause is shown only when the service is playing and is on this track.
			updatePlayPauseButtons(audioService.isPlaying()
					&& isCurrentTrackPlaying());
		}
	}

	/**
	 * Chooses how to start the shown track. Local and asset files, as well as remote files already
	 * in the cache, always play through a PLAY intent. An uncached remote file streams under
	 * STREAM and is handed to the cache for download in any other mode. Live streams and other
	 * item kinds do nothing.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is handed to the service before the PLAY intent, so TRACK_INDEX
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				String filePath = item.uri;
				if (item.isLocal() || item.isAsset()) {
					Intent intent = new Intent(
							"com.mivorio.dev430593.app476307.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
							2);
					// Playback starts from the seek bar's position, and the same position is saved
					// for the item in the cache.
					int seekTo = getSeekPosition();
					intent.putExtra(
							"com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					setStatus(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isAvailable(item.uri)) {
							Intent intent = new Intent(
									"com.mivorio.dev430593.app476307.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra(
									"com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra(
									"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
									2);
							int seekTo = getSeekPosition();
							intent.putExtra(
									"com.mivorio.dev430593.app476307.extra.SEEK_TO",
									seekTo);
							audioCacheService.setProgress(
									item.uri, seekTo);
							// If the service is already on this file and streaming, the status
							// shows STREAMING rather than PLAYING.
							setStatus(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
							startAudioService(intent);
						} else {
							if (playerType == PlayerType.STREAM) {
								Intent intent = new Intent(
										"com.mivorio.dev430593.app476307.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
										trackIndex);
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
										2);
								int seekTo = getSeekPosition();
								intent.putExtra(
										"com.mivorio.dev430593.app476307.extra.SEEK_TO",
										seekTo);
								audioCacheService.setProgress(
										item.uri, seekTo);
								setStatus(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(intent);
							} else {
								// In non-stream mode, the download starts only if the status
								// allows it, the URI is non-empty and external storage is
								// available. Each failure is reported with a toast.
								if (isDownloadable(filePath)) {
									if (filePath != null
											&& filePath.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// Save progress to cache
											int seekTo = getSeekPosition();
											audioCacheService.setProgress(
													item.uri, seekTo);
											boolean downloadStarted = audioCacheService
													.download(filePath, true);
											if (!downloadStarted) {
												Toast.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG)
														.show();
											}
										} else {
											Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// A remote file with no bound cache service cannot be checked, so the user
						// is told and nothing plays.
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the service is on this playlist and track. The cache status is set to
	 * PAUSED before the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean serviceIsPlaying = (playlist.isSamePlaylist(audioService
					.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			if (serviceIsPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(),
							CacheItem.CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * The seek bar position in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	/**
	 * Unlike onPrepareOptionsMenu, this compares the shown track with the playlist's current index
	 * through isCurrentTrack. The menu is invalidated only when the visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (goToTrackItem != null) {
			boolean goToTrackVisible = goToTrackItem.isVisible();
			boolean goToTrackEnabled = (audioService != null
					&& trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (goToTrackVisible != goToTrackEnabled) {
				goToTrackItem.setVisible(goToTrackEnabled);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * The service is always started. It is bound here if not yet bound; if it is already bound,
	 * only the seek bar is refreshed.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Plays in the preferred mode and logs the same analytics event as the context menu's play
	 * items.
	 */
	private class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20737");
		}
	};

	private class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	};

	/**
	 * Used by the DELETED branch to restore the status line after a delay.
	 */
	private final Handler handler = new Handler();
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service is playing. A paused service gets one
		// last position update and ends the loop.
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				// If the service is playing the same playlist, update its
				// position.
				boolean allowPositionChange = (playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService
						.currentTrackIndex == trackIndex);
				if (allowPositionChange) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						String sTime = TimeFormatter.formatTime(position);
						setCurrentTime(sTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Keep updating until it's stopped playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Leaves the time text in whatever visibility the last blink step set.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private void startBlinking() {
		// Does nothing until currentTimeText has been looked up through getCurrentTimeText. The
		// text is made visible right away so that each blink cycle starts from visible.
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Despite the name, this restores the playback position saved in the cache. A saved value of 0
	 * or less leaves the seek bar untouched.
	 */
	private void restoreDownloadProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					String sTime = TimeFormatter.formatTime(progress);
					setCurrentTime(sTime);
				}
			}
		}
	}

	/**
	 * Applies playback service broadcasts to this screen. Each branch checks that the event
	 * concerns the shown track before changing anything.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stringState = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent
						.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// State changes are applied only for player type 2, and only when the item matches
				// the playlist's current item and that item is the shown track. Any other state
				// change resets the display to the saved position and to the not-playing look.
				if (playerType != 2
						|| playlist == null
						|| item == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !item.isSameAs(playlist.getCurrentItem())) {
					// The notification is not for the track shown here, so
					// reset the display to its saved position.
					resetProgress();
					restoreDownloadProgress(getCurrentFile());
					updatePlayPauseButtons(false);
					startBlinking();
					return;
				}
				// The STATE extra must name a PlaybackState constant, since Enum.valueOf throws on
				// null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stringState);
				boolean playing = (state == AudioService.PlaybackState.Playing);
				updatePlayPauseButtons(playing);
				if (state == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					startBlinking();
					CacheItem.CacheStatus streamCacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
					setStatus(streamCacheState);
				} else if (state == AudioService.PlaybackState.Paused) {
					stopBlinking();
					setStatus(CacheItem.CacheStatus.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetProgress();
					startBlinking();
					CacheItem.CacheStatus streamCacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
					setStatus(streamCacheState);
				} else if (state == AudioService.PlaybackState.Preparing) {
					startBlinking();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							boolean isRemote = (audioItem.isRemote());
							if (isRemote
									&& (audioCacheService == null || !audioCacheService
											.isAvailable(audioItem
													.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// Only Playing updates the go-to-track item, because that is when the service's
				// current track may have moved away from the shown one.
				if (AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Position updates for other files are ignored. A matching one moves the seek bar
				// and is saved to the cache, so it survives restarts.
				boolean isCurrentFile = isCurrentFile(filename);
				if (isCurrentFile) {
					int position = intent.getIntExtra(
							"com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						String sTime = TimeFormatter.formatTime(position);
						setCurrentTime(sTime);
					}
					// Save progress to cache
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra(
						"com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// When the service moves to another track of this playlist, the screen follows it.
				if (newIndex != trackIndex && isPlaylistActive()) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Returns the cache's status, or defaultState when the cache is unbound or reports NONE. For
	 * example, NONE with default STOPPED gives STOPPED.
	 */
	private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus defaultState) {
		CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(file);
		}
		if (cacheState == CacheItem.CacheStatus.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}

	/**
	 * Applies raw downloader events for the shown file to the status text, the download progress
	 * bar and the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					long bytesReceived = intent.getLongExtra(
							"com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					// With a known total, the message reads "x of y" and the bar is updated. An
					// unknown total of 0 shows only the received amount and leaves the bar
					// untouched.
					if (totalBytes > 0) {
						String sProgress = TimeFormatter.formatProgress(
								context, bytesReceived, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(sProgress);

						// Both byte counts go through the same toProgressUnits call before reaching
						// the int-based ProgressBar, so their ratio stays comparable.
						int iBytesReceived = TimeFormatter
								.toProgressUnits(bytesReceived);
						int iTotalBytes = TimeFormatter.toProgressUnits(totalBytes);
						ProgressBar progressBar = getDownloadProgress();
						if (progressBar != null) {
							progressBar.setMax(iTotalBytes);
							progressBar.setProgress(iBytesReceived);
							// The bar disappears once the received units reach the total.
							progressBar
									.setVisibility((iBytesReceived < iTotalBytes) ? View.VISIBLE
											: View.GONE);
						}
					} else {
						String sProgress = TimeFormatter.formatProgress(context,
								bytesReceived,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(sProgress);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					setStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					String sErrorMessage = intent
							.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					// A supplied error message is shown inside the error_message string. Without
					// one, the generic ERROR status label is used.
					if (sErrorMessage != null && sErrorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, sErrorMessage));
					} else {
						setStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	private void hideDownloadProgress() {
		ProgressBar progressBar = getDownloadProgress();
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies cache service events for the shown file. After each change it refreshes the menu
	 * items, since download, cancel and delete depend on the cache status.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// Reacts only to the two data files that the cache connection selects and
				// preloads.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast20737_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatus(CacheItem.CacheStatus.DOWNLOADED);
					// Save progress to cache - if we can get a find-grained
					// position.
					if (audioCacheService != null && playlist != null) {
						// -1 marks "no live position". It is replaced only when the service is on
						// this track, so the saved position is taken from playback rather than
						// from the seek bar.
						int position = -1;
						if (isCurrentTrackPlaying()) {
							// If the audio service is on this track, try to use
							// its position.
							position = audioService.getPosition();
						}
						// If we have something to save, add it to the cache DB
						// with DOWNLOADED status.
						// Otherwise, just change the status.
						if (position != -1) {
							// With a position, the progress and DOWNLOADED are stored together;
							// otherwise only the status changes.
							audioCacheService.updateProgress(url, position,
									CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(url,
									CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					// Change status back to its previous value
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted message stays for 4500 ms. Then the status is recomputed
						// from the service (playing, paused) or the cache and the menu items are
						// refreshed.
						handler.postDelayed(new Runnable() {
							public void run() {
								// Reset the status display after the deletion
								// message has been shown.
								CacheItem.CacheStatus status;
								if (audioService != null) {
									if (audioService.isPlaying()) {
										status = CacheItem.CacheStatus.PLAYING;
										setStatus(status);
									} else if (audioService.isPaused()) {
										status = CacheItem.CacheStatus.PAUSED;
										setStatus(status);
									} else {
										if (audioCacheService != null) {
											status = audioCacheService
													.getStatus(getCurrentFile());
											setStatus(status);
										}
									}
								} else {
									if (audioCacheService != null) {
										status = audioCacheService
												.getStatus(getCurrentFile());
										setStatus(status);
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(
							Podcast20737_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					setStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					String sErrorMessage = intent
							.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (sErrorMessage != null && sErrorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, sErrorMessage));
					} else {
						setStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// Unlike the other branches, this one reads the FILE extra rather than FROM_URI.
				// The STATUS extra must name a CacheStatus constant.
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFile())) {
					String sStatus = intent
							.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (sStatus != null) {
						CacheItem.CacheStatus status = CacheItem.CacheStatus
								.valueOf(sStatus);
						setStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

}
