/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download or delete it. onStart binds the audio service and the cache service and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. When the services connect, their callbacks reconcile this screen's playlist with the
 * one the audio service holds. From then on, showTrack, startPlayback and the receivers share
 * trackIndex, playlist and the service references to keep the seek bar, play/pause buttons, status
 * text and menu items in step with playback and cache state.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast18276_Episode extends MivorioActivity
{
	/**
	 * Static, so every instance shares it; isParentReachable is its only user.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate looks it up by activity class name; showTrack uses it to build the
	 * analytics category.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none is shown yet. showTrack sets it
	 * only after the playlist returns an item for the index, and onSaveInstanceState stores it
	 * under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * As initialised it is false, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;

	/**
	 * Chooses the playback path for the play button and the plain Play context item. onStart
	 * reloads it from the preferences, so a changed preference applies on the next start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created during construction on the main thread, so the delayed status refresh after a
	 * deletion runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Flipped on every blinker tick; the next tick shows the current-time view if it is true and
	 * hides it if it is false.
	 */
	private boolean statusBlinkVisible;

	/**
	 * Set before the cache service is started and bound so a second onStart does not start and
	 * bind it again while the connection is pending; onStop clears it together with
	 * cacheServiceBound.
	 */
	private boolean cacheServiceStarted;
	/**
	 * Used when the toolbar theme attribute does not resolve, so the controls still get a tint.
	 */
	private int tintColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Fetched in onCreate. All three receivers register through it in onStart and unregister in
	 * onStop, so they only hear broadcasts sent through LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Comes from Podcast18276_PlaylistManager, or is swapped for the audio service's own instance
	 * when isSamePlaylist matches. After that swap, getCurrentIndex reflects what the service is
	 * playing.
	 */
	private Playlist playlist;

	/**
	 * Cached by onCreateOptionsMenu and null before the menu is created, so every use checks for
	 * null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Views looked up lazily with findViewById. onStop clears statusView and seekBar so they are
	 * found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Held as fields so setControlsVisible can swap controlsView's click listener between play and
	 * pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the bind from onStart or startAndBindService completes. It decides whose playlist
	 * wins and then brings the seek bar and menu up to date.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice)
		{
			ServiceBinder binder = (ServiceBinder) iservice;
			// The binder hands out the service through a reference. If that yields null, the
			// connection is left marked as not connected.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
			{
				return;
			}

			audioServiceConnected = true;

			// Done before the playlist reconciliation, so the seek bar shows the service's live
			// position when the service is already on this track.
			updateSeekBar();

			// Three cases. If the service has no tracks, it takes this playlist. If it holds the
			// same playlist, this screen adopts the service's instance. If it holds another
			// playlist that is not preparing, playing or paused, it is replaced. A different
			// playlist that is busy is left alone.
			if (playlist != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(activePlaylist))
				{
					playlist = activePlaylist;
				}
				else if (activePlaylist.state != AudioService.PlaybackState.Preparing &&
					 activePlaylist.state != AudioService.PlaybackState.Playing &&
					 activePlaylist.state != AudioService.PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Redraws the menu so onPrepareOptionsMenu can compute the goto-current-track item
				// now that audioService is set.
				supportInvalidateOptionsMenu();

				// The playlist's current index matches the shown track and the service is paused,
				// so the time display blinks, but only if the service's item is the same one.
				if (isCurrentTrack() && audioService.state == AudioService.PlaybackState.Paused)
				{
					// paused, see if it's this track
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
					{
						blinkCurrentTime();
					}
				}
			}
			else
			{
				// See if there's already an extant playlist for this class
				Playlist activePlaylist = audioService.getPlaylist();
				// With no playlist of its own, this screen adopts the service's playlist, but only
				// when it has tracks and player type 2. It then shows the playlist's current
				// track.
				if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String rootClassName = Podcast18276_Episode.this.getClass().getName();
					String curPlaylistClassName = activePlaylist.activityClassName;
					String parentClassName = activePlaylist.classNameFragment;
					// The playlist matches if it was recorded for exactly this class, or if its
					// recorded fragment is a substring of this class name.
					if (rootClassName.equals(curPlaylistClassName) || rootClassName.contains(parentClassName))
					{
						playlist = activePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the reference so later calls treat the audio service as absent until a new
			// bind completes.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service is bound, it points the service at its cache files and refreshes the
	 * status, saved progress and menu for the shown track.
	 */
	private final ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice)
		{
			ServiceBinder binder = (ServiceBinder) iservice;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound even when the reference yields null, so onStop still unbinds.
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// The shared cache file becomes current and the podcast's own file is preloaded.
				// onStart repeats this pair when already bound, and AudioCacheServiceReceiver's
				// LOADED case listens for exactly these two names.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast18276_cache.dat");

				if (playlist != null)
				{
					// With trackIndex still -1 this gives no item, and only the menu is updated.
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null)
					{
						updateStatusFor(curItem.uri);

						// The saved position is restored only when the audio service is not on
						// this track. Otherwise the live position from updateSeekBar owns the seek
						// bar.
						boolean isCurrentFile = false;
						if (audioService != null)
						{
							Playlist activePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(activePlaylist))
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									isCurrentFile = true;
								}
							}
						}

						if (!isCurrentFile)
						{
							restoreProgress(curItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// After this, the cache helpers fall back to NONE or false and menu items hide until a
			// rebind.
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Set just before bindService so onStart does not bind twice while a connection is pending;
	 * onStop clears it when it unbinds a connected service.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceConnected;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Static and false unless assigned. While false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items, and the context menu leaves out its two download entries.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Each tick toggles the current-time view. When the Blinker runs it is left to Blinker, which
	 * start and stop control from blinkCurrentTime and showCurrentTime.
	 */
	private Blinker statusBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar from the service and reposts itself on the seek bar every 1000 ms
	 * while the service plays. It stops when the seek bar or service is gone or the service is
	 * neither playing nor paused; when paused, it updates once and does not repost.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null)
			{
				return;
			}

			if (!audioService.isPlaying() && !audioService.isPaused())
			{
				return;
			}

			// Only the service's track in this same playlist may drive the seek bar. For any other
			// track the position is left untouched, though the loop keeps running while the
			// service plays.
			boolean isCurrentFile = false;
			if (playlist != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(activePlaylist))
				{
					if (audioService.currentTrackIndex == trackIndex)
					{
						isCurrentFile = true;
					}
				}
			}

			if (isCurrentFile)
			{
				int position = audioService.getPosition();
				// A position of zero or less shows as 0:00. For example, 65000 sets the progress
				// to 65000 and the label to TimeFormatter.formatTime(65000), in the same units as
				// the seek bar max that showTrack sets to duration × 1000.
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

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Looks the seek bar up again after onStop cleared it; callers still null-check because the
	 * layout may lack it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The cache's status wins unless the cache service is unbound or reports NONE, in which case
	 * the caller's fallback is used. For example, a downloaded file that is playing shows
	 * DOWNLOADED; a never-cached stream shows the fallback PLAYING.
	 */
	private CacheItem.CacheStatus resolveItemStatus(String filename, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status;
		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(filename);
		}
		else
		{
			status = CacheItem.CacheStatus.NONE;
		}
		if (status != CacheItem.CacheStatus.NONE)
		{
			return status;
		}
		return fallback;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * A color of -1 means no swatch, so backgrounds keep their current color. The title color is
	 * still applied, and -1 there makes applyToolbarColor fall back to the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != (-1))
		{
			toolbarColor = color;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(titleColor);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 asks for the text color of the toolbar theme. If the theme attribute does
	 * not resolve (0), the previous tintColor is kept. Either way all controls and labels are
	 * tinted again.
	 */
	private void applyToolbarColor(int tintColor)
	{
		if (tintColor == (-1))
		{
			// The parameter shadows the field, so the field is updated only when a real color is
			// found; all tinting below reads the field.
			int curTheme = ThemeUtils.resolveAttribute(Podcast18276_Episode.this, R.attr.toolbar_theme);
			if (curTheme != 0)
			{
				// Builds a context with the toolbar theme so its text color can be read.
				tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Podcast18276_Episode.this, curTheme));
				this.tintColor = tintColor;
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.tintColor);
		}
		
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
		{
			status.setTextColor(this.tintColor);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(this.tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(this.tintColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(this.tintColor);
		}
	}
	
	/**
	 * startService delivers the intent's action, such as PLAY, to the service each time. Binding
	 * is only needed when no connection exists; an existing one gets no callback, so the seek bar
	 * is refreshed here instead.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);

		// Connect if not yet connected
		if (!audioServiceConnected)
		{
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The IDs 11 to 19 are the ones onCreateContextMenu assigns. Cases that return do no
		// tracking; 11 (when it finds an item), 14 and 15 break out to the tracking below.
		switch (item.getItemId())
		{
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one. The cache service can fire it to start playback once the download
						// finishes.
						int reqCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast18276.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, reqCode);

						// Bound: the cache service is called directly. Not bound: the same request
						// is sent as a DOWNLOAD intent with the URI, AUTOPLAY and the pending
						// intent as extras.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				// Reached when there is no playlist or no item at trackIndex, so nothing is
				// downloaded or tracked.
				return true;
			}

			case 12:
			{
				// Download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}

			case 13:
			{
				if (audioCacheService != null)
				{
					// Cancelling needs the bound service; when it is unbound the item does
					// nothing.
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case 14:
			{
				// Play via streaming
				startPlayback(PlayerType.STREAM);
				// Streams whatever playMode says, unless the file is cached, in which case
				// startPlayback plays it locally.
				break;
			}

			case 15:
			{
				// Play (default behavior)
				startPlayback(playMode);
				break;
			}

			case 16:
			{
				// Pause
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			}

			case 17:
			{
				// Stop
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			case 18:
			{
				// Rewind
				if (isPlaylistActive())
				{
					// isPlaylistActive guarantees audioService is non-null here.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						// The saved progress reset to 0 belongs to the playlist's current item,
						// which can differ from the shown track.
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						// The seek bar is zeroed only if it shows the track the service just
						// rewound.
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}

			case 19:
			{
				// Delete
				if (audioCacheService != null)
				{
					// Bound: deleted through the service. Not bound: a DELETE intent with the URI
					// is started instead.
					audioCacheService.deleteDownload(getCurrentFile());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Event tracking
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast18276");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast18276_activity_title);

		// The stub takes the controls layout. With NO_ID as the inflated id, the inflated view
		// keeps the id from its own layout, so play, pause and buttons can be found below.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				// hide it anyway
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// These lookups must follow the inflation. Registering for the context menu makes a long
		// press open the menu built in onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

		// Resolved once per instance; the value is used only in showTrack's analytics label.
		if (podcastId == (-1))
		{
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast18276");
		}

		if (savedInstanceState != null)
		{
			// The restored index is shown here only if a playlist is already set; otherwise
			// onStart shows it after loading the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != (-1))
				{
					showTrack(trackIndex);
				}
			}
		}

		// When a playlist exists but no index was restored, the launch intent's TRACK_INDEX picks
		// the track.
		if (playlist != null && trackIndex == (-1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18276_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Set up ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// ensure the volume control takes effect on this stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 takes the theme's text color until onToolbarSwatchReady supplies the real
		// one.
		applyToolbarColor(-1); // placeholder until we have a background color load
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		// These must match the case labels in onContextItemSelected.
		final int PLAY_AND_DOWNLOAD_ID = 11;
		final int PRELOAD_ID = 12;
		final int CANCEL_DOWNLOAD_ID = 13;
		final int PLAY_STREAM_ID = 14;
		final int PLAY_ID = 15;
		final int PAUSE_ID = 16;
		final int STOP_ID = 17;
		final int REWIND_ID = 18;
		final int DELETE_ID = 19;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are added only while the cache service is bound and a playlist exists; otherwise
		// the menu has just its header.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote files not yet cached get download, cancel and stream entries. Local, bundled
			// or cached files, or an index with no item, take the simpler Play branch below.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentFile()))
			{
				if (downloadsEnabled && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, PLAY_AND_DOWNLOAD_ID, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, PRELOAD_ID, R.string.audio_context_menu_download);
				}

				// Cancel is offered while the file is queued or downloading.
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered only when the cache shows no stream, download, finished
				// download, playback or pause in progress for this file.
				boolean showStreamControl = true;
				String filename = getCurrentFile();
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
					if (status == CacheItem.CacheStatus.STREAMING ||
						status == CacheItem.CacheStatus.DOWNLOADING ||
						status == CacheItem.CacheStatus.DOWNLOADED ||
						status == CacheItem.CacheStatus.PLAYING ||
						status == CacheItem.CacheStatus.PAUSED)
					{
						showStreamControl = false;
					}
				}
				if (showStreamControl)
				{
					addMenuItem(menu, PLAY_STREAM_ID, R.string.audio_context_menu_stream);
				}

				// Pause appears only while the service plays this track; Stop appears while it
				// plays or pauses it.
				if (isPlayingCurrentTrack())
				{
					if (audioService.isPlaying())
					{
						addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
					}
				}
				if (isPlayingCurrentTrack())
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				// With no service, isPlayingCurrentTrack is false, so the condition short-circuits
				// and Play is added without touching audioService.
				if (audioService == null)
				{
					// Not connected yet, so just show Play
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack())
					{
						if (audioService.isPlaying())
						{
							addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
						}
					}
					if (isPlayingCurrentTrack())
					{
						if (audioService.isPlaying() || audioService.isPaused())
						{
							addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
						}
					}
				}
			}

			// Rewind is offered once the seek bar has moved past 0.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
				}
			}

			// Delete appears whenever a cached copy exists, in either branch.
			if (audioCacheService.isAvailable(getCurrentFile()))
			{
				addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The item references are cached so later updates can change visibility without a menu
		// callback.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Configure the share menu item
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// The share item is removed, so its handler in onOptionsItemSelected cannot be
			// reached.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Set up ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner again when the base class signals a delayed ad load.
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Stored so a later onStart reads the new TRACK_INDEX through getIntent.
			setIntent(intent);
			Playlist newPlaylist = Podcast18276_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept if the manager has none.
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A -1 or missing index leaves the shown track as it is.
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		// Cases that return handle the item here. Preferences and share break out so the intent
		// they build is started at the end.
		switch (item.getItemId())
		{
			case R.id.download:
			{
				// Download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}

			case R.id.cancel_download:
			{
				// Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case R.id.delete:
			{
				// Delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFile());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}

			case R.id.goto_current_track:
			{
				// Jumps to the playlist's current index, which follows the service when this
				// screen holds the service's playlist instance.
				int currentTrack = -1;

				if (playlist != null)
				{
					currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
					}
					else
					{
						// No current track in this playlist
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// No current playlist at all
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			case R.id.preferences:
			{
				// Start the preferences activity
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			case R.id.rewind:
			{
				// Same rewind as context item 18: seek the service to 0, zero the playlist's
				// current item in the cache, then the seek bar if it shows that track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}

			case R.id.share:
			{
				String shareName = "";
				String subject = getTitle().toString();
				// Builds "title (artist, album, date) uri" from whichever parts exist. For
				// example, a title "Ep 5" with only album "Live" and no date gives "Ep 5 (Live) "
				// followed by the URI.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String text = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate)
						{
							text += " (";
							if (hasArtist)
							{
								text += artist;
								if (hasAlbum)
								{
									text += ", " + album;
								}
								if (hasDate)
								{
									// A date that DateParser cannot read is left out of the text.
									Date rawDate = DateParser.parse(date);
									if (rawDate != null)
									{
										text += ", " + DateUtils.formatDateTime(this, rawDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								text += album;
								if (hasDate)
								{
									Date rawDate = DateParser.parse(date);
									if (rawDate != null)
									{
										text += ", " + DateUtils.formatDateTime(this, rawDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date rawDate = DateParser.parse(date);
								if (rawDate != null)
								{
									text += DateUtils.formatDateTime(this, rawDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							text += ")";
						}
						text += " ";
						shareName = text + audioItem.uri;
					}
					subject = shareName;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The share text is the listening_to string with the subject filled in.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				break;
			}

			case R.id.stop:
			{
				// Stop
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		// Start the new activity
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is shown when the service holds this playlist, it has a current track and
		// that track is not the one shown. For example, showing index 2 while the service is on 5
		// shows the item; showing 5 hides it.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlaylistActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}
			else
			{
				// No current playlist at all, so disable the menu item
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete items need downloads enabled, a bound cache and a playlist;
		// otherwise all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel apply only to a remote file with no cached copy.
			boolean canShowDownloadItems = audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(filename);
			if (downloadItem != null)
			{
				downloadItem.setVisible(canShowDownloadItems && canDownload(filename));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canShowDownloadItems && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// onCreate reads this back under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist is only fetched when none is held, so one adopted from the service survives
		// a restart.
		if (playlist == null)
		{
			playlist = Podcast18276_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A kept or restored index is shown again; otherwise the launch intent's TRACK_INDEX
			// is used, if any.
			if (trackIndex != (-1))
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent launchIntent = getIntent();
				if (launchIntent != null)
				{
					int launchTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (launchTrackIndex != (-1))
					{
						showTrack(launchTrackIndex);
					}
				}
			}
		}

		// Default play mode from the preferences
		playMode = PodcastPreferences.getPlayMode(this);

		// Binds once per start. Both flags are checked so a bind still in progress is not
		// repeated.
		if (!audioServiceConnected && !audioServiceBinding)
		{
			audioServiceBinding = true;

			// Bind to audio service
			Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the cache service
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Already bound, so no connection callback will point the service at its cache files;
			// that is done here directly.
			if (cacheServiceBound)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast18276_cache.dat");
				}
			}
		}

		// Receiver for Audio Service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			// Receiver for file downloader broadcasts
			IntentFilter downloadManagerFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			downloadManagerFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			downloadManagerFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			downloadManagerFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			downloadManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadManagerFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			// Receiver for Cache Service broadcasts
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		// Shows the saved or live position at once; without a connected service it only refreshes
		// the view reference.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Runs first, while audioCacheService is still set, because it is nulled below.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		// Disconnect from the audio service
		if (audioServiceConnected)
		{
			// Unbinding resets both connection flags so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		// Disconnect from the cache service
		if (cacheServiceBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			// Clearing cacheServiceStarted lets the next onStart start and bind the cache service
			// again.
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Forces fresh lookups after a restart, in case the views were replaced.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Skips an ID that is already present, so each entry appears at most once even when two
	 * branches add it.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemResId)
	{
		if (menu.findItem(menuItemId) == null)
		{
			menu.add(0, menuItemId, 0, menuItemResId);
		}
	}

	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY show an empty status; every other status shows its own label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				// no message in these cases
				statusView.setText("");
			}
			else
			{
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Order matters here. The index is checked first, then the service is pointed at this playlist,
	 * even when it is the same playlist. After that the item decides the path: a local
	 * or bundled item plays directly. A live stream or non-remote item does nothing. A remote item
	 * needs the cache service. If it is cached it plays locally; in STREAM mode it streams;
	 * otherwise it is downloaded, and only when canDownload allows it and external storage is
	 * available.
	 */
	private void startPlayback(PlayerType playerType)
	{
		// An invalid index stops here before the service is pointed at this playlist.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		// Point audio service at the current playlist (even if it's the same one)
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			// Setting the playlist, player type 2 and active together makes later PLAY intents act
			// on this playlist.
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
		{
			// invalid index
			return;
		}

		if (audioItem.isLocal() || audioItem.isAsset())
		{
			// Play in the local player
			Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			// The seek bar position is sent as SEEK_TO and also saved as cache progress, so
			// playback resumes where the bar was left.
			int progress = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
			if (audioCacheService != null)
			{
				audioCacheService.setProgress(audioItem.uri, progress);
			}
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAndBindService(playIntent);
			return;
		}

		// Live streams and any item that is neither local, bundled nor remote are not played.
		if (audioItem.type.isLiveStream() || !audioItem.isRemote())
		{
			// we can't do local or remote, so just bail
			return;
		}

		// Streamed audio: if it's already in the cache, play it in the local player,
		// otherwise do our default according to playerType
		if (audioCacheService == null)
		{
			// A remote item needs the cache service to check for a local copy, so without it the
			// user only gets a toast.
			Toast.makeText(Podcast18276_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		String filename = audioItem.uri;
		if (audioCacheService.isAvailable(filename))
		{
			// Cached (downloaded) item, play locally
			Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			int progress = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
			audioCacheService.setProgress(audioItem.uri, progress);
			// Shows STREAMING if the service is still streaming this same file, otherwise PLAYING.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startAndBindService(playIntent);
			return;
		}

		// If we're in stream mode, play via streaming
		if (playerType == PlayerType.STREAM)
		{
			Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			int progress = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
			audioCacheService.setProgress(audioItem.uri, progress);
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startAndBindService(playIntent);
			return;
		}

		// Otherwise download it; if it's already downloading or queued, don't do anything
		if (canDownload(filename))
		{
			String uri = filename;
			if (uri == null || uri.length() <= 0)
			{
				return;
			}

			// If external storage available, start download
			if (StorageUtils.isExternalStorageAvailable())
			{
				// Register this as current position in cache
				audioCacheService.setProgress(audioItem.uri, getSeekPosition());

				if (!audioCacheService.download(uri, true))
				{
					Toast.makeText(Podcast18276_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				return;
			}

			// No external storage available
			Toast.makeText(
				Podcast18276_Episode.this,
				R.string.error_external_storage_not_available,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * true means playback is running: the pause button shows, play hides, and a tap on the
	 * controls area pauses. false does the reverse.
	 */
	private void setControlsVisible(boolean playbackVisible)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null)
		{
			controlsView.setOnClickListener(playbackVisible ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playbackVisible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playbackVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false without a cache service. A file that is cancelled, errored or has no status
	 * can be downloaded again.
	 */
	private boolean canDownload(String filename)
	{
		// download only if its current status is NOT Queued, Downloading, Downloaded or Playing.
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return status != CacheItem.CacheStatus.QUEUED &&
		status != CacheItem.CacheStatus.DOWNLOADING &&
		status != CacheItem.CacheStatus.DOWNLOADED &&
		status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Only a valid item changes trackIndex. The rest refreshes, in order, the text fields, status,
	 * progress, menus and playback controls for that item.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
		{
			return;
		}

		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String dateString = audioItem.date;

		if (dateString != null && dateString.length() > 0)
		{
			Date rawDate = DateParser.parse(dateString);
			Date now = new Date();
			if (rawDate != null)
			{
				// Dates that parse are shown as relative, abbreviated time spans measured against
				// now at minute resolution.
				dateString = DateUtils.getRelativeTimeSpanString(rawDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
					.toString();
			}
			else
			{
				// unrecognized format, show it as is
				dateString = audioItem.date;
			}
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(title);
		}

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The label is one-based: index 0 of a 12-item playlist reads as 1 of 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackView != null)
			{
				trackView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateString == null || dateString.length() <= 0)
		{
			if (dateView != null)
			{
				dateView.setVisibility(View.GONE);
			}
		}
		else
		{
			if (dateView != null)
			{
				dateView.setText(dateString);
				dateView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			if (description == null)
			{
				// A null description shows the no_description string; an empty one is shown as is.
				description = getString(R.string.no_description);
			}
			descriptionView.setText(description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		// With an empty label, the else branch runs and the artist heading, line and text are
		// hidden.
		String artistLabel = "";
		if (artistLabel.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null)
			{
				artistView.setText(artistLabel);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null)
			{
				artistView.setVisibility(View.GONE);
			}
		}

		updateStatusFor(audioItem.uri);

		// Any download progress bar left from another track is hidden unless this file is
		// downloading.
		CacheItem.CacheStatus status = getCacheStatus(audioItem.uri);
		if (status != CacheItem.CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		if (audioItem.duration > 0)
		{
			String timeString = TimeFormatter.formatDuration(audioItem.duration);
			setTotalTime(timeString);
			if (getSeekBar() != null)
			{
				// The seek bar max is the duration times 1000, matching the units of positions and
				// saved progress.
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		// Zeroing first means a track with no saved progress does not keep the previous track's
		// position.
		resetProgress();
		restoreProgress(audioItem.uri);

		updateGotoMenuItem();

		updateMenuItems();
		refreshPlaybackUi();

		// Track navigation
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	private boolean isPlaylistActive()
	{
		// True when the service holds this same playlist, whichever of its tracks is current.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String filename)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		return audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentTrack()
	{
		// Compares the playlist's own current index with the shown track, without asking the
		// service.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isPlayingCurrentTrack()
	{
		// Stricter than isPlaylistActive: the service must also be on the shown track.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String filename)
	{
		// An empty or null name never matches, so with no track shown nothing counts as current.
		return ((filename != null && filename.length() > 0) && filename.equals(getCurrentFile()));
	}

	private CacheItem.CacheStatus getCacheStatus(String filename)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(filename);
		}
		else
		{
			return CacheItem.CacheStatus.NONE;
		}
	}

	private void pausePlayback()
	{
		// Marks the file PAUSED in the cache before sending PAUSE, so the status is already set
		// when the service's state broadcast arrives.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private int getSeekPosition()
	{
		// Returns 0 when the layout has no seek bar, so playback starts from the beginning.
		int progress = 0;
		if (getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
		return progress;
	}

	private void setStatusMessage(String statusMessage)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(statusMessage);
		}
	}

	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		// Returns an empty string rather than null, so callers can call equals on it without a
		// null check.
		return "";
	}

	private void updateStatusFor(String filename)
	{
		if (audioCacheService != null)
		{
			// Does nothing while the cache service is unbound.
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			setStatusText(status);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreProgress(String filename)
	{
		int progress;

		if (audioCacheService != null)
		{
			progress = audioCacheService.getProgress(filename);
			// Only a positive saved position is applied; otherwise the seek bar keeps its value,
			// so callers reset it first when needed.
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	private void updateGotoMenuItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
			// The item should show when the service holds this playlist and its current track is
			// not the one shown.
			boolean needToBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

			// Force a call to onPrepareOptionsMenu() if the visibility changed
			if (currentlyVisible != needToBeVisible)
			{
				gotoCurrentTrackItem.setVisible(needToBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Each item's visibility is changed only if it differs, and the menu is redrawn at most once.
	 * For example, when a download finishes, download hides and delete shows, which causes one
	 * redraw.
	 */
	private void updateMenuItems()
	{
		boolean forceMenuRedraw = false;

		if (audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadItems = audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(filename);

			if (downloadItem != null)
			{
				boolean needToBeVisible = showDownloadItems && canDownload(filename);
				boolean currentlyVisible = downloadItem.isVisible();
				if (currentlyVisible != needToBeVisible)
				{
					downloadItem.setVisible(needToBeVisible);
					forceMenuRedraw = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				// Cancel here follows DOWNLOADING only, while onPrepareOptionsMenu and the context
				// menu also count QUEUED.
				boolean needToBeVisible = showDownloadItems && isDownloading(filename);
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				if (currentlyVisible != needToBeVisible)
				{
					cancelDownloadItem.setVisible(needToBeVisible);
					forceMenuRedraw = true;
				}
			}

			if (deleteItem != null)
			{
				boolean needToBeVisible = audioCacheService.isAvailable(getCurrentFile());
				boolean currentlyVisible = deleteItem.isVisible();
				if (currentlyVisible != needToBeVisible)
				{
					deleteItem.setVisible(needToBeVisible);
					forceMenuRedraw = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					forceMenuRedraw = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					forceMenuRedraw = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					forceMenuRedraw = true;
				}
			}
		}

		// Force a call to onPrepareOptionsMenu() if any visibility changed
		if (forceMenuRedraw)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Pulls the state from the service and maps it to controls and status, the same way
	 * AudioServiceReceiver does for STATE_CHANGED broadcasts.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService == null)
		{
			return;
		}
		if (!isPlayingCurrentTrack())
		{
			// The service is on another track; this one shows as not playing.
			setControlsVisible(false);
			showCurrentTime();
			return;
		}

		boolean showPlayback = audioService.isPlaying();
		if (showPlayback)
		{
			setControlsVisible(true);
		}
		else
		{
			setControlsVisible(false);
		}

		AudioService.PlaybackState pbState = audioService.getState();
		if (pbState == AudioService.PlaybackState.Playing)
		{
			// set up the seek bar
			updateSeekBar();

			// Make sure the current time text shows
			showCurrentTime();

			// While playing, the cache status is shown if it has one, otherwise PLAYING.
			setStatusText(resolveItemStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else
		{
			if (pbState == AudioService.PlaybackState.Paused)
			{
				blinkCurrentTime();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else
			{
				if (pbState == AudioService.PlaybackState.Stopped)
				{
					// Stopped: the seek bar goes back to 0 and the time stops blinking.
					resetProgress();

					// Make sure the current time text shows
					showCurrentTime();
					setStatusText(resolveItemStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
				}
				else if (pbState == AudioService.PlaybackState.Preparing)
				{
					showCurrentTime();

					// While buffering a stream, show a message unless the file is cached
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote())
						{
							// A remote item still preparing shows the buffering message unless a
							// cached copy exists.
							boolean canStream = true;
							if (audioCacheService != null)
							{
								if (audioCacheService.isAvailable(item.uri))
								{
									canStream = false;
								}
							}
							if (canStream)
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Zeroes the bar and label without touching the cache's saved progress.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again. When the service is prepared on this track it shows the
	 * live position and duration and starts the 1000 ms updater; otherwise it shows the cache's
	 * saved position. It also reinstalls the drag listener and sets the controls.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean isCurrentFile = false;

			if (playlist != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(activePlaylist))
				{
					if (audioService.currentTrackIndex == trackIndex)
					{
						isCurrentFile = true;
					}
				}
			}

			if (audioService.isPrepared() && isCurrentFile)
			{
				// Uses the service's duration here, replacing the one showTrack took from the
				// item.
				seekBar.setMax(audioService.getDuration());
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
				int totalTime = audioService.getDuration();
				String timeString = totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00";
				setTotalTime(timeString);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getProgress(item.uri);
					String timeString;
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						timeString = TimeFormatter.formatTime(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
				}
				else
				{
					// Without the cache service or an item, the label is left as it is.
					seekBar.setProgress(0);
				}
			}

			// Seek within the track via the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags count. The service seeks only if it is on this track, but
					// the position is always saved in the cache, so the next play starts there
					// through getSeekPosition.
					if (fromUser && audioService != null)
					{
						boolean isCurrentFile = false;
						if (playlist != null)
						{
							Playlist activePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(activePlaylist))
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									isCurrentFile = true;
								}
							}
						}

						if (isCurrentFile)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			boolean showPlayback = audioService.isPlaying();
			// The pause control shows only when the service is playing this exact track.
			showPlayback = showPlayback && isCurrentFile;
			setControlsVisible(showPlayback);
		}
	}

	private void blinkCurrentTime()
	{
		// Start blinking the current time
		if (statusBlinker != null)
		{
			// Starts the blinker that toggles the current-time view.
			statusBlinker.start();
		}
	}

	private void showCurrentTime()
	{
		// Stop blinking and keep the current time visible
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast18276_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// Parent activity class names come from a string array resource.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	final class PauseClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Plays with the preferred mode, then tracks the click whether or not playback
			// started.
			startPlayback(playMode);

			// Event tracking
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18276");
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader. Each case acts only
	 * when FROM_URI equals the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// receive broadcasts from FileDownloader
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					// With a known total, the status reads "x of y" and the progress bar mirrors
					// it in progress units; the bar hides once progress reaches the total. Without
					// a total, only the byte count is shown.
					if (total > 0)
					{
						String statusText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(statusText);

						// Mirror the progress in the progress bar
						int pbProgress = TimeFormatter.toProgressUnits(progress);
						int pbTotal = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(pbTotal);
							downloadProgress.setProgress(pbProgress);
							downloadProgress.setVisibility(pbProgress < pbTotal ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String statusText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(statusText);
					}
					updateMenuItems();
				}
			}
			else
			{
				if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
				{
					String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
					if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
					{
						// A cancelled download shows CANCELLED, hides the progress bar and lets
						// the download item reappear.
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				else
				{
					if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
					{
						String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
						if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
						{
							String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
							// An error message from the sender is shown inside error_message;
							// without one, the generic ERROR label is used.
							if (errorMessage != null && errorMessage.length() > 0)
							{
								setStatusMessage(context.getString(R.string.error_message, errorMessage));
							}
							else
							{
								setStatusText(CacheItem.CacheStatus.ERROR);
							}

							hideDownloadProgress();
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the cache service's broadcasts. Except for LOADED and STATUS_CHANGE, each case acts
	 * only when FROM_URI equals the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// LOADED carries FILENAME and matters only for the two cache files named in the
				// cache connection.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18276_cache.dat")))
				{
					// This may be a newly loaded cache, so update the menu
					updateMenuItems();
				}
			}
			else
			{
				if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
				{
					String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
					if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
				else
				{
					// A finished download and an already-cached file are handled the same: hide
					// the progress bar, update the menu and show DOWNLOADED.
					if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					{
						String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
						if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
						{
							hideDownloadProgress();
							updateMenuItems();

							setStatusText(CacheItem.CacheStatus.DOWNLOADED);

							// Record the downloaded status (and position, if known) in the cache
							if (filename != null && audioCacheService != null && playlist != null)
							{
								// The position stays -1 unless the audio service is on this track. In that case
								// only the DOWNLOADED status is recorded.
								int position = -1;
								// If the service is on this track its position is stored along
								// with the status; otherwise only the status is stored.
								if (isPlayingCurrentTrack())
								{
									position = audioService.getPosition();
								}
								if (position != -1)
								{
									audioCacheService.updateProgress(filename, position, CacheItem.CacheStatus.DOWNLOADED);
								}
								else
								{
									audioCacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
								}
							}
						}
					}
					else
					{
						if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
						{
							String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
							if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
							{
								setStatusMessage(context.getString(R.string.status_deleted));

								// The deleted message stays for 4500 ms. After that, the status is
								// replaced with PLAYING or PAUSED from the service, or the cache's
								// status for the file, and the menu is updated.
								if (uiHandler != null)
								{
									uiHandler.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											if (audioService != null)
											{
												if (audioService.isPlaying())
												{
													// the deleted track is still playing
													setStatusText(CacheItem.CacheStatus.PLAYING);
												}
												else
												{
													if (audioService.isPaused())
													{
														// the deleted track is paused
														setStatusText(CacheItem.CacheStatus.PAUSED);
													}
													else
													{
														if (audioCacheService != null)
														{
															setStatusText(audioCacheService.getStatus(getCurrentFile()));
														}
													}
												}
											}
											else
											{
												if (audioCacheService != null)
												{
													setStatusText(audioCacheService.getStatus(getCurrentFile()));
												}
											}
											updateMenuItems();
										}
									}, 4500);
								}

								// The toast appears at once, alongside the temporary status
								// message.
								Toast.makeText(Podcast18276_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
							{
								String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
								if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
								{
									setStatusText(CacheItem.CacheStatus.CANCELLED);
									updateMenuItems();
								}
							}
							else
							{
								if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
								{
									String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
									if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
									{
										String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
										if (errorMessage != null && errorMessage.length() > 0)
										{
											setStatusMessage(context.getString(R.string.error_message, errorMessage));
										}
										else
										{
											setStatusText(CacheItem.CacheStatus.ERROR);
										}
										updateMenuItems();
									}
								}
								else
								{
									if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
									{
										// STATUS_CHANGE uses the FILE extra rather than FROM_URI.
										String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
										if (filename != null && filename.length() > 0)
										{
											if (filename.equals(getCurrentFile()))
											{
												String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
												if (statusName != null)
												{
													// valueOf needs the exact name of a CacheStatus
													// constant; any other string throws
													// IllegalArgumentException.
													CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
													setStatusText(status);
													updateMenuItems();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the audio service's broadcasts. State changes update this screen only for its own
	 * track. Position changes are mirrored and saved. Track changes move the screen to the
	 * service's new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				// If this is the current file in the current playlist, update the state.
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// The broadcast must be for player type 2 and carry an item. The playlist's
				// current index must be the shown track, and the item must be the playlist's
				// current item; any other case shows the track's saved position with the play
				// button.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (currentItem.isSameAs(playlist.getCurrentItem()))
					{
						// in this playlist && on this track
						AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
						boolean showPlayback = pbState == AudioService.PlaybackState.Playing;
						setControlsVisible(showPlayback);
						if (pbState == AudioService.PlaybackState.Playing)
						{
							// set up the seek bar
							updateSeekBar();

							// Make sure the current time text shows
							showCurrentTime();

							setStatusText(resolveItemStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
						}
						else
						{
							if (pbState == AudioService.PlaybackState.Paused)
							{
								blinkCurrentTime();
								setStatusText(CacheItem.CacheStatus.PAUSED);
							}
							else
							{
								if (pbState == AudioService.PlaybackState.Stopped)
								{
									resetProgress();

									// Make sure the current time text shows
									showCurrentTime();
									setStatusText(resolveItemStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
								}
								else if (pbState == AudioService.PlaybackState.Preparing)
								{
									showCurrentTime();

									// While buffering a stream, show a message unless the file is cached
									if (playlist != null)
									{
										AudioItem item = playlist.getItem(trackIndex);
										if (item != null && item.isRemote())
										{
											boolean canStream = true;
											if (audioCacheService != null)
											{
												if (audioCacheService.isAvailable(item.uri))
												{
													canStream = false;
												}
											}
											if (canStream)
											{
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}
								}
							}
						}
						// Only when the state is Playing is the goto-current-track item
						// recomputed.
						pbState = AudioService.PlaybackState.valueOf(state);
						if (pbState == AudioService.PlaybackState.Playing)
						{
							updateGotoMenuItem();
						}
					}
					else
					{
						// not on this track - not our business
						resetProgress();
						restoreProgress(getCurrentFile());
						setControlsVisible(false);
						showCurrentTime();
					}
				}
				else
				{
					// not in this playlist - not our business
					resetProgress();
					restoreProgress(getCurrentFile());
					setControlsVisible(false);
					showCurrentTime();
				}
			}
			else
			{
				if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position of the current track has changed - update it if it's this one
					String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
					// Only the shown file's position is applied to the seek bar and saved in the
					// cache, so a restart resumes from it.
					if (isCurrentFile(filename))
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
						if (getSeekBar() != null)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatTime(seekPosition));
						}
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(filename, seekPosition);
						}
					}
				}
				else
				{
					if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						// nothing to update here
					}
					else
					{
						if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
						{
							int newIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
							// The screen follows the service to its new track only when the
							// service holds this same playlist and the index differs.
							if (newIndex != trackIndex && isPlaylistActive())
							{
								showTrack(newIndex);
							}
						}
						else
						{
							if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
							{
								// ERROR carries no file, so while connected the status shows ERROR
								// whatever track is playing.
								if (audioService != null)
								{
									setStatusText(CacheItem.CacheStatus.ERROR);
								}
							}
						}
					}
				}
			}
		}
	}
}
