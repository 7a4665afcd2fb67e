/*
 * Shows one podcast episode from a shared playlist and controls its playback, caching and download
 * through two bound services. onStart loads the playlist and the selected track, binds the audio
 * player service, starts and binds the audio cache service, and registers three local broadcast
 * receivers. onStop requests a cache save, unbinds both services and unregisters the receivers, so
 * every start repeats this setup. Play and pause buttons, the context menu and the options menu
 * either call a bound service directly or send it an intent when it is not bound. Broadcasts from
 * the player, the cache service and the file downloader update the seek bar, status text, download
 * progress and menu items, but only when they concern the track shown, which is identified by
 * trackIndex and its item's URI.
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

public class Podcast12447_Episode extends MivorioActivity {
	/**
	 * Gates the download entries: the context menu offers download-and-play and download only when
	 * this is true, and onPrepareOptionsMenu hides download, cancel and delete unless it is true.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Each receiver field is non-null only while that receiver is registered; onStart creates and
	 * registers it only when the field is null, and onStop unregisters it and sets the field back
	 * to null.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;
	private ProgressBar downloadProgress;

	/**
	 * Stays -1 until onCreate resolves this screen's index; the index is later turned into an
	 * activity name for the Show Track analytics event.
	 */
	int sourceId = -1;
	/**
	 * Index of the episode on screen within playlist, or -1 while none is shown; showTrack sets it
	 * only after the playlist yields an item for the index.
	 */
	private int trackIndex = -1;
	/**
	 * May be replaced by the audio service's own playlist object when both describe the same list,
	 * so that this screen reads the service's current index and state.
	 */
	private Playlist playlist;
	/**
	 * These menu items are captured when the options menu is created and are null before that,
	 * which is why every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When true the share item is forced into the toolbar with an icon; otherwise it is removed
	 * from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Starts as STREAM and is overwritten from the podcast preferences on every onStart; it
	 * decides whether an uncached remote episode streams or is downloaded first.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private int toolbarColor;

	/**
	 * Used only to delay restoring the status text after a downloaded file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blinker tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Tint for the play and pause icons and the time, status, track and date labels; applyColor
	 * replaces it with the toolbar theme's text colour or with the swatch text colour.
	 */
	private int playColor = 0xdfffffff;
	
	/**
	 * audioServiceBinding is set before bindService so a second onStart does not bind again while
	 * the first bind is pending; audioServiceConnected becomes true only once a live service
	 * reference arrives.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceConnected;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * audioCacheStarted marks that the cache service was started and a bind requested;
	 * audioCacheBound turns true when the connection callback arrives; onStop clears both so the
	 * next onStart repeats the start.
	 */
	private boolean audioCacheStarted;
	private boolean audioCacheBound;

	/**
	 * Single listener instances, reused when setPlaybackButtons swaps the click target of the
	 * buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the one the player service holds when the bind
	 * completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference that may already be empty; in that case the method
			// returns and audioServiceConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			// Syncs the seek bar first so position and button state reflect the service before any
			// playlist is handed over.
			syncSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same playlist: the service's object replaces ours so both read one current
					// index and state. A different playlist only replaces the service's list when
					// the service is not preparing, playing or paused, so an active session
					// elsewhere is not interrupted.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != PlaybackState.Preparing
							&& servicePlaylist.state != PlaybackState.Playing
							&& servicePlaylist.state != PlaybackState.Paused) {
						// the service is idle, so hand it this activity's playlist
						audioService.setPlaylist(playlist);
						// Player type 2 is the value the state-change receiver requires before it
						// applies a playback state to this screen.
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the go-to-current-track item reflects the
				// reconciled playlist.
				supportInvalidateOptionsMenu();
				// If the service is paused on exactly the track shown here, the time label stops
				// blinking and stays steady.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
				return;
			}
			// Reached only when this screen had no playlist yet: it adopts the service's playlist
			// if the service runs player type 2 and the playlist names this activity class, either
			// exactly or through a fragment of the class name, then shows the service's current
			// track.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				// adopt the service's playlist if it belongs to this podcast
				String className = Podcast12447_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Receives the audio cache service binder; see AudioCacheServiceConnection for what happens on
	 * connect.
	 */
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12447_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Looks the seek bar up lazily; onStop clears the field, so the next call after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's status over the given fallback unless the cache reports NONE or
	 * is not bound. Example: while playing, a file the cache reports as DOWNLOADED shows
	 * DOWNLOADED, while a file with NONE shows the fallback PLAYING.
	 */
	private CacheStatus resolveStatus(String fileUrl, CacheStatus status) {
		CacheStatus cacheStatus;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(fileUrl);
		} else {
			cacheStatus = CacheStatus.NONE;
		}
		if (cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		}
		return status;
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
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {

			// Download and play: a fresh request code builds a pending intent that plays this
			// track, and the cache service receives it so it can start playback once the download
			// finishes.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent intentOp = Podcast12447.createPlayPendingIntent(this, playlist, this.trackIndex, audioItem.title, requestCode);
						// With the cache service bound the download starts by a direct call;
						// otherwise an intent carrying the URI, the autoplay flag and the pending
						// intent starts the service, which then handles the download.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, intentOp);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
							cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", intentOp);
							startService(cacheIntent);
						}
						// Breaks to the analytics event only when an item existed; with no
						// playlist or item the case returns without logging.
						break;
					}
				}
				return true;
			}
			case 12: {
				// Plain download: the direct call passes false, and the intent fallback sets
				// AUTOPLAY to false, so nothing plays when it completes.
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
			// Cancel works only through a bound cache service; with no binding the selection is
			// consumed and nothing happens.
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			// Stream forces STREAM mode for this one playback, whatever the preference holds.
			case 14: {
				startPlayback(PlayerType.STREAM);
				break;
			}
			// Play uses the preferred mode, so an uncached remote episode may be downloaded first
			// instead of streamed.
			case 15: {
				startPlayback(playMode);
				break;
			}
			case 16: {
				// Pause only acts when the player is on this playlist and this track.
				if (isCurrentlyPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case 17: {
				if (isPlayingPlaylist()) {
					// Stop is sent as an intent even though the service may be bound, so the
					// service handles it through its start command.
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: {
				// Rewind: the player seeks to the start and the cache's stored position for the
				// playing item is reset to 0, so a later play resumes from the beginning.
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					// The bar and time label are reset only when the player is on this track;
					// otherwise they keep showing this track's own saved position.
					if (getSeekBar() != null && isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: {
				// Delete uses the bound service if present and otherwise starts the cache service
				// with a DELETE intent for the current URI.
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
				return super.onContextItemSelected(menuItem);
		}
		
		// Shared tail for the cases that broke out of the switch: logs a Play event for this
		// podcast and consumes the selection.
		getActivityTitleForAnalytics();
		Analytics.trackEvent(
				"Podcast Episode",
				"Play",
				"Podcast12447");

		return true;
	}		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast12447_activity_title);
		
		// The controls live in a ViewStub that is filled with the episode controls layout; the
		// stub is hidden if inflation gives back no view.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// NO_ID (-1) lets the inflated layout keep the id of its own root view instead of
			// taking one from the stub.
			musicControls.setInflatedId(-1);
			View inflatedMusicControls = musicControls.inflate();
			if (inflatedMusicControls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only if not already cached, and registered for the context
		// menu so a long press opens the audio actions.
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
		
		// Resolved once; the value survives later onCreate calls on the same instance.
		if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12447");
		}
		// Restores the track index saved under Track; the playlist is normally still null here, so
		// onStart does the showing.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		
		// Only with a playlist but no restored track: the intent's TRACK_INDEX is shown after
		// reloading the current playlist from the playlist manager.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12447_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust music volume while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyColor to take its colour from the toolbar theme.
		applyColor(-1);
	}
	
	/**
	 * Shows exactly one of the play and pause buttons and points the buttons container at the
	 * matching listener, so tapping the container pauses while playing and plays otherwise.
	 */
	private void setPlaybackButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Adds an item only if its id is not already present, so overlapping branches in
	 * onCreateContextMenu never add an entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, 0, title);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Also true when the item is null, so a missing entry goes down the playable path
			// rather than the download path.
			if (audioItem == null || !audioItem.isRemote() || audioCacheService.isAvailable(getCurrentFileUrl())) {
				if (audioService == null) {						
					if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentlyPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentlyPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			} else {
				// Download entries require the global switch and a cache status that is not
				// queued, downloading, downloaded or playing.
				if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);					
				}
				// Stream is offered unless the cache already reports the file as streaming,
				// downloading, downloaded, playing or paused.
				boolean streamable = true;
				String fileUrl = getCurrentFileUrl();
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(fileUrl);
					if (status == CacheStatus.STREAMING
							|| status == CacheStatus.DOWNLOADING
							|| status == CacheStatus.DOWNLOADED
							|| status == CacheStatus.PLAYING
							|| status == CacheStatus.PAUSED
							) {
						streamable = false;
					}
				}
				if (streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentlyPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentlyPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}					
			}

			// Rewind is offered only once the bar has moved past 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// Delete is offered whenever the cache holds the file, whichever branch ran above.
			if (audioCacheService.isAvailable(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu outerMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, outerMenu);
		gotoTrackItem = outerMenu.findItem(R.id.goto_current_track);
		downloadItem = outerMenu.findItem(R.id.download);
		cancelDownloadItem = outerMenu.findItem(R.id.cancel_download);
		deleteItem = outerMenu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem menuItem = outerMenu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			outerMenu.removeItem(R.id.share);
		}
		// Passes the inflater and menu to the base class's own three-argument variant with true.
		return super.onCreateOptionsMenu(inflater, outerMenu, true);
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
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast12447_PlaylistManager.getCurrentPlaylist();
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
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
			// Jumps to the player's current track in this playlist, or shows a toast when the
			// playlist has no current index or there is no playlist.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.rewind: {
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlayingPlaylist()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.download: {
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
					Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
					startService(cacheIntent);
				}
				return true;
			}
			case R.id.preferences: {
				// Opens the podcast preferences; the chosen play mode is read back on the next
				// onStart.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			// Builds the share text from the shown item: the title, then author, album and
			// formatted date in parentheses, then the item URI.
			case R.id.share: {
				String title = "";
				String subject = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						String author = audioItem.author;
						String album = audioItem.album;
						String dateText = audioItem.date;
	
						// A field counts only when non-null and non-empty; a date that DateParser
						// cannot parse is left out entirely.
						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (dateText != null && dateText.length() > 0);
	
						// Example: title "Ep", author "A", album "B" and a parseable date give "Ep
						// (A, B, date) " followed by the URI; with only a date the result is "Ep
						// (date) " followed by the URI.
						if (hasAuthor || hasAlbum || hasDate) {
							title += " (";
	
							if (hasAuthor) {
								title += author;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
	
							title += ")";
						}
						
						title += " ";
						title += audioItem.uri;
					}
					// With a playlist but no item at trackIndex the subject becomes the empty
					// title; without a playlist it stays the activity title.
					subject = title;
				}

				// A plain-text send intent whose text embeds the subject in the listening_to
				// string; it is started after the switch.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				String text = getString(R.string.listening_to, subject);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				break;
			}
			default:
		        return super.onOptionsItemSelected(menuItem);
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
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Go to current track is visible only when the player holds this same playlist,
				// has a current index, and that index is not the track already shown.
				gotoTrackItem.setVisible(samePlaylist && index != -1 && index != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download and cancel appear only while downloads are enabled, the cache service is bound
		// and the item is downloadable but not yet cached.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			// isDownloadable here means remote and not yet in the cache; it is then combined with
			// the status-based check of the same name.
			String fileUrl = getCurrentFileUrl();
			boolean isDownloadable = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote()) {
				boolean isAvailable = audioCacheService.isAvailable(fileUrl);
				if (!isAvailable) {
					isDownloadable = true;
				}
			}
			
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(fileUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
			}
			if (deleteItem != null) {
				// Delete appears only for remote items the cache holds.
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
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
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast12447_PlaylistManager.getCurrentPlaylist();
		}

		// A remembered trackIndex wins over the intent's TRACK_INDEX, so returning to the screen
		// keeps the episode last shown.
		if (playlist != null) {
			if (trackIndex != -1) {
				int index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
		// type 2 travel in the intent that the service receives on bind.
		if (!audioServiceConnected && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after this screen
		// unbinds in onStop.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12447_cache.dat");
		}
		
		// Player broadcasts for state, now-playing text, position, track change and errors go to
		// AudioServiceReceiver through the local broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// File downloader progress, completion, cancellation and errors go to
		// FileDownloaderReceiver.
		if (fileDownloaderReceiver == null) {
			IntentFilter filePackageFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			filePackageFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			filePackageFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			filePackageFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			filePackageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filePackageFilter);
			}
		}

		// Cache service events go to AudioCacheServiceReceiver.
		if (cacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
			}
		}
		
		// Runs even before the binds complete; without a service it leaves the bar untouched, and
		// the connection callback syncs again.
		syncSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestCacheSave(this, audioCacheService);

		// The binding flag is reset only together with a completed connection.
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Dropping the cached views forces fresh lookups after a restart.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Starting the service keeps it alive beyond this screen's binding; the bind is requested only
	 * when not yet connected, otherwise the seek bar is synced right away.
	 */
	private void startAndBind(Intent audioServiceIntent) {
		startService(audioServiceIntent);		
		if (!audioServiceConnected) {
			audioServiceBinding = true;
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}
	
	/**
	 * With -1 the colour comes from the toolbar theme's text colour; if the theme attribute cannot
	 * be resolved, playColor keeps its previous value. Any other value is used directly. The
	 * colour then tints the play and pause icons and five labels.
	 */
	private void applyColor(int color) {
		if (color == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
				playColor = color;
			}
		} else {
			playColor = color;
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(playColor);
		}
		label = (TextView)findViewById(R.id.status_text);
		if (label != null) {
			label.setTextColor(playColor);
		}
		label = (TextView)findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(playColor);
		}
		label = (TextView)findViewById(R.id.track_text);
		if (label != null) {
			label.setTextColor(playColor);
		}
		label = (TextView)findViewById(R.id.date_text);
		if (label != null) {
			label.setTextColor(playColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int text) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColor(text);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Starts playback in the preferred mode and logs a Play analytics event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent(
					"Podcast Episode",
					"Play",
					"Podcast12447");
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Chooses how the shown track plays. Local and asset items play immediately; remote items that
	 * are not live streams play from the cache when available, stream when the mode is STREAM, or
	 * are downloaded through the cache service. Live streams and invalid indexes do nothing here.
	 */
	private void startPlayback(PlayerType playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service is handed this playlist and marked active before any PLAY intent so the
			// track index in the intent refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocal() || audioItem.isAsset()) {
					Intent audioServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					// The seek bar's position becomes the start offset and is stored in the cache,
					// so playback resumes where the user left the bar.
					int seekToMilis = getSeekProgress();
					audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekToMilis);

					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekToMilis);
					}
					setStatusText(CacheStatus.PLAYING);
					startAndBind(audioServiceIntent);
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isAvailable(audioItem.uri)) {
							Intent audioServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
							int seekToMilis = getSeekProgress();
							audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekToMilis);
							audioCacheService.setProgress(audioItem.uri, seekToMilis);
							
							CacheStatus status = CacheStatus.PLAYING;
							// Status reads STREAMING instead of PLAYING when the player is already
							// streaming this same file.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								status = CacheStatus.STREAMING;
							}
							setStatusText(status);
							startAndBind(audioServiceIntent);
						} else if (playMode == PlayerType.STREAM) {
							Intent audioServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
							int seekToMilis = getSeekProgress();
							audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekToMilis);						
							audioCacheService.setProgress(audioItem.uri, seekToMilis);

							CacheStatus status = CacheStatus.STREAMING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
								status = CacheStatus.PLAYING;
							}
							setStatusText(status);
							startAndBind(audioServiceIntent);
						} else {
							// Otherwise the file is downloaded: position is saved first, and
							// download is called with true where the plain download actions pass
							// false. External storage must be available, and a failed start shows
							// a toast.
							if (isDownloadable(audioItem.uri)) {
								String fileUrl = audioItem.uri;
								if (fileUrl != null && fileUrl.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(audioItem.uri, getSeekProgress());
										boolean started = audioCacheService.download(fileUrl, true);
										if (!started) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Sends PAUSE only when the player is on this playlist and this track; the cache status is set
	 * to PAUSED first so status lookups agree with the player.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex
				);
			if (playing) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Shows the item at index: title, position in the list, date, description and artist fields,
	 * then cache status, download bar, duration, saved position, menu state and playback state,
	 * and logs a Show Track event. An index with no item leaves the screen and trackIndex
	 * unchanged.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;
				String title = audioItem.title;
				String description = audioItem.description;
				String dateText = "";
				// A parseable date becomes a relative span measured against now; an unparseable
				// one is shown as stored; an empty one hides the date label.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					Date nowDate = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = audioItem.date;
					}
				}

				TextView view = (TextView) findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);		
				}
				view = (TextView) findViewById(R.id.track_text);
				// Example: trackIndex 0 in a playlist of 5 items passes 1 and 5 to the x_of_y
				// string.
				if (trackIndex != -1 && playlist != null) {
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackText);
						view.setVisibility(View.VISIBLE);
					}
				} else if (view != null) {
					view.setVisibility(View.GONE);
				}
				
				view = (TextView) findViewById(R.id.date_text);
				if (view != null) {
					if (dateText == null || dateText.length() <= 0) {
						view.setVisibility(View.GONE);
					} else {
						view.setText(dateText);
						view.setVisibility(View.VISIBLE);
					}
				}
				view = (TextView) findViewById(R.id.description_text);
				if (view != null) {
					// A null description shows the no_description text instead.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					view.setText(description);
				}
				// artist is set to an empty string here, so the artist heading, line and text take
				// the hidden branch below.
				String artist = "";

				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView textView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// The status text is refreshed first; the download bar is hidden unless this file
				// is currently downloading.
				refreshStatus(audioItem.uri);
				if (getStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// An item duration of 90 gives a bar maximum of 90000, the same scale the bar uses
				// for the player's positions; a zero or negative duration leaves the previous
				// total and maximum.
				if (audioItem.duration > 0) {
					String durationText = TimeFormatter.formatDuration(audioItem.duration);
					setTotalTime(durationText);
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// The reset must come before restoreProgress so that a saved position, when there
				// is one, overrides the zero.
				resetSeekBar();
				restoreProgress(audioItem.uri);
				updateMenuVisibility();
				updateMenuItems();
				refreshPlaybackState();
				
				getActivityTitleForAnalytics();
				String analyticsText = AppUtils.getActivityName(this, sourceId);
				Analytics.trackEvent(
						"Podcast (" + analyticsText + ")",
						"Show Track",
						title);
			}
		}
	}
	
	/**
	 * Shows go-to-current-track only when the player is on this playlist but at another track, and
	 * rebuilds the menu only when the visibility actually changes.
	 */
	private void updateMenuVisibility() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null
				&& trackIndex != -1
				&& isPlayingPlaylist()
				&& !isCurrentTrack()
				);
			if (visible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * False without a cache service; otherwise true for any status except queued, downloading,
	 * downloaded or playing.
	 */
	private boolean isDownloadable(String fileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(fileUrl);
		return (status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING
				);
	}
	
	/**
	 * True only for a queued or downloading status from a bound cache service.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(fileUrl);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}
	
	private boolean isDownloading(String fileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(fileUrl);
		return (status == CacheStatus.DOWNLOADING);
	}

	/**
	 * NONE stands in for every file while the cache service is not bound.
	 */
	private CacheStatus getStatus(String fileUrl) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileUrl);
		}
		return CacheStatus.NONE;
	}
	
	/**
	 * Returns the shown item's URI, or an empty string without a playlist or item; callers pass
	 * that empty string on to the cache service.
	 */
	private String getCurrentFileUrl() {
		String retVal = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return retVal;
	}
	
	/**
	 * Compares against the playlist's current index, unlike isCurrentlyPlaying, which asks the
	 * bound service for its track index.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the bound player holds this same playlist and is positioned at the shown track,
	 * whether or not audio is actually playing.
	 */
	private boolean isCurrentlyPlaying() {
		return (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex
			);
	}
	
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			);
	}
	
	/**
	 * Null or empty input never matches, so an empty URI from a missing item cannot be mistaken
	 * for the shown file.
	 */
	private boolean isCurrentFile(String fileUrl) {
		String retVal = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				retVal = audioItem.uri;
			}
		}
		if (fileUrl != null && fileUrl.length() > 0) {
			return fileUrl.equals(retVal);
		} else {
			return false;
		}
		
	}

	/**
	 * The time label is reset even when the seek bar is missing.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");		
	}

	/**
	 * Applies a player state reported for this track: buttons follow Playing, the seek bar syncs
	 * or resets, the time label blinks except while paused, and the status text is resolved
	 * against the cache.
	 */
	private void onPlaybackStateChanged(PlaybackState state) {
		setPlaybackButtons(state == PlaybackState.Playing);
		CacheStatus status;
		if (state == PlaybackState.Playing) {
			syncSeekBar();
			startBlinking();
			status = resolveStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
		} else if (state == PlaybackState.Paused) {
			stopBlinking();
			status = CacheStatus.PAUSED;
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			status = resolveStatus(getCurrentFileUrl(), CacheStatus.STOPPED);
		} else {
			// Preparing only starts blinking and shows buffering for a remote item not yet in the
			// cache; it returns before setting a status, like any other unlisted state.
			if (state == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()
							&& (audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusText(status);
	}

	/**
	 * Reads the player state directly instead of waiting for a broadcast. When the player is not
	 * on this track, the buttons show play and the time label blinks.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			if (!isCurrentlyPlaying()) {
				// The service is on another track; this one shows as not playing.
				setPlaybackButtonsHidden();
				startBlinking();
				return;
			}

			setPlaybackButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			CacheStatus status = CacheStatus.NONE;
			if (state == PlaybackState.Playing) {
				syncSeekBar();
				startBlinking();
				status = resolveStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
			} else if (state == PlaybackState.Paused) {
				stopBlinking();
				status = CacheStatus.PAUSED;
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				status = resolveStatus(getCurrentFileUrl(), CacheStatus.STOPPED);
			} else if (state == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			} else {
				return;
			}
			setStatusText(status);			
		}
	}
	
	/**
	 * Refetches the bar every time because onStop clears it. When the player is prepared on this
	 * track, the bar mirrors its duration and position; otherwise it shows the position saved in
	 * the cache for this file. It then installs the drag listener and sets the buttons.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean currentTrackPlaying = (currentPlaylistPlaying && audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && currentTrackPlaying) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The variable reused here now holds the current playback position, not the
				// duration.
				duration = audioService.getPosition();
				if (duration > 0) {
					seekBar.setProgress(duration);
					setCurrentTime(TimeFormatter.formatTime(duration));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");					
				}
				// Schedules the first one-second update only while audio is playing; the updater
				// then reposts itself.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				// Without a prepared player on this track the bar shows this file's saved
				// progress, or 0 if none is stored or the cache is not bound.
				int progress = -1;
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// User drags seek the player only when it is on this track, but the position is always
			// shown and stored in the cache, so a later play starts from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean currentPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean currentTrackPlaying = (currentPlaylistPlaying && audioService.currentTrackIndex == trackIndex);
						if (currentTrackPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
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
			// Pause is shown only when the player is playing this very track.
			boolean isPlaying = audioService.isPlaying();
			setPlaybackButtons(isPlaying && currentTrackPlaying);
		}
	}
	
	/**
	 * Hidden here means the pause button is hidden and play is shown.
	 */
	private void setPlaybackButtonsHidden() {
		setPlaybackButtons(false);
	}
	
	/**
	 * Caches the label lookup; startBlinking also depends on this field being set.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Without a bound cache service the status text is left as it was.
	 */
	private void refreshStatus(String fileUrl) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileUrl);
			setStatusText(status);
		}
	}
	
	/**
	 * Only a positive saved position moves the bar; 0 or no entry leaves whatever the bar already
	 * shows.
	 */
	private void restoreProgress(String fileUrl) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUrl);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		int retVal = 0;
		if (getSeekBar() != null) {
			retVal = seekBar.getProgress();
		}
		return retVal;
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
	 * STOPPED and READY clear the label; every other status shows its own label text.
	 */
	private void setStatusText(CacheStatus cacheStatus) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheStatus.getLabel(this));
			}
		}
	}
	
	/**
	 * Shows free text such as buffering, progress or error messages, where setStatusText only
	 * shows status labels.
	 */
	private void setStatusMessage(String statusMessage) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(statusMessage);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; the tick does nothing
	 * until the label has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Blinking starts only once the time label exists, and the label is made visible as blinking
	 * begins.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the bar from the player position while the player is playing or paused, and
	 * reposts itself every 1000 ms only while it is playing, so the chain ends once playback
	 * pauses or stops.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean currentPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean currentTrackPlaying = (currentPlaylistPlaying && audioService.currentTrackIndex == trackIndex);
				if (currentTrackPlaying) {
					int duration = audioService.getPosition();
					if (duration > 0) {
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.formatTime(duration));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}		
		}
		
	};
	
	/**
	 * Updates the status text, download bar and menu for file downloader broadcasts whose URI
	 * matches the shown file; broadcasts for other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
						// With a known total size, the message shows downloaded and total bytes
						// and the bar uses scaled units; the bar hides once the scaled progress
						// reaches the scaled total. An unknown total of 0 shows only the
						// downloaded amount.
						if (totalBytes > 0) {
							String statusMessage = TimeFormatter.formatProgress(
							context,
							progressBytes,
							totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(statusMessage);
							int downloadedScaledInt = TimeFormatter.toProgressUnits(progressBytes);
							int fileSizeScaledInt = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(fileSizeScaledInt);
								downloadProgress.setProgress(downloadedScaledInt);
								downloadProgress.setVisibility((downloadedScaledInt < fileSizeScaledInt) ? View.VISIBLE : View.GONE);
							}
						} else {
							String statusMessage = TimeFormatter.formatProgress(
							context,
							progressBytes,
							context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(statusMessage);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download shows the CANCELLED label, hides the bar and refreshes the
				// menu.
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// A non-empty error message is shown inside the error_message text;
						// otherwise the generic ERROR label is shown.
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							errorMessage = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(errorMessage);
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to player broadcasts: state changes, position updates, track changes and errors.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A state applies only when it comes from player type 2 and names this playlist's
				// current item while that item is the one shown; the state string must be a
				// PlaybackState constant name for valueOf.
				if (playerType == 2
					&& playlist != null
					&& audioItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& audioItem.isSameAs(playlist.getCurrentItem())
					) {
					// After a state becomes Playing, the go-to-current-track item is re-evaluated
					// as well.
					onPlaybackStateChanged(PlaybackState.valueOf(stateString));
					PlaybackState state = PlaybackState.valueOf(stateString);
					if (state == PlaybackState.Playing) {
						updateMenuVisibility();
					}
				} else {
					// Another track or player changed state, so this screen shows a stopped
					// control set at this track's saved position.
					resetSeekBar();
					restoreProgress(getCurrentFileUrl());
					setPlaybackButtonsHidden();
					startBlinking();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for the shown file move the bar and label and are stored in the cache
				// as the resume point.
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (isCurrentFile(fileName)) {

					int position = intent
						.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to its new track, but only while it plays this playlist and
				// the index differs from the one shown.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast12447_Episode.this.trackIndex && isPlayingPlaylist()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				// Player errors mark the status as ERROR only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * On bind, selects the shared cache file, preloads this podcast's cache file and refreshes the
	 * shown track's status, saved position and menu items.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast12447_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshStatus(audioItem.uri);
						boolean currentPlaylistPlaying = false;
						if (audioService != null) {
							currentPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						}
						// The saved position is restored only when the player is not on this
						// track, so a live position from the player is not overwritten.
						boolean currentTrackPlaying = (currentPlaylistPlaying && audioService.currentTrackIndex == trackIndex);
						if (!currentTrackPlaying) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	}
	
	/**
	 * Reacts to audio cache broadcasts; all events except LOADED are filtered to the shown file's
	 * URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED refreshes the menu only for the shared cache file or this podcast's cache
			// file.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast12447_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Finished or already-cached downloads hide the bar, refresh the menu and show
				// DOWNLOADED.
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheStatus.DOWNLOADED);
						if (fileUrl != null) {
							if (audioCacheService != null && playlist != null) {
								// position stays -1 unless the player is on this track, and then
								// only the status is stored.
								int position = -1;
								if (audioService != null && isCurrentlyPlaying()) {
									position = audioService.getPosition();
								}
								if (position != -1) {
									// The player's current position is stored together with the
									// DOWNLOADED status, so switching from stream to file keeps
									// the listening point. Without an audio service on this track,
									// position stays -1 and only the status is set.
									audioCacheService.updateProgress(fileUrl, position, CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fileUrl, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				// A deletion shows the deleted message, then after 4500 ms restores a status from
				// the player's playing or paused state, or otherwise from the cache, and refreshes
				// the menu.
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheStatus status;
								if (audioService != null) {
									if (audioService.isPlaying()) {
										status = CacheStatus.PLAYING;
										setStatusText(status);
									} else if (audioService.isPaused()) {
										status = CacheStatus.PAUSED;
										setStatusText(status);
									} else if (audioCacheService != null) {
										status = audioCacheService.getStatus(getCurrentFileUrl());
										setStatusText(status);
									}
								} else if (audioCacheService != null) {
									status = audioCacheService.getStatus(getCurrentFileUrl());
									setStatusText(status);
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears immediately, alongside the temporary status message.
					Toast.makeText(Podcast12447_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileUrl())) {
						setStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							errorMessage = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(errorMessage);
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The status travels by name and must match a CacheStatus constant for valueOf to
				// accept it.
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileUrl())) {
						String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
						if (statusString != null) {
							CacheStatus status = CacheStatus.valueOf(statusString);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Synchronises the download, cancel and delete items with the cache state and rebuilds the
	 * menu only when at least one visibility changed. Without a cache service or playlist all
	 * three are hidden.
	 */
	private void updateMenuItems() {
		int changed = 0;
		
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = 1;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = 1;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = 1;
			}
		} else {
			String fileUrl = getCurrentFileUrl();
			boolean isDownloadable = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote()) {
				boolean isAvailable = audioCacheService.isAvailable(fileUrl);
				if (!isAvailable) {
					isDownloadable = true;
				}
			}
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean newVisible = (isDownloadable && isDownloadable(fileUrl));
				if (isVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = 1;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel here requires a download in progress; a merely queued file does not show
				// it.
				boolean newVisible = (isDownloadable && isDownloading(fileUrl));
				if (isVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = 1;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean newVisible = (audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
				if (isVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = 1;
				}
			}
		}
		if (changed != 0) {
			supportInvalidateOptionsMenu();
		}
	}
}
