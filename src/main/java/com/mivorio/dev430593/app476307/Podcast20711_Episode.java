/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, time
 * and status text, and menus to download, cancel, delete, rewind, stop and share. onStart binds to
 * AudioService for playback and to AudioCacheService for downloads and saved positions, and
 * registers three local broadcast receivers; onStop undoes all of this, so the service fields are
 * null while the screen is stopped. trackIndex is the shared state: showTrack sets it, and most
 * checks compare it with the service's playlist and currentTrackIndex to decide whether the
 * broadcasts and positions belong to the episode on screen. Receivers match their URL extras
 * against getCurrentFileUrl before touching the UI, and menu visibility is recomputed whenever
 * cache status changes.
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

/**
 * Episode detail screen whose playback state lives in the bound services; the activity itself
 * keeps only the shown index, the cached views and the service references.
 */
public class Podcast20711_Episode extends MivorioActivity {

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it once through AppUtils.getActivityIndex; showTrack turns
	 * it back into a name for the analytics category.
	 */
	int styleId = -1;
	private Playlist playlist;
	/**
	 * Index of the episode shown, or -1 before any track is shown; showTrack sets it only for an
	 * index the playlist returns an item for, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * False unless set elsewhere, in which case onCreateOptionsMenu removes the share item.
	 */
	private boolean showShare = false;
	/**
	 * Static, so its value is common to every instance; when false the download, cancel and delete
	 * options stay hidden and the context menu offers no download entries.
	 */
	private static boolean downloadEnabled;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences in each onStart; the play button
	 * and context item 15 pass it to playTrack.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private final Handler handler = new Handler();

	/**
	 * Default tint until applyToolbarColor replaces it with a text color from the theme or the
	 * swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private View controlsView;
	private SeekBar seekBar;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private TextView blinkView;
	private TextView totalTimeText;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * True only between onServiceConnected and onStop or a disconnect; bindPending is set before
	 * bindService so a second onStart does not bind again while the first connection is still
	 * pending.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	private AudioService audioService;
	/**
	 * Reconciles this screen's playlist with the one the playback service already holds, without
	 * cutting off a different playlist that is currently active.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands back the service through a reference that can yield null; the
			// method then returns early and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Redraws the seek bar now that the service can be queried; calls to updateProgress
			// made before the bind found no service and left it untouched.
			updateProgress();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service has no playlist, so it takes ours; it holds the same
				// playlist, so this screen adopts the service's instance to share its current
				// index and state; it holds another playlist that is not preparing, playing or
				// paused, so ours replaces it. An active other playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this screen uses throughout; AudioServiceReceiver
					// ignores state broadcasts with any other type.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if(servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can decide the goto-track item
				// with the service now known.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// When the service is paused on exactly this item, the current-time text stops
					// blinking and stays steady.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem lastPlayed = playlist.getCurrentItem();
						if (lastPlayed != null && lastPlayed.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// With no shared playlist, the screen can still come back to what it last played:
				// a non-empty type-2 playlist whose recorded activity class equals this class, or
				// whose class name fragment appears in it, is adopted and its current track shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// If it's the same episode this Activity was used to
						// play then restore it.
						String className = Podcast20711_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears both fields so every later check sees the service as gone until a new bind
		// succeeds.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * On connect, selects the cache files for this podcast and syncs the status text, saved
	 * position and menu items for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The same two file names are chosen again in onStart and are the only ones the
				// LOADED broadcast handler reacts to, so these must stay in step.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20711_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForUrl(item.uri);
						// Saved progress is restored only when the playback service is not on this
						// track; otherwise the live position from updateProgress and
						// progressUpdater is the one shown.
						boolean sameStream = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!sameStream) {
							restoreCacheProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Polls the service once per second while it plays, copying its position into the seek bar and
	 * current-time text. The loop ends when playback is no longer playing or when onStop clears
	 * seekBar, because the repost happens only inside those checks.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						// Positions are applied only when the service plays this playlist at this
						// index, so another episode's position never lands on this screen's seek
						// bar.
						boolean sameStream = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (sameStream) {
							int position = audioService.getPosition();
							// Zero or a negative position is shown as "0:00" rather than passed to
							// the formatter.
							if (position > 0)  {
								seekBar.setProgress(position);
								setCurrentTimeText(TimeFormatter.formatTime(position));
							} else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater,1000);
						}
					}
				}
			}
		}
	};

	private boolean blinkVisible;
	/**
	 * Each tick of the Blinker sets the current-time text visible or invisible from blinkVisible
	 * and then flips it; since blinkVisible starts false, the first tick hides the text.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (blinkView != null) {
				blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20711_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the control strip, wires the buttons, and picks the track from the saved state or
	 * the launch intent before the ad banner and colors are set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20711_activity_title);

		// Swaps the stub for the episode control layout; with NO_ID as the inflated id, the
		// inflated root keeps the id declared in its own layout. If nothing is inflated, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live in the inflated layout, so they can only be found after the stub step;
		// registering them for context menus makes a long press open onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Determine the style id only once
		if (styleId == -1) {
			styleId = AppUtils.getActivityIndex(this,"com.mivorio.dev430593.app476307.Podcast20711");
		}

		// Restores the shown index saved under "Track" by onSaveInstanceState; the track is drawn
		// only when a playlist is already present.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Falls back to the TRACK_INDEX extra and the shared playlist when no index was restored;
		// -1 from a missing extra makes showTrack find no item and do nothing.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20711_PlaylistManager.getSharedPlaylist();
				showTrack(track);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * A mainColor of -1 means no swatch color, so the backgrounds keep their look; the text color
	 * is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor) {
		if (mainColor != -1) {
			toolbarColor = mainColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private int toolbarColor;
	/**
	 * Chooses the tint and paints the play and pause icons and the five info text views with it.
	 * With -1, the color comes from the toolbar_theme attribute; if that attribute resolves to 0,
	 * tintColor keeps its earlier value. SRC_IN replaces each icon's color while keeping its
	 * shape's alpha.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrResId));
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so updateMenuItems and
	 * updateGotoMenuItem can toggle them later without a menu lookup; share is removed unless
	 * showShare is set, and when kept it is forced onto the toolbar with its icon.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu,menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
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
		return super.onCreateOptionsMenu(mi,menu,true);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same "Track" key that onCreate reads back.
		outState.putInt("Track", this.trackIndex);
	}

	/**
	 * Order matters: the playlist and track come first, then the play mode, then the service
	 * binds, then the receivers, and last updateProgress; the service callbacks and broadcasts
	 * that follow then find trackIndex already set.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast20711_PlaylistManager.getSharedPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);
		// bindPending blocks a second bind while the first connection has not arrived yet.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			// The START action carries player type 2 so the service knows which kind of player
			// this screen drives.
			Intent startServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START",null,getApplicationContext(),AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",2);
			bindService(startServiceIntent,audioServiceConnection,BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",null,getApplicationContext(),AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it; BIND_IMPORTANT raises its priority while bound.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20711_cache.dat");
			}
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so every start/stop cycle registers each receiver exactly once.
		if (audioServiceReceiver == null) {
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
		if (fileDownloaderReceiver == null) {
			IntentFilter fdFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			fdFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			fdFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			fdFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fdFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter ccFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			ccFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			ccFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			ccFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			ccFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			ccFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			ccFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			ccFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			ccFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver,ccFilter);
			}
		}
		// Draws whatever state is known now; if the service is not bound yet, this does nothing
		// and onServiceConnected calls it again.
		updateProgress();
	}

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts playback in the preferred mode and records a Play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20711");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Turns playback broadcasts into UI updates, but only those that concern the episode on this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int streamType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A state change counts as ours only for player type 2, with a current item that
				// matches the playlist's current item and a current index equal to trackIndex;
				// every other broadcast falls to the reset branch below.
				if (streamType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant for
					// valueOf to map it.
					updateControls(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateProgress();
						startBlink();
						// A known cache status such as DOWNLOADED is shown in place of PLAYING;
						// PLAYING is used only when the cache reports NONE.
						setStatusState(resolveCacheState(getCurrentFileUrl(),CacheItem.CacheStatus.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatusState(CacheItem.CacheStatus.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						setStatusState(resolveCacheState(getCurrentFileUrl(),CacheItem.CacheStatus.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// "Buffering" is shown only for a remote item that the cache does not
							// already hold.
							if (item != null && item.isRemote()) {
								if (!(audioCacheService != null && audioCacheService.isAvailable(item.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// Another episode or player owns the service, so this screen shows its own
					// saved position and the play button.
					resetSeekBar();
					restoreCacheProgress(getCurrentFileUrl());
					updateControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// Applied only when the FILE extra equals the shown URL; the position is also
				// stored in the cache so it comes back when this episode is shown again.
				String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (isNowPlaying(url)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(url, position);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while the service plays this screen's
				// playlist.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reflects downloads of the shown URL; broadcasts with an empty or different FROM_URI are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES",0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES",0);
						// With a known total, the text shows "x of y" and the bar is filled; both
						// byte counts go through the same toProgressUnits call because ProgressBar
						// takes int values.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressInt = TimeFormatter.toProgressUnits(progress);
							int totalInt = TimeFormatter.toProgressUnits(total);
							setDownloadProgress(progressInt,totalInt);
						} else {
							// A total of 0 or less means the size is unknown, so only the bytes
							// received so far are shown and the bar is not touched.
							setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusState(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// A non-empty error text from the sender is shown in full; otherwise
							// the generic ERROR label is used.
							setStatusMessage(context.getString(R.string.error_message,errorMessage));
						} else {
							setStatusState(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache events for the shown URL, or for the two cache files selected on bind, by
	 * updating status, the download bar and the menus.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null) {
					// Only the two file names chosen in onServiceConnected and onStart count.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast20711_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					// A finished download and an item already in the cache are handled the same
					// way: hide the bar, show DOWNLOADED, and store the status together with the
					// live position when the service is on this track.
					if (fromUrl.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusState(CacheItem.CacheStatus.DOWNLOADED);
						updateStreamCache(fromUrl,CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// "Deleted" is shown for 4500 ms, then the status is worked out again:
						// PLAYING or PAUSED from the playback service if it is playing or paused,
						// otherwise whatever the cache reports for the shown URL.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheStatus.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
									updateMenuItems();
								}
							},4500);
						}
						Toast.makeText(Podcast20711_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						setStatusState(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFileUrl())) {
						String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
						if (status != null) {
							// The STATUS extra must be the exact name of a CacheStatus constant.
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
							setStatusState(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache state before unbinding, while audioCacheService is still set. Clearing the
	 * bound and pending flags lets the next onStart bind again. Clearing statusText and seekBar
	 * forces fresh lookups, and the null seekBar also stops progressUpdater at its next tick.
	 */
	public void onStop() {
		super.onStop();
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * The goto item appears when the service plays this playlist at a different index than the one
	 * shown. Download appears for a remote, uncached item whose status allows it, cancel while it
	 * is queued or downloading, and delete for a remote item already in the cache; without the
	 * cache service, a playlist or downloadEnabled, all three are hidden.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean showItem = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex);
				gotoTrackItem.setVisible(showItem);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote();
			if (isDownloadable) {
				isDownloadable = !audioCacheService.isAvailable(url);
			}
			if (downloadItem != null) {
				downloadItem.setVisible((isDownloadable && canDownload(url)));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((isDownloadable && isQueuedOrDownloading(url)));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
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

	/**
	 * The default case appears first in the switch but still catches only ids that match no other
	 * case.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Jumps to the playlist's current index; -1 means nothing is current, and a toast says
			// so.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			// Seeks the service to 0 and zeroes the saved position of the playlist's current item;
			// the seek bar is reset only when that item is the one shown.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem lastPlayedItem = playlist.getCurrentItem();
							if (lastPlayedItem != null) {
								audioCacheService.setProgress(lastPlayedItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent stopServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopServiceIntent);
				}
				return true;
			}
			// Uses the bound cache service when present; otherwise an intent to the service
			// carries the URL with AUTOPLAY false.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(),false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUrl());
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			}
			// Builds "title (artist, album, date) uri", leaving out the parts that are missing.
			// For example, an item titled "Ep 5" with an author, no album and a parseable date
			// gives "Ep 5 (author, date) uri"; with none of the three it gives "Ep 5 uri". Dates
			// are written short with abbreviations.
			case R.id.share: {
				String shareText = "";
				String toastText = getTitle().toString();
				String title;
				String artist;
				String album;
				String pubDate;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						title = currentItem.title;
						artist = currentItem.author;
						album = currentItem.album;
						pubDate = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							String tip = title + " (";
							if (hasArtist) {
								tip += artist;
								if (hasAlbum) {
									tip += ", " + album;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										tip += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								tip += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										tip += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									tip += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							tip += ")";
							title = tip;
						}
						title += " ";
						title += currentItem.uri;
						shareText = title;
					}
					toastText = shareText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The built text goes into the listening_to string as its argument and is sent as
				// plain text through ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.listening_to,toastText));
				startActivity(shareIntent);
				return true;
			}
		}
	}

	/**
	 * Stores the new intent so later getIntent calls in onStart see its extras, adopts the shared
	 * playlist if one exists, and shows the requested track.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast20711_PlaylistManager.getSharedPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX",-1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/**
	 * True when the service plays this playlist, whatever the track; isPlayingCurrentTrack below
	 * also requires the service's track index to equal trackIndex.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Compares against the playlist's own current index rather than the service, so it also works
	 * while no service is bound.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Downloading is offered unless the URL is queued, downloading, already downloaded or playing;
	 * without the cache service the answer is false.
	 */
	private boolean canDownload(String url) {
		boolean result;
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		result = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
		return result;
	}

	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
	}
	private CacheItem.CacheStatus getCacheState(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(url);
		}
		return CacheItem.CacheStatus.NONE;
	}
	/**
	 * Matches against the URL of the shown track, not the service's; an empty or null URL never
	 * matches.
	 */
	private boolean isNowPlaying(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
	}
	/**
	 * Prefers the cache's view: a DOWNLOADED entry with default PLAYING gives DOWNLOADED, while
	 * NONE, or no cache service, gives back the default.
	 */
	private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus defaultState) {
		CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(url);
		}
		if (cacheState != CacheItem.CacheStatus.NONE) {
			return cacheState;
		}
		return defaultState;
	}
	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the receivers' length checks
	 * then make every broadcast miss.
	 */
	private String getCurrentFileUrl() {
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				url = item.uri;
			}
		}
		return url;
	}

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
	 * Looks up the seek bar again on every call. If the service is prepared on this track, it
	 * copies duration, position and total time and starts polling while playing; otherwise it
	 * shows the cache's saved position. The seek listener is installed again each time, replacing
	 * the previous one, and the play/pause buttons follow.
	 */
	private void updateProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			AudioItem currentItem = null;
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameStream = samePlaylist && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && sameStream) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int position = audioService.getPosition();
				String timeTextToUse;
				if (position > 0) {
					seekBar.setProgress(position);
					timeTextToUse = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					timeTextToUse = "0:00";
				}
				setCurrentTimeText(timeTextToUse);
				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					timeTextToUse = TimeFormatter.formatTime(totalDuration);
				} else {
					timeTextToUse = "0:00";
				}
				setTotalTimeText(timeTextToUse);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater,1000);
				}
			} else {
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.uri);
					String timeTextToUse;
					if (progress > 0) {
						seekBar.setProgress(progress);
						timeTextToUse = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						timeTextToUse = "0:00";
					}
					setCurrentTimeText(timeTextToUse);
				} else {
					seekBar.setProgress(0);
				}
			}
			// A user drag seeks the service only when it is on this track; in every case the
			// position is shown and stored in the cache, so the next play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameStream = samePlaylist && audioService.currentTrackIndex == trackIndex;
						if (sameStream) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Shows the pause button only when the service is playing this very track.
			updateControls(audioService.isPlaying() && sameStream);
		}
	}

	/**
	 * blinkView is the current-time text, so this is also the view the Blinker flashes; startBlink
	 * does nothing until this has found it.
	 */
	private void setCurrentTimeText(String text) {
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * The bar stays visible until progress reaches total; for example 50 of 100 shows it, and 100
	 * of 100 hides it.
	 */
	private void setDownloadProgress(int progress, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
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
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void setStatusState(CacheItem.CacheStatus state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText == null) {
			return;
		}
		if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
			statusText.setText("");
		} else {
			String stateString = state.getLabel(this);
			statusText.setText(stateString);
		}
	}
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Changes an item only when its visibility differs, and rebuilds the menu only if something
	 * changed, so repeated progress broadcasts do not trigger a rebuild each time. Here the cancel
	 * item follows isDownloading alone, while onPrepareOptionsMenu also counts QUEUED.
	 */
	private void updateMenuItems() {
		boolean dirty = false;
		if (audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = currentItem != null && currentItem.isRemote();
			if (isDownloadable) {
				isDownloadable = !audioCacheService.isAvailable(currentUrl);
			}
			if (downloadItem != null) {
				boolean visible = isDownloadable && canDownload(currentUrl);
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					dirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = isDownloadable && isDownloading(currentUrl);
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					dirty = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = currentItem != null && currentItem.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl());
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					dirty = true;
				}
			}
		} else {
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

	/**
	 * Shows the goto item only when a track is shown, the service plays this playlist, and the
	 * playlist's current index is not the shown one.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (currentVisible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same state-to-UI mapping as the STATE_CHANGED broadcast, but reads the state
	 * directly from the bound service; it is used after showTrack changes the episode.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				// The service is on another track; this one shows as not playing.
				updateControls(false);
				startBlink();
				return;
			}
			updateControls(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateProgress();
				startBlink();
				setStatusState(resolveCacheState(getCurrentFileUrl(),CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				setStatusState(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				setStatusState(resolveCacheState(getCurrentFileUrl(),CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (!(audioCacheService != null && audioCacheService.isAvailable(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing for an index with no item, leaving trackIndex unchanged. Otherwise fills title,
	 * "x of y", date, description and status, resets the seek bar, restores the saved position,
	 * refreshes menus and playback controls, and logs the view.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateStr = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// A parsed date becomes a relative phrase at minute resolution, measured
						// from now; text that does not parse is shown as it is.
						dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(),now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateStr = item.date;
					}
				}
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				String trackText = null;
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: index 0 in a playlist of 12 is passed as 1 and 12.
					trackText = getString(R.string.x_of_y,trackIndex + 1,playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateStr != null && dateStr.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateStr);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artistValue = "";
				if (artistValue.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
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
				updateStatusForUrl(item.uri);
				// The download bar is kept only while the cache is still downloading this URL.
				if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The seek bar maximum is item.duration times 1000, so a duration of 90 gives a
				// maximum of 90000; a duration of 0 or less leaves the total time and maximum as
				// before.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Reset comes first, so an episode with no saved progress shows 0 instead of the
				// previous episode's position.
				resetSeekBar();
				restoreCacheProgress(item.uri);
				updateGotoMenuItem();
				updateMenuItems();
				refreshPlaybackState();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, styleId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Shows one of the two buttons, and points taps on the whole control area at the action of the
	 * button that is visible.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Acts only when the service is on this track; PAUSED is written to the cache before the PAUSE
	 * intent is sent to the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameStream = samePlaylist && audioService.currentTrackIndex == trackIndex;
			if (sameStream) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
				}
				Intent pauseServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseServiceIntent);
			}
		}
	}

	/**
	 * Starts flashing only once the time text view is known; the view is made visible first so the
	 * flashing starts from a visible state.
	 */
	private void startBlink() {
		if (blinker != null && blinkView != null) {
			blinker.start();
			blinkView.setVisibility(View.VISIBLE);
		}
	}
	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Handles ids 11 to 19 added by onCreateContextMenu. Cases that return true skip analytics;
	 * case 11 after starting a download, and cases 14 and 15, break out of the switch and record a
	 * Play event below.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: { // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps each play PendingIntent distinct, so a new
						// one does not replace an earlier one; the cache service, or the DOWNLOAD
						// intent, starts playback with it once the download is done.
						int nextRequestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast20711.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, nextRequestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			case 12: { // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case 14: // stream
				// Forces streaming whatever the preference says, while case 15 uses the preferred
				// mode.
				playTrack(PlayerType.STREAM);
				break;
			case 15: // play
				playTrack(playMode);
				break;
			case 16: { // pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // stop
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: { // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem lastPlayedItem = playlist.getCurrentItem();
						if (lastPlayedItem != null) {
							audioCacheService.setProgress(lastPlayedItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case 19: { // delete
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUrl());
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast20711");
		return true;
	}

	/**
	 * Builds the long-press menu for the shown track. Remote, uncached items get download, cancel,
	 * stream, pause and stop entries; other items get play, pause and stop; rewind and delete are
	 * added in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = currentItem != null && currentItem.isRemote();
			if (isDownloadable) {
				isDownloadable = !audioCacheService.isAvailable(getCurrentFileUrl());
			}
			if (isDownloadable) {
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String url = getCurrentFileUrl();
				// Streaming is offered unless the URL is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = audioCacheService != null;
				if (canStream) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(url);
					canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
							&& status != CacheItem.CacheStatus.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind is offered only when the seek bar shows a position past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isAvailable(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id already in the menu, so one entry cannot be added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE,id,0,title);
		}
	}

	private void updateStatusForUrl(String url) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus	state = audioCacheService.getStatus(url);
			setStatusState(state);
		}
	}

	/**
	 * A saved position of 0 or less leaves the seek bar where it is, which after resetSeekBar is
	 * 0.
	 */
	private void restoreCacheProgress(String url) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(url);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	// Stores the status for the url, with the player position when the audio service is on this
	// track.
	private void updateStreamCache(String url, CacheItem.CacheStatus status) {
		if (url != null && audioCacheService != null && playlist != null) {
			int seek;
			if (isPlayingCurrentTrack()) {
				seek = audioService.getPosition();
			} else {
				seek = -1;
			}
			// A value of -1 marks a player unbound or on another track. Only the status is stored
			// then, without a position.
			if (seek != -1) {
				audioCacheService.updateProgress(url, seek, status);
			} else {
				audioCacheService.setStatus(url, status);
			}
		}
	}

	/**
	 * The seek bar's value is the start position sent as SEEK_TO; it is 0 when no seek bar is
	 * found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Dispatches on the item kind. Local or asset items are played directly. A remote item that
	 * is not a live stream plays from the cache if available, streams in STREAM mode, or otherwise
	 * starts a download with autoplay. Any other item does nothing.
	 */
	private void playTrack(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX
			// extra refers to these items.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",trackIndex);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",2);
					// The start position is also saved in the cache so the same spot is restored
					// if playback is interrupted before the first position broadcast.
					int playPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO",playPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri,playPosition);
					}
					setStatusState(CacheItem.CacheStatus.PLAYING);
					startAndBindService(intent);
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isAvailable(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",trackIndex);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",2);
							int playPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO",playPosition);
							audioCacheService.setProgress(item.uri, playPosition);
							// Shows STREAMING if the service's current item is the shown URL and
							// it reports streaming, otherwise PLAYING.
							setStatusState(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
							startAndBindService(intent);
						} else {
							// In STREAM mode an uncached remote item plays straight from the
							// network; in any other mode it is downloaded with autoplay, as long
							// as its status allows a new download.
							if (mode == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",trackIndex);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",2);
								int playPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO",playPosition);
								audioCacheService.setProgress(item.uri, playPosition);
								setStatusState(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAndBindService(intent);
							} else if (canDownload(item.uri)) {
								String downloadUrl = item.uri;
								if (downloadUrl != null && downloadUrl.length() > 0) {
									// Needs external storage; if the download cannot start, a
									// toast says so.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										boolean result = audioCacheService.download(downloadUrl,true);
										if (!result) {
											Toast.makeText(this,R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this,R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this,R.string.error_unable_to_access_cache,Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starts the service so it outlives the binding; if already bound, no connection callback will
	 * come, so the progress is refreshed right away.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindPending = true;
			bindService(intent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		} else {
			updateProgress();
		}
	}
}
