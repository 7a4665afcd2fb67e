/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, status text
 * and download, cancel and delete actions. onStart binds AudioService for playback and
 * AudioCacheService for downloaded copies and saved positions, and onStop releases both. onStart
 * also registers three local broadcast receivers, which feed state, position, track and download
 * events back into the views and menus. showTrack fills the views for trackIndex.
 * syncPlaybackState, updateSeekBar and the menu updaters then match them to what the bound
 * services report. The playlist comes from Podcast20741_PlaylistManager or is adopted from the
 * audio service, and view references are looked up lazily and cached in fields.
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
 * Detail activity for a single track; playlist and trackIndex together select the item, and most
 * helpers below do nothing until both are set.
 */
public class Podcast20741_Episode extends MivorioActivity
{
	/******************************************************************
	 * NESTED CLASSES
	 *****************************************************************/

	/**
	 * Play button click handler
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Starts playback with playerType, which onStart loads from PodcastPreferences, and then
		 * records a play event.
		 */
		@Override
		public final void onClick(View v)
		{
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20741");
		}
	}

	/**
	 * Pause button click handler
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		/**
		 * pausePlayback acts only when the bound service is on this playlist and this track, so a
		 * tap at any other time has no effect.
		 */
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Listen to notifications from the AudioService
	 */
	public class AudioServiceReceiver	extends BroadcastReceiver
	{
		/**
		 * Dispatches on the broadcast action; actions the filter admits but no branch names, such
		 * as NOW_PLAYING_TEXT_CHANGED, are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				String			stateName = intent.getStringExtra(
						"com.mivorio.dev430593.app476307.extra.STATE");

				int				playerType = intent.getIntExtra(
						"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

				AudioItem		aItem = (AudioItem) intent.getParcelableExtra(
						"com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

				// A state broadcast is applied to the controls only when it comes from player type
				// 2, carries an item, and that item and index match the playlist's current item
				// and the track shown here; any other broadcast resets the screen to idle.
				if( (playerType == 2) &&
						(playlist != null) &&
						(aItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						aItem.isSameAs(playlist.getCurrentItem()) )
				{
					// The STATE extra must hold the exact name of a PlaybackState constant,
					// because Enum.valueOf throws for null or an unknown name.
					AudioService.PlaybackState	state = AudioService.PlaybackState.valueOf(stateName);

					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startStatusBlink();
						// resolveCacheState prefers the cache service's stored status, so PLAYING
						// is shown only when that status is NONE.
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopStatusBlink();
						showCacheStatus(CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startStatusBlink();
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// Buffering text is shown only for a remote item that the cache service
						// cannot serve from disk; local and cached items keep their current
						// status.
						startStatusBlink();
						if (playlist != null) {
							AudioItem  currentItem = playlist.getItem(trackIndex);
							if ((currentItem != null) &&
									currentItem.isRemote() &&
									((audioCacheService == null) || (!audioCacheService.isAvailable(currentItem.uri))))
								setStatusText(getString(R.string.buffering));
						}
					}

					// The state name is parsed again here, so the goto-track menu item is
					// refreshed only on Playing broadcasts.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// The reset comes before the restore, so a saved position of 42000 moves the
					// bar back from 0 to 42000, and with no saved position the bar stays at 0.
					resetSeekBar();
					restoreCachedProgress(getCurrentFile());
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
			{
				String	fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				// Position ticks for other files are dropped, so another episode's playback cannot
				// move this seek bar.
				if (isCurrentFile(fileName))
				{
					// A missing SEEK_POSITION extra is read as 0, which puts the bar back at the
					// start.
					int 	seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					// Storing every tick lets restoreCachedProgress and the next play resume from
					// the last reported position.
					if (audioCacheService != null)
						audioCacheService.setProgress(fileName, seekPosition);
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
			{
				int currentTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				// The displayed track follows the service only while it plays this same playlist;
				// a service on another list does not change the episode shown.
				if (currentTrackIndex != trackIndex && isPlaylistPlaying())
				{
					showTrack(currentTrackIndex);
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
			{
				// Playback errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Listen to notifications from the FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Only PROGRESS, CANCELLED and ERROR broadcasts are handled, and each applies only when
		 * FROM_URI equals the current file; a null or empty URI is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((filename != null) &&
						(filename.length() > 0) &&
						filename.equals(getCurrentFile())) {
					long bytesDownloaded = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);

					// A total of 0 means the size is unknown, so the else branch shows only the
					// downloaded byte count and leaves the progress bar untouched.
					if (bytesTotal > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, bytesTotal,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both byte counts are narrowed through
						// TimeFormatter.toProgressUnits before they are used as max and progress.
						int	dlTime = TimeFormatter.toProgressUnits(bytesDownloaded);
						int	totalTime = TimeFormatter.toProgressUnits(bytesTotal);
						// The progress bar is looked up once and cached, and hideDownloadProgress
						// shares the same field.
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalTime);
							downloadProgress.setProgress(dlTime);
							// The bar stays visible while downloading and hides once progress
							// reaches the max; for example, units of 40 of 100 show it and 100 of
							// 100 hide it.
							downloadProgress.setVisibility(dlTime<totalTime?View.VISIBLE:View.GONE);
						}
					}
					else
					{
						String progress = TimeFormatter.formatProgress(context, bytesDownloaded,
								context.getString(R.string.downloading_x_bytesize));
						setStatusText(progress);
					}

					// The download and cancel entries depend on the cache state, which changes as
					// the download runs.
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((filename != null) &&
						(filename.length() > 0) &&
						filename.equals(getCurrentFile())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((filename != null) &&
						(filename.length() > 0) &&
						filename.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader replaces the generic ERROR label.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Listen to notifications from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every branch except LOADED applies only when the broadcast's URI equals the current
		 * file.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// LOADED matters only for the two cache files that the cache connection selects
				// and preloads; once either is loaded, the menus can reflect stored statuses.
				if ((filename != null) &&
						(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast20741_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// started downloading a file
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((fileUri != null) &&
						(fileUri.length() > 0) &&
						fileUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// finished downloading a file
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((fileUri != null) &&
						(fileUri.length() > 0) &&
						fileUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);

					// Saves the current playback position with the new DOWNLOADED status, so a
					// later visit can resume from it.
					if (audioCacheService != null && playlist != null) {
						// cache current position of downloaded file
						int seekPosition = -1;
						// The -1 sentinel stays when the service is not on this track, and then
						// only the status is updated and any earlier saved progress is kept.
						if (isCurrentTrackPlaying()) {
							seekPosition = audioService.getPosition();
						}

						if (seekPosition != -1) {
							audioCacheService.updateProgress(fileUri, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((fileUri != null) &&
						(fileUri.length() > 0) &&
						fileUri.equals(getCurrentFile())) {
					setStatusText(context.getString(R.string.status_deleted));
					// The deleted notice stays for 4500 ms; after that the delayed task replaces
					// it with the live state, where playing or paused in the service takes
					// precedence over the cache status.
					if (handler != null)
					{
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					// The toast appears whether or not the delayed refresh was scheduled.
					Toast.makeText(
							Podcast20741_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((fileUri != null) &&
						(fileUri.length() > 0) &&
						fileUri.equals(getCurrentFile())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((fileUri != null) &&
						(fileUri.length() > 0) &&
						fileUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheStatus.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if ((fileUri != null) &&
						(fileUri.length() > 0) &&
						fileUri.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a CacheStatus constant exactly, because
						// valueOf throws otherwise.
						CacheStatus	state = CacheStatus.valueOf(status);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/******************************************************************
	 * MEMBERS
	 *****************************************************************/

	// Reachability
	private static MivorioActivity.ParentChecker reachabilityChecker =
			new MivorioActivity.ParentChecker();

	/**
	 * Set in onCreate from the activity index of the list screen and used to name the analytics
	 * category in showTrack.
	 */
	int analyticsId = -1;

	/**
	 * -1 means no track is shown; showTrack assigns it only when the playlist has an item at the
	 * index, and it is saved and restored under the key "Track".
	 */
	private int trackIndex = -1;

	/**
	 * When true, onCreateOptionsMenu keeps the share item as an always-shown icon; when false, it
	 * removes the item.
	 */
	private boolean shareEnabled = true;
	// download options are only offered when this is set
	private static boolean downloadsEnabled;

	/**
	 * Replaced in onStart by the saved play mode, so STREAM applies only until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Runs the delayed status refresh after a DELETED broadcast, on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds the last swatch colour that onToolbarSwatchReady applied to the control and header
	 * backgrounds.
	 */
	private int toolbarColor;
	/**
	 * Fallback tint for the controls until applyTintColor stores a swatch or theme text colour.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * The play and pause listeners are single instances, so updatePlayPauseButtons can swap them
	 * on the buttons view without allocating new ones.
	 */
	private Podcast20741_Episode.PlayClickListener playClickListener = new Podcast20741_Episode.PlayClickListener();
	private Podcast20741_Episode.PauseClickListener pauseClickListener = new Podcast20741_Episode.PauseClickListener();

	// Audio Service
	private AudioService audioService;
	/**
	 * Non-null only while registered; onStart registers it when null and onStop unregisters it and
	 * sets it back to null, so there is one registration per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// serviceReference.get() may return null, and then the activity stays unbound and later
		// onStart calls see audioServiceBinding still set.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;

			updateSeekBar();

			// adopt the audio service's playlist if this matches what is already
			// in the playlist manager, otherwise restart the playlist
			if (playlist != null)
			{
				// Adopts the service's playlist or gives the service this one, so that both sides
				// refer to the same list.
				Playlist svcList = audioService.getPlaylist();
				if ((svcList != null) && (svcList.size() != 0))
				{
					// For an equivalent list the service's own object is taken, so the current
					// index and state come from the service.
					if (playlist.isSamePlaylist(svcList))
					{
						playlist = svcList;
					}
					else if ((svcList.state != PlaybackState.Preparing) &&
							(svcList.state != PlaybackState.Playing) &&
							(svcList.state != PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto-track item's visibility depends on whether the lists match, so the menu
				// is rebuilt after the decision.
				supportInvalidateOptionsMenu();

				// if this is the current track and we are paused on it, stop blinking
				if ((audioService != null) &&
					(playlist.getCurrentIndex() == trackIndex))
				{
					if (audioService.state == PlaybackState.Paused)
					{
						AudioItem	item = playlist.getCurrentItem();
						if ((item != null) &&
								item.isSameAs(audioService.getCurrentItem()))
							stopStatusBlink();
					}
				}
			}
			else
			{
				// Without a local playlist, the service's list is adopted only if player type 2
				// set it and it names this activity class, either exactly or by the stored
				// fragment; then its current track is shown.
				Playlist svcList = audioService.getPlaylist();
				if ((svcList != null) &&
						(svcList.size() > 0) &&
						(audioService.getPlayerType() == 2))
				{
					if (getClass().getName().equals(svcList.activityClassName) ||
							getClass().getName().contains(svcList.classNameFragment))
					{
						playlist = svcList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference so that every method's null check treats the service as
			// unbound.
			audioServiceBound = false;
			audioService = null;
		}
	};
	/**
	 * Set when a bind is requested and cleared in onStop, so onStart does not request a second
	 * bind while the first is still connecting.
	 */
	private boolean audioServiceBinding;
	/**
	 * True between onServiceConnected and onStop or a disconnect; startAudioService binds only
	 * while it is false.
	 */
	private boolean audioServiceBound;
	/**
	 * The four menu item fields stay null until onCreateOptionsMenu runs, and every updater skips
	 * a null item.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The view fields below are found lazily with findViewById and cached; onStop clears
	 * statusText and seekBar so they are looked up again.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Audio Cache Service
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// The connect order matters: the cache file is selected first, then the status and saved
		// progress of the shown item are read from it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// Points the service at "audio_cache.dat" and preloads "Podcast20741_cache.dat";
				// the LOADED branch of the cache receiver reacts to either name.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20741_cache.dat");

				if (playlist != null)
				{
					AudioItem		item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// When the audio service is already on this track, the seek bar shows its
						// live position, and restoring saved progress would overwrite that.
						boolean isStreaming = ((audioService != null) &&
								(playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex));

						if (!isStreaming) {
							restoreCachedProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clears the reference, so that download actions fall back to sending intents to
			// AudioCacheService.
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	private boolean cacheServiceBound;
	/**
	 * Prevents onStart from starting and binding the cache service a second time before the first
	 * connection arrives; onStop clears it.
	 */
	private boolean cacheServiceStarted;

	/**
	 * Assigned in onCreate; onStart and onStop use it to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Shared by almost every method; it comes from the playlist manager in onStart or onNewIntent,
	 * or from the service on connect.
	 */
	private Playlist playlist;
	private boolean statusBlinkVisible;
	/**
	 * Each run flips statusBlinkVisible and shows or hides the current time, so successive ticks
	 * make the text blink.
	 */
	private Blinker	blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/******************************************************************
	 * METHODS
	 *****************************************************************/

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics events in this class use this title.
		return getString(R.string.Podcast20741_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names from a resource array, which the base activity treats as possible parents of
		// this screen.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key to decide if the parent screen
		// can be reached.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	/**
	 * Disable handling of custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Enable toolbar
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * If the trackIndex is valid, we need to find the relevant file in the
	 * playlist.
	 */
	private void showTrack(int index)
	{
		// Does nothing when there is no playlist or no item at index, so trackIndex changes only
		// for a valid item.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String artist = "";
				String date = "";
				// A parsable date becomes a relative span such as minutes or days ago; an
				// unparsable one is shown as the raw string.
				if ((item.date != null) &&
						(item.date.length() > 0))
				{
					Date itemDate = DateParser.parse(item.date);
					Date now = new Date();
					if (itemDate != null)
						date = DateUtils.getRelativeTimeSpanString(
								itemDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				TextView trackText = (TextView)findViewById(R.id.track_text);
				// Shows a 1-based position: index 2 in a list of 5 passes 3 and 5 to the x_of_y
				// string.
				if (trackIndex != -1 &&
						playlist != null) {
					String trackIndicator = getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackIndicator);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				boolean hasDate = (date != null) &&
						(date.length() > 0);
				if (hasDate)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
					{
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description == null)
						description = getString(R.string.no_description);
					descriptionText.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// artist is assigned an empty string above, so this takes the else branch and
				// hides the heading, line and text views.
				if (artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// start with stale status except for items that are currently downloading
				updateCacheStatus(item.uri);
				// A running download keeps its progress bar; any other status hides it before
				// progress broadcasts arrive.
				if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// The seek bar max is item.duration times 1000, so a duration of 90 gives a max of
				// 90000; a duration of 0 or less keeps the previous max and total time.
				if (item.duration > 0)
				{
					String	formattedTime = TimeFormatter.formatDuration(item.duration);
					setTotalTime(formattedTime);
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * (int) 1000);
				}
				// The reset comes before the restore, so a track with no saved progress shows 0:00
				// and does not keep the previous track's position.
				resetSeekBar();
				restoreCachedProgress(item.uri);

				updateGotoTrackItem();

				updateMenuItems();

				// After the views are filled from the item, they are brought in line with the
				// bound service's state for this track.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Applies the same state-to-view rules as the STATE_CHANGED branch, but reads the state from
	 * the bound service; it does nothing while unbound.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			// The service counts as on this track only when it plays this same playlist and its
			// track index equals trackIndex.
			if (!isCurrentTrackPlaying())
			{
				// The service is on another track; this one shows as not playing.
				updatePlayPauseButtons(false);
				startStatusBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState aState = audioService.getState();

			// Playing refreshes the bar and starts the 1-second progress updater through
			// updateSeekBar; Paused stops the blink so the time stays steady.
			if (aState == PlaybackState.Playing)
			{
				updateSeekBar();
				startStatusBlink();
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
			}
			else if (aState == PlaybackState.Paused)
			{
				stopStatusBlink();
				showCacheStatus(CacheStatus.PAUSED);
			}
			else if (aState == PlaybackState.Stopped)
			{
				resetSeekBar();
				startStatusBlink();
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
			}
			else if (aState == PlaybackState.Preparing)
			{
				startStatusBlink();

				// set this item to display as buffering
				if (playlist != null) {
					AudioItem  currentItem = playlist.getItem(trackIndex);
					if ((currentItem != null) &&
							currentItem.isRemote()) {
						if ((audioCacheService == null) || (!audioCacheService.isAvailable(currentItem.uri)))
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Load the correct layout configuration from the specified
	 * layout resource.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * True when bound and the service holds an equivalent playlist; it does not check whether
	 * audio is actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Adds the track check to isPlaylistPlaying, and because of short-circuit evaluation
	 * audioService is never dereferenced while null.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return isPlaylistPlaying() &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Uses only the playlist's own current index, so it works without a bound service.
	 */
	private boolean isCurrentTrack()
	{
		return ((playlist != null) &&
				(playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * False while the cache service is unbound; otherwise true for every status except queued,
	 * downloading, downloaded and playing.
	 */
	private boolean isDownloadable(String url)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(url);

			if ((status == CacheStatus.QUEUED) ||	// in download queue
					(status == CacheStatus.DOWNLOADING) ||	// downloading
					(status == CacheStatus.DOWNLOADED) ||	// already downloaded
					(status == CacheStatus.PLAYING))		// playing from file system
				return false;

			return true;
		}

		return false;
	}

	/**
	 * True only for a download that is queued or already running.
	 */
	private boolean isDownloadPending(String url)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(url);
			return (status == CacheStatus.QUEUED) ||
					(status == CacheStatus.DOWNLOADING);
		}

		return false;
	}

	/**
	 * Narrower than isDownloadPending: a queued download returns false here.
	 */
	private boolean isDownloading(String url)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(url);
			if (status == CacheStatus.DOWNLOADING)
				return true;
		}
		return false;
	}

	/**
	 * An empty name never matches, which matters because getCurrentFile returns "" when no item is
	 * shown.
	 */
	private boolean isCurrentFile(String filename)
	{
		String	currentFile = getCurrentFile();
		return (filename != null) &&
				(filename.length() > 0) &&
				filename.equals(currentFile);
	}

	/**
	 * NONE stands in for every file while the cache service is unbound.
	 */
	private CacheStatus getCacheState(String filename)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(filename);
		return CacheStatus.NONE;
	}

	/**
	 * Example: a stored DOWNLOADED wins over a newState of PLAYING, while a stored NONE yields
	 * PLAYING.
	 */
	private CacheStatus resolveCacheState(String filename, CacheStatus	newState)
	{
		CacheStatus state = getCacheState(filename);
		return (state == CacheStatus.NONE) ? newState : state;
	}

	/**
	 * Looks up the seek bar again on each call; live duration and position are used when the
	 * service is prepared on this track, otherwise saved progress; nothing happens without a bound
	 * service.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean	isStreaming = ((playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(audioService.currentTrackIndex == trackIndex));

				// isPrepared and isStreaming must both hold, because another track's duration and
				// position would misplace this bar.
				if ((audioService.isPrepared()) &&
						isStreaming)
				{
					seekBar.setMax(audioService.getDuration());
					int	pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int max = audioService.getDuration();
					if (max > 0)
						setTotalTime(TimeFormatter.formatTime(max));
					else
						setTotalTime("0:00");

					// The updater is scheduled only while playing, and it reschedules itself every
					// 1000 ms from then on.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem	item = null;
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
					}

					// Not live, so the bar shows the stored position, for example 42000, or 0 when
					// nothing is stored or the cache service is unbound.
					if ((audioCacheService != null) &&
							(item != null))
					{
						int	progress = audioCacheService.getProgress(item.uri);

						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				// The listener is replaced on each call, and the new one reads the current fields,
				// so the last call decides the behaviour.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A user drag always updates the stored progress, but it seeks the service
						// only when it is on this track; otherwise the next play starts from the
						// new position through SEEK_TO.
						if (fromUser)
						{
							if (audioService != null) {
								boolean isStreaming = (playlist != null) &&
										playlist.isSamePlaylist(audioService.getPlaylist()) &&
										(audioService.currentTrackIndex == trackIndex);

								if (isStreaming) {
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.formatTime(progress));

								if (audioCacheService != null) {
									audioCacheService.setProgress(getCurrentFile(), progress);
								}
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

				// Picks the play or pause button from live state, so a service playing another
				// track shows the play button here.
				boolean	isPlaying = (audioService.isPlaying() && isStreaming);

				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Refreshes the bar once per second; once the service is no longer playing, the runnable stops
	 * rescheduling itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null &&
					audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				// The bar is not moved while the service plays another track, but the loop keeps
				// running as long as the service is playing.
				boolean isStreaming = (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						(audioService.currentTrackIndex == trackIndex);
				if (isStreaming) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

		}
	};

	/**
	 * Build the context menu from the Activity's context.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu is filled only when both the cache service and a playlist exist; otherwise it
		// shows just the header.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			// A remote file that is not on disk gets download, cancel and stream choices; a local
			// or cached file gets play instead.
			if ((item != null) &&
					(item.isRemote()) &&
					(!audioCacheService.isAvailable(getCurrentFile()))) {
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isDownloadPending(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheStatus status = audioCacheService.getStatus(getCurrentFile());
				// Stream appears only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canPlay = (status != CacheStatus.STREAMING) &&
						(status != CacheStatus.DOWNLOADING) &&
						(status != CacheStatus.DOWNLOADED) &&
						(status != CacheStatus.PLAYING) &&
						(status != CacheStatus.PAUSED);
				if (canPlay) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentTrackPlaying() && ((audioService.isPlaying() ||
						audioService.isPaused())))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else {
				// With no service bound, isCurrentTrackPlaying is false, so play is offered and
				// audioService is not dereferenced.
				if (audioService == null) {
					if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if (isCurrentTrackPlaying() && (audioService.isPlaying()))
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackPlaying() && ((audioService.isPlaying() ||
							audioService.isPaused())))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the bar is past 0; a fresh or reset track omits it.
			if ((seekBar != null) &&
					(seekBar.getProgress() > 0))
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete appears whenever a local copy exists, whichever branch above ran.
			if (audioCacheService.isAvailable(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Add an item to the context menu, checking first to see
	 * if it is already present.
	 *
	 * @param menu context menu to add the item to
	 * @param id the id of the item
	 * @param resId the string resource id for the item's title
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId)
	{
		// Adds each id to the menu only if it is not already there.
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, resId);
	}

	/**
	 * Handle context menu item clicks
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The numeric ids match the ones onCreateContextMenu passes to addMenuItem.
		PlayerType type;
		Intent intent;

		switch (item.getItemId())
		{
			// 14 always streams, while 15 uses the saved play mode, which can download before
			// playing.
			case 14:
				// Play now, in streaming mode
				type = PlayerType.STREAM;
				playTrack(type);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast20741");
				return true;
			case 15:
				// Play now with current play mode
				type = playerType;
				playTrack(type);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast20741");
				return true;
			case 16:
				// Pause
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
			case 17:
				// Stop
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				// Rewind
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if ((audioCacheService != null) &&
							(playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 11:
				// Download and Play
				AudioItem	itemToDownload = null;
				if (playlist != null)
					itemToDownload = playlist.getItem(trackIndex);

				if (itemToDownload != null) {
					// A fresh request code keeps this PendingIntent separate from earlier ones, so
					// an older autoplay request is not overwritten.
					int requestCode = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast20741.buildPlayPendingIntent(
							Podcast20741_Episode.this, playlist, trackIndex, itemToDownload.title,
							requestCode);

					// When unbound, the download request goes through an intent to the cache
					// service with the same autoplay data.
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
					} else {
						intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast20741");
				}
				return true;
			case 12:
				// Download
				if (audioCacheService != null) {
					// Same action as the options menu's download item, with the intent used when
					// the cache service is not bound.
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				// Cancel Download
				if (audioCacheService != null) {
					// Cancel has no intent fallback, so it does nothing while the cache service is
					// unbound.
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19:
				// Delete
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Returns "" when no item is shown; every URI filter above rejects empty names, so an empty
	 * screen ignores all file broadcasts.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void updateCacheStatus(String filename)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(filename);
			showCacheStatus(status);
		}
	}

	/**
	 * The position for SEEK_TO and for saved progress comes from what the bar shows, or 0 when
	 * there is no bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position is applied; 0 or less leaves the bar as it is, which is why
	 * callers reset it first.
	 */
	private void restoreCachedProgress(String filename)
	{
		// show actual cache progress
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0)
			{
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Changes visibility and rebuilds the menu only when the value differs, which avoids an
	 * invalidate on every state broadcast.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean prevVisible = gotoTrackItem.isVisible();
			boolean nextVisible = (audioService != null) &&
					(trackIndex != -1) &&
					isPlaylistPlaying() &&
					!isCurrentTrack();
			if (prevVisible != nextVisible)
			{
				gotoTrackItem.setVisible(nextVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons and points the surrounding buttons view at the matching
	 * listener, so a tap there toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying?pauseClickListener:playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	private void showCacheStatus(CacheStatus state)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null) {
			if ((state == CacheStatus.STOPPED) ||
					(state == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Requires the current time view to exist already; it is made visible when blinking starts, so
	 * the blink begins from the shown state.
	 */
	private void startStatusBlink()
	{
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopStatusBlink()
	{
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Start the audio service with the given intent and bind to it if
	 * not yet bound.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		updateSeekBar();
	}

	/**
	 * Play the current track
	 */
	private void playTrack(PlayerType startPlayerType)
	{
		// Requires a playlist and a valid trackIndex; otherwise nothing happens.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			Intent	serviceIntent;

			if (audioService != null)
			{
				// always restart the playlist when explicitly play a track
				audioService.setPlaylist(playlist);
				// Marks the service as playing for player type 2, which the STATE_CHANGED and
				// connect checks compare against.
				audioService.playerType = 2;

				// ensure playback starts
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// If this is an asset or local item, always play immediately
				if (item.isAsset() ||
						item.isLocal())
				{
					serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

					// Playback resumes from where the bar shows, and the same position is saved so
					// it can be restored later.
					int	seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					showCacheStatus(CacheStatus.PLAYING);
					startAudioService(serviceIntent);
					return;
				}

				// Live streams, and items that are neither asset, local nor remote, fall through
				// without starting anything.
				if (!item.type.isLiveStream() &&
						item.isRemote())
				{
					// a streaming URL, check to see if it is in the cache
					if (audioCacheService != null) {
						if (audioCacheService.isAvailable(item.uri)) {
							// file is cached, play from the disk cache
							serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(item.uri, seekPosition);
							// The STREAMING label is kept only when the service is already
							// streaming this same file; otherwise the cached copy shows as
							// PLAYING.
							CacheStatus defaultStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;

							showCacheStatus(defaultStatus);

							startAudioService(serviceIntent);
							return;
						}
						else if (startPlayerType == PlayerType.STREAM) {
							// is not cached, stream immediately
							serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(item.uri, seekPosition);

							CacheStatus defaultStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
							showCacheStatus(defaultStatus);

							startAudioService(serviceIntent);
							return;
						}
						else if (isDownloadable(item.uri))
						{
							// if it is downloadable, download and play
							String fileUri = item.uri;
							if ((fileUri != null) &&
									(fileUri.length() > 0)) {
								if (StorageUtils.isExternalStorageAvailable()) {
									// start download and auto-play
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// The saved position is written before the download starts,
									// and download returns false when it cannot start, which
									// triggers the error toast.
									boolean started = audioCacheService.download(fileUri, true);
									if (!started)
									{
										Toast.makeText(
												Podcast20741_Episode.this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(
											Podcast20741_Episode.this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}

							return;
						}
					} else {
						Toast.makeText(
								Podcast20741_Episode.this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * pause playback
	 */
	private void pausePlayback()
	{
		// Pauses only when the service is on this exact track, so pausing from another episode's
		// screen is a no-op.
		if ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentTrackIndex == trackIndex)) {
			// The PAUSED status is saved before the pause intent is sent.
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Update which download controls are visible based on the
	 * current state of the services.
	 */
	private void updateMenuItems()
	{
		// Changes only the items whose visibility differs and invalidates the menu at most once;
		// onPrepareOptionsMenu then recomputes all three when the menu is redrawn.
		boolean	needInvalidate = false;

		if ((audioCacheService != null) &&
				(playlist != null)) {
			String fileUri = getCurrentFile();

			// check to see if this track can be downloaded
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null) &&
					(item.isRemote()) &&
					(!audioCacheService.isAvailable(fileUri));

			if (downloadItem != null) {
				boolean	prevDownloadVisible = downloadItem.isVisible();

				boolean downloadVisible = canDownload && isDownloadable(fileUri);
				if (prevDownloadVisible != downloadVisible) {
					downloadItem.setVisible(downloadVisible);
					needInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean	prevCancelVisible = cancelDownloadItem.isVisible();

				// Uses isDownloading here, while onPrepareOptionsMenu uses isDownloadPending,
				// which also counts a queued download.
				boolean cancelDownloadVisible = canDownload && isDownloading(fileUri);
				if (prevCancelVisible != cancelDownloadVisible) {
					cancelDownloadItem.setVisible(cancelDownloadVisible);
					needInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean prevDeleteVisible = deleteItem.isVisible();

				boolean deleteVisible = audioCacheService.isAvailable(getCurrentFile());
				if (prevDeleteVisible != deleteVisible) {
					deleteItem.setVisible(deleteVisible);
					needInvalidate = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three download items are hidden.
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

		// If we have made changes to the menu items to alter visibility, we need to
		// invalidate the options menu so that it can render the changes.
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Builds the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keeps these items so that updateMenuItems and updateGotoTrackItem can change them
		// outside of menu preparation.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Hands the inflater and the menu to the base activity's own three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Update the options menu settings each time it is shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if ((playlist != null) &&
					(audioService != null)) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int	currentIndex = playlist.getCurrentIndex();
				// Example: the service plays the same list at index 4 while index 2 is shown, so
				// the item is visible; at index 2, or -1, it is hidden.
				gotoTrackItem.setVisible(isPlaying &&
						(currentIndex != -1) &&
						(currentIndex != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download items can appear only with downloadsEnabled set, the cache service bound and a
		// playlist loaded.
		if (downloadsEnabled &&
				(audioCacheService != null) &&
				(playlist != null)) {
			String fileUri = getCurrentFile();

			// check to see if this track can be downloaded
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = ((item != null) &&
					(item.isRemote()) &&
					(!audioCacheService.isAvailable(fileUri)));

			if (downloadItem != null)
			{
				downloadItem.setVisible(canDownload && isDownloadable(fileUri));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canDownload && isDownloadPending(fileUri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentFile()));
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
	 * Handle overflow menu item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent(
							"com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date)" from whichever parts exist, for example "Ep
				// 1 (A, <date>)" or "Ep 1 (<date>)"; a date that cannot be parsed is left out but
				// the parentheses stay.
				String	message = "";
				String	shareText = getTitle().toString();

				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						String title = episode.title;

						String artist = episode.artist;
						String album = episode.album;
						String date = episode.date;

						boolean hasArtist = (artist != null) &&
								(artist.length() > 0);
						boolean hasAlbum = (album != null) &&
								(album.length() > 0);
						boolean hasDate = (date != null) &&
								(date.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum)
									title += ", " + album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(
												this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(
												this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									title += DateUtils.formatDateTime(
											this,
											d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							title += ")";
						}

						message = title + " ";
						message += episode.uri;
					}

					// With a playlist, the window title is replaced even when no item exists, and
					// then the shared text is empty.
					shareText = message;
				}

				// Share the file
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);

				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// A current index of -1 means the playlist has no active track, which is
					// reported with a toast.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this,
								R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					startService(intent);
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
					intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					// Same rewind steps as context menu id 18.
					audioService.seekTo(0);

					if ((audioCacheService != null) &&
							(playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reset the seek bar and the current time to the start.
	 */
	private void resetSeekBar()
	{
		// Unlike updateSeekBar, this reuses the cached bar and does not touch the total time.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// A null playlist here is taken from the manager; if the manager has none, the track is
		// not shown until the service connection adopts a list.
		if (playlist == null) {
			// if we have no playlist, then this might be a restart after an
			// app switch - recreate from the PlaylistManager
			playlist = Podcast20741_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			// A restored or earlier trackIndex wins over the TRACK_INDEX extra of the launch
			// intent.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						showTrack(track);
				}
			}
		}

		// Read on each start, so a mode changed in preferences applies on return to this screen.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the audio service without starting it, and
		// startAudioService starts it later for playback.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and then bound with BIND_IMPORTANT, so it stays running
		// after onStop unbinds it.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(cacheIntent, cacheServiceConnection, flags);
		} else if (cacheServiceBound) {
			// already prepared so switch over to us
			AudioCacheService audioCacheService = this.audioCacheService;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20741_cache.dat");
			}
		}

		// localBroadcastManager must already be set by onCreate; each receiver is created and
		// registered only when its field is null.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Fills the bar from the bound service, if any; when binding is still pending,
		// onServiceConnected calls it again.
		updateSeekBar();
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
		// Only the track index is saved; the playlist is recovered from the manager in onStart.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch colour, so the backgrounds keep their layout colours and only the
		// tint is updated.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerColor = (LinearLayout)findViewById(R.id.episode_header);
			if (headerColor != null)
			{
				headerColor.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(textColor);
	}

	private void applyTintColor(int color)
	{
		// -1 means no swatch colour. The text colour of the toolbar theme is then used. If that
		// attribute does not resolve, tintColor keeps its previous value.
		if (color == -1)
		{
			int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		// SRC_IN keeps the icon's shape and replaces its colour with the tint.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(tintColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(tintColor);
		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setTextColor(tintColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before onStart, which registers the receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20741_activity_title);

		// The controls are inflated into the stub; if inflation returns null, the stub is hidden.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.episode_controls);
			// The inflated root keeps the id from its own layout and does not take the stub's id.
			vs.setInflatedId(View.NO_ID);
			// After inflation, the R.id.music_controls lookup in onToolbarSwatchReady finds
			// whichever view carries that id in episode_controls.
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons view opens the menu that
			// onCreateContextMenu builds.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The index is looked up once per instance and is used for the analytics category in
		// showTrack.
		if (analyticsId == -1)
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20741");

		if (savedInstanceState != null)	// recreating?
		{
			// Only trackIndex is restored here; onStart shows that track once the playlist is
			// loaded.
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) &&
					(trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) &&
				(trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20741_PlaylistManager.getLoadedPlaylist();
				showTrack(track);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the toolbar theme's text colour, which onToolbarSwatchReady may later
		// replace.
		applyTintColor(-1);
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
	public void onStop()
	{
		super.onStop();

		// Asks the cache service to save before it is unbound, while the reference is still set;
		// the call also receives null when the service was never bound.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		// Resets both binding flags, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		// Receivers are removed on stop, so broadcasts sent while the screen is hidden are not
		// applied; onStart calls showTrack and updateSeekBar to catch up.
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

		// nullify references to views that no longer exist
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
			// Keeps the current playlist when the manager has none, then shows the requested track
			// if the extra is present.
			Playlist newPlaylist = Podcast20741_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				showTrack(track);
		}
	}

	/**
	 * Override onDelayedAdLoad to trigger ad loading once this activity actually gains control.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner again now that the activity has control.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Lazy accessor; many callers use the seekBar field right after this non-null check.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The onBackPressed callback is called when the user presses
	 * the Back button; finish this activity before navigating back.
	 */
	@Override
	public void onBackPressed()
	{
		// Finishes before the base handling, so that Back closes this screen even if the base
		// class would do something else.
		finish();

		super.onBackPressed();
	}
}
