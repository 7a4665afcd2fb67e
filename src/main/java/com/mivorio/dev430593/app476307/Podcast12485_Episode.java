/*
 * Shows one episode of a playlist with play and pause controls, a seek bar, cache status text, and
 * download, delete, share and go-to-current actions. The activity binds to AudioService for
 * playback and to AudioCacheService for downloads and saved positions in onStart. In onStop it
 * unbinds both and unregisters its three local broadcast receivers. showTrack fills the views for
 * trackIndex, and syncWithService then overlays the live player state. The receivers keep status,
 * seek bar and menu items in step with later broadcasts, acting only when the broadcast's file or
 * track matches the episode on screen.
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

public class Podcast12485_Episode extends MivorioActivity {

	 private ImageButton playButton;
	 private ImageButton pauseButton;
	 private View  buttonsView;
	 private TextView statusView = null;
	 private TextView timeTotalView = null;
	 private SeekBar seekBar;
	 private TextView timeCurrentView;
	 private ProgressBar downloadProgress;
	 private MenuItem goToCurrentItem;
	 private MenuItem downloadItem;
	 private MenuItem cancelDownloadItem;
	 private MenuItem deleteItem;
	 /**
	  * Activity index looked up by AppUtils.getActivityIndex in onCreate, with -1 meaning not yet
	  * looked up; showTrack passes it to AppUtils.getActivityName to build the analytics category.
	  */
	 int sourceId = -1;

	 /**
	  * Index of the shown episode in playlist, with -1 meaning none. showTrack sets it only after
	  * getItem returns an item, and onSaveInstanceState stores it under "Track".
	  */
	 private int trackIndex = -1;
	 private boolean showShare = false;

	  private Playlist playlist;
	 /**
	  * Holds this default until onStart replaces it with PodcastPreferences.getPlayMode; the play
	  * button and context item 15 pass it to startPlayback.
	  */
	 private PlayerType playMode = PlayerType.STREAM;
	 private boolean audioServiceBound;
	 /**
	  * Set when a bind to AudioService is requested, so onStart does not issue a second bind
	  * before onServiceConnected sets audioServiceBound.
	  */
	 private boolean audioServiceBinding;
	 private boolean cacheBound;
	 /**
	  * Same role for AudioCacheService: set together with the bind request in onStart and cleared
	  * only in onStop after unbinding.
	  */
	 private boolean cacheBindRequested;

	 private AudioServiceReceiver audioServiceReceiver;
	 private FileDownloaderReceiver fileDownloaderReceiver;
	 private AudioCacheServiceReceiver audioCacheServiceReceiver;

	 /**
	  * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	  * reached.
	  */
	 private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	 private LocalBroadcastManager localBroadcastManager;


	 private AudioService audioService;
	 private AudioCacheService audioCacheService;

	 /**
	  * Flipped by the blinker runnable on each tick, so the current-time text alternates between
	  * visible and invisible.
	  */
	 private boolean blinkVisible;

	 /**
	  * Runs the delayed status restore that follows a DELETED broadcast.
	  */
	 private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the text views. It starts as 0xDFFFFFFF and
     * applyToolbarColor replaces it, except when the color is opaque white and the theme resolves
     * no toolbar_theme attribute.
     */
    private int tintColor = 0xDFFFFFFF;

	 private static boolean canDownload;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Looks the seek bar up once and caches it; onStop clears the field, so the first call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the play mode from preferences; startPlayback then decides between playing a
			// local, cached or streamed file and starting a download.
			startPlayback(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast12485");
		}
	}
	private final PlayClickListener playClickListener = new PlayClickListener();

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	private void applyToolbarColor(int color) {
		// -1 and 0xFFFFFFFF are the same int, so onCreate's applyToolbarColor(-1) takes this
		// branch. Opaque white is replaced by the text color of the theme named by toolbar_theme;
		// when that attribute resolves to 0, the previous tintColor is kept.
		if (color == 0xFFFFFFFF) {
			final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final Context colorSpec = ThemeUtils.createThemedContext(this, toolbarTheme);
				color = ThemeUtils.getTextColor(colorSpec);
				tintColor = color;
			}

		} else {
			tintColor = color;
		}

		// SRC_IN keeps each icon's shape but paints it wholly in tintColor. Any of these views may
		// be absent from the layout, so each lookup is checked for null.
		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		final TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}


	 /**
	  * Prefers the cache service's status for the file over the given fallback. For example, a
	  * Playing broadcast passes PLAYING: if the cache reports STREAMING the text shows STREAMING,
	  * and if it reports NONE or the service is unbound it shows PLAYING.
	  */
	 private CacheItem.CacheStatus resolveState(String audioFile, CacheItem.CacheStatus status) {
		 CacheItem.CacheStatus resolvedStatus = CacheItem.CacheStatus.NONE;
		 if (audioCacheService != null) {
			 resolvedStatus = audioCacheService.getStatus(audioFile);
		 }
		 if (resolvedStatus != CacheItem.CacheStatus.NONE) {
			 status = resolvedStatus;
		 }
		 return status;
	 }

	 /**
	  * Reacts to cache broadcasts. Apart from LOADED, every branch acts only when the broadcast's
	  * file equals getCurrentFile(), so events for other episodes are ignored and an empty or
	  * missing file extra never matches.
	  */
	 public class AudioCacheServiceReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 final String action = intent.getAction();
			 // LOADED names a cache data file, not an episode. The two names checked are the ones
			 // passed to setCurrentFile and preloadFile, and once either is loaded the statuses
			 // are known and the menu items are recomputed.
			 if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				 String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				 if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast12485_cache.dat"))) {
					 updateMenuItems();
				 }
			 } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				 String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 updateMenuItems();
				 }
			 } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					 || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 hideDownloadProgress();
					 updateMenuItems();
					 // The progress bar and status text change before the stored status is
					 // updated, so the screen reflects the download even when the cache service or
					 // playlist is missing.
					 setStatusState(CacheItem.CacheStatus.DOWNLOADED);

					 // Marks the file DOWNLOADED while keeping the player position when the
					 // service on this track reports one. -1 means no position is known, so only
					 // the status is stored.
					 if (audioCacheService != null && playlist != null) {
						 int position = -1;
						 // isCurrentPlaying is true only when the service holds this playlist at
						 // this track, so a position from another episode is never stored against
						 // this file.
						 if (isCurrentPlaying()) {
							 position = audioService.getPosition();
						 }
						 if (position != -1) {
							 audioCacheService.updateProgress(fileUri, position, CacheItem.CacheStatus.DOWNLOADED);
						 } else {
							 audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
						 }
					 }
				 }
			 } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 // The deleted message stays for 4500 ms. The runnable then replaces it with
					 // PLAYING or PAUSED from the player, or with the cache status when the player
					 // is idle or unbound, and refreshes the menu.
					 setStatusMessage(context.getString(R.string.status_deleted));

					 if (handler != null) {
						 handler.postDelayed(new Runnable() {
							 public void run() {
								 if (audioService != null) {
									 if (audioService.isPlaying()) {
										 setStatusState(CacheItem.CacheStatus.PLAYING);
									 } else if (audioService.isPaused()) {
										 setStatusState(CacheItem.CacheStatus.PAUSED);
									 } else if (audioCacheService != null) {
										 setStatusState(audioCacheService.getStatus(getCurrentFile()));
									 }
								 } else if (audioCacheService != null) {
									 setStatusState(audioCacheService.getStatus(getCurrentFile()));
								 }
								 updateMenuItems();
							 }
						 }, 4500);
					 }

					 Toast.makeText(Podcast12485_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				 }
			 } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 setStatusState(CacheItem.CacheStatus.CANCELLED);
					 updateMenuItems();
				 }
			 } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					 if (errorMessage != null && errorMessage.length() > 0) {
						 setStatusMessage(context.getString(R.string.error_message, errorMessage));
					 } else {
						 setStatusState(CacheItem.CacheStatus.ERROR);
					 }
					 updateMenuItems();
				 }
			 } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				 // STATUS_CHANGE carries the file under extra FILE rather than FROM_URI.
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 final String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
					 if (statusName != null) {
						// statusName must be the name of a CacheStatus constant; valueOf throws
						// IllegalArgumentException for any other string.
						final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						 setStatusState(status);
						 updateMenuItems();
					 }
				 }
			 }
		 }
	 }

	 /**
	  * A started service keeps running after this activity unbinds. The bind is added only when
	  * not already bound; when it is already bound, the seek bar is refreshed at once because
	  * onServiceConnected will not run again.
	  */
	 private void startAndBind(Intent intent) {
		 startService(intent);
		 if (!audioServiceBound) {
			 audioServiceBinding = true;
			 bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		 } else {
			 updateSeekBar();
		 }
	 }

	 /**
	  * Handles download progress, cancel and error broadcasts, each only for the episode on
	  * screen.
	  */
	 public class FileDownloaderReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 final String action = intent.getAction();
			 if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 final long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					 final long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
					 // TOTAL_BYTES defaults to 0 when absent, so only a positive total produces
					 // the "x of y" text and a progress bar; otherwise only the bytes received so
					 // far are shown.
					 if (total > 0) {
						 setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						 // Byte counts pass through TimeFormatter.toProgressUnits before reaching
						 // the bar, which hides itself once progressValue reaches
						 // maxProgressValue.
						 int progressValue = TimeFormatter.toProgressUnits(progress);
						 int maxProgressValue = TimeFormatter.toProgressUnits(total);
						 if (downloadProgress == null) {
							 downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						 }
						 if (downloadProgress != null) {
							 downloadProgress.setMax(maxProgressValue);
							 downloadProgress.setProgress(progressValue);
							 downloadProgress.setVisibility(progressValue < maxProgressValue ? View.VISIBLE : View.GONE);
						 }
					 } else {
						 setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					 }
					 updateMenuItems();
				 }
			 } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 setStatusState(CacheItem.CacheStatus.CANCELLED);
					 hideDownloadProgress();
					 updateMenuItems();
				 }
			 } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				 final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					 final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					 if (errorMessage != null && errorMessage.length() > 0) {
						 setStatusMessage(context.getString(R.string.error_message, errorMessage));
					 } else {
						 setStatusState(CacheItem.CacheStatus.ERROR);
					 }
					 hideDownloadProgress();
					 updateMenuItems();
				 }
			 }
		 }
	 }

	 /**
	  * Adds an item only if the menu has no item with that id yet, so no id appears twice.
	  */
	 private static void addMenuItem(ContextMenu menu, int menuId, int titleResId) {
		 MenuItem existing = menu.findItem(menuId);
		 if (existing == null) {
			 menu.add(0, menuId, 0, titleResId);
		 }
	 }

	 @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 if (menu == null) return;
		 menu.setHeaderTitle(R.string.audio_context_menu_title);
		 if (audioCacheService == null) return;
		 if (playlist == null) return;
		 final AudioItem item = playlist.getItem(trackIndex);

		 // Playback items are offered when there is no item, the item is not remote, or its file
		 // is already in the cache; otherwise download items are offered.
		 if (item == null || !item.isRemote() || audioCacheService.isAvailable(getCurrentFile())) {
			 if (audioService == null) {
				 // With no service, isCurrentPlaying is false, so the condition short-circuits
				 // before audioService is used and play is added.
				 if (!isCurrentPlaying() || !audioService.isPlaying()) {
			 		addMenuItem(menu, 15, R.string.audio_context_menu_play);
				 }
			} else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

		 } else {
			 // Download-and-play and download need the static canDownload flag as well as a status
			 // that canDownloadFile accepts.
			 if (canDownload && canDownloadFile(getCurrentFile())) {
		 		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		 		addMenuItem(menu, 12, R.string.audio_context_menu_download);
	 		}
			 if (isQueuedOrDownloading(getCurrentFile())) {
				 addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			 }
			String fileUri = getCurrentFile();

			boolean canStream = false;
			if (audioCacheService != null) {
				CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = (status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED);
			}

			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			 // isCurrentPlaying is tested first and is false without a service, so audioService is
			 // dereferenced only when bound.
			 if (isCurrentPlaying() && audioService.isPlaying()) {
				 addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			 }
			 if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				 addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			 }
		 }
		 if (seekBar != null) {
			 // Rewind appears only when the bar is past 0. The seekBar field is read as it stands
			 // and is null after onStop until a lookup refills it.
			 if (seekBar.getProgress() > 0) {
				 addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			 }
		 }
		 // Delete is offered whenever the file is in the cache, in either branch above.
		 if (audioCacheService.isAvailable(getCurrentFile())) {
			 addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		 }
   }
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		 // only the play actions fall through to the analytics event below
		 switch (item.getItemId()) {
				// Seeks the service to 0 and zeroes the stored progress of the playlist's current
				// item, which may differ from the shown track. The bar and time text are reset
				// only when the service is on this track.
				case 18: // rewind
					if (isPlaylistPlaying()) {
						audioService.seekTo(0);
						if (audioCacheService != null && playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
						if (getSeekBar() != null) {
							if (isCurrentPlaying()) {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
					}
					return true;

				case 17: // stop
					if (isPlaylistPlaying()) {
						// Stop is sent as an intent to AudioService, and only when the service
						// holds this playlist, whatever track it is on.
						intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
					return true;

				case 16: // pause
					if (isCurrentPlaying()) {
						pausePlayback();
					}
					return true;

				case 15: // play
					startPlayback(playMode);
					break;

				// Forces streaming whatever play mode the preferences give.
				case 14: // stream
					startPlayback(PlayerType.STREAM);
					break;

				// With the cache service bound, the download starts directly. Otherwise the same
				// request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY false,
				// which also starts that service.
				case 12: // download
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFile(), false);
					} else {
						intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;

				// Cancel works only through a bound cache service; without one, this item does
				// nothing.
				case 13: // cancel download
					if (audioCacheService != null) {
						audioCacheService.cancelDownload(getCurrentFile());
					}
					return true;

				case 19: // delete
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(getCurrentFile());
					} else {
						intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
						startService(intent);
					}
					return true;

				// The pending intent from Podcast12485.pendingPlayIntent travels with the
				// download, either to startDownload or as AUTOPLAY_INTENT alongside AUTOPLAY true.
				// Without a playlist or item, this returns true before the analytics event.
				case 11: // download and play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = Podcast12485.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
							if (audioCacheService != null) {
								audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
							} else {
								intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
								intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							break;
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
		 }

		 getActivityTitleForAnalytics();
		 Analytics.trackEvent("Podcast Episode", "Play", "Podcast12485");

		 return true;
	 }

	 @Override
   public boolean onCreateOptionsMenu(Menu menu) {
   		MenuInflater inflater = getMenuInflater();
	   	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	   	goToCurrentItem = menu.findItem(R.id.goto_current_track);
		 downloadItem = menu.findItem(R.id.download);
		 cancelDownloadItem = menu.findItem(R.id.cancel_download);
		 deleteItem = menu.findItem(R.id.delete);
		 // With showShare set, share is forced into the action bar with a share icon; otherwise it
		 // is removed from the menu.
		 if (showShare) {
			 MenuItem shareItem = menu.findItem(R.id.share);
			 if (shareItem != null) {
				 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			 }

			 if (shareItem != null) {
				 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				 shareItem.setIcon(R.drawable.ic_share_black_24dp);
			 }
		 } else {
			 //remove from menu
			 menu.removeItem(R.id.share);
		 }

   		return super.onCreateOptionsMenu(inflater, menu, true);
   }

	 /**
	  * True when the service holds this same playlist and its track index is this episode's,
	  * whether it is playing, paused or stopped. False when either the service or the playlist is
	  * missing.
	  */
	 private boolean isCurrentPlaying() {
		 return audioService != null
				 && playlist != null
				 && playlist.isSamePlaylist(audioService.getPlaylist())
				 && audioService.currentTrackIndex == trackIndex;
	 }

	 /**
	  * Like isCurrentPlaying, but true for any track of this playlist.
	  */
	 private boolean isPlaylistPlaying() {
		 return audioService != null
				 && playlist != null
				 && playlist.isSamePlaylist(audioService.getPlaylist());
	 }

	 /**
	  * startPlayback sends this value as SEEK_TO, so a position dragged or restored before playing
	  * is where playback begins; it is 0 when the bar is missing.
	  */
	 private int getSeekPosition() {
		 if (getSeekBar() != null) {
			 return seekBar.getProgress();
		 } else {
			 return 0;
		 }
	 }

	 /**
	  * Compares the playlist's own current index, not the service's, with the shown track.
	  */
	 private boolean isCurrentTrack() {
		 return playlist != null && playlist.getCurrentIndex() == trackIndex;
	 }

	 private boolean isDownloading(String audioFile) {
		 if (audioCacheService != null) {
			 return audioCacheService.getStatus(audioFile) == CacheItem.CacheStatus.DOWNLOADING;
		 }

		 return false;
	 }

	 /**
	  * Covers a file still QUEUED as well as one DOWNLOADING, and returns false when the cache
	  * service is unbound.
	  */
	 private boolean isQueuedOrDownloading(String audioFile) {
		 if (audioCacheService != null) {
			 final CacheItem.CacheStatus status = audioCacheService.getStatus(audioFile);
			 return status == CacheItem.CacheStatus.QUEUED
					 || status == CacheItem.CacheStatus.DOWNLOADING;
		 }

		 return false;
	 }

	 /**
	  * A file may be downloaded unless it is queued, downloading, downloaded or playing, so
	  * STREAMING and PAUSED allow it. Returns false without the cache service.
	  */
	 private boolean canDownloadFile(String audioFile) {
		 if (audioCacheService != null) {
			 final CacheItem.CacheStatus status = audioCacheService.getStatus(audioFile);
			 boolean result = status != CacheItem.CacheStatus.QUEUED
					 && status != CacheItem.CacheStatus.DOWNLOADING
					 && status != CacheItem.CacheStatus.DOWNLOADED
					 && status != CacheItem.CacheStatus.PLAYING;
			 return result;
		 }

		 return false;
	 }

	 /**
	  * NONE stands for an unbound cache service, so showTrack hides the download bar in that case.
	  */
	 private CacheItem.CacheStatus getCacheState(String audioFile) {
		 if (audioCacheService != null) {
			 return audioCacheService.getStatus(audioFile);
		 } else {
			 return CacheItem.CacheStatus.NONE;
		 }
	 }

	 /**
	  * Rejects null and empty names first, so a broadcast without a file never matches even when
	  * getCurrentFile() is empty.
	  */
	 private boolean isCurrentFile(String audioFile) {
		 return audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile());
	 }

	 /**
	  * Recomputes visibility of the download, cancel and delete items. It invalidates the options
	  * menu only when at least one of them changed, rather than on every progress broadcast.
	  */
	 private void updateMenuItems() {
		 boolean changed = false;
		 if (audioCacheService != null && playlist != null) {
			 String currentFile = getCurrentFile();
			 AudioItem audioItem = playlist.getItem(trackIndex);
			 // This local canDownload is true for a remote item whose file is not yet in the
			 // cache. Delete needs the opposite: a remote item whose file is available.
			 boolean canDownload = audioItem != null
					 && audioItem.isRemote()
					 && !audioCacheService.isAvailable(currentFile);
			 if (downloadItem != null) {
				 boolean show = downloadItem.isVisible();
				 boolean canShow = canDownload && canDownloadFile(currentFile);
				 if (show != canShow) {
					 downloadItem.setVisible(canShow);
					 changed = true;
				 }
			 }
			 if (cancelDownloadItem != null) {
				 boolean show = cancelDownloadItem.isVisible();
				 boolean canShow = canDownload && isDownloading(currentFile);
				 if (show != canShow) {
					 cancelDownloadItem.setVisible(canShow);
					 changed = true;
				 }
			 }
			 if (deleteItem != null) {
				 boolean show = deleteItem.isVisible();
				 boolean canShow = audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFile());
				 if (show != canShow) {
					 deleteItem.setVisible(canShow);
					 changed = true;
				 }
			 }
		 } else {
			 // Without the cache service or playlist nothing can be offered, so any visible item
			 // is hidden.
			 if (downloadItem != null) {
				 if (downloadItem.isVisible()) {
					 downloadItem.setVisible(false);
					 changed = true;
				 }
			 }
			 if (cancelDownloadItem != null) {
				 if (cancelDownloadItem.isVisible()) {
					 cancelDownloadItem.setVisible(false);
					 changed = true;
				 }
			 }
			 if (deleteItem != null) {
				 if (deleteItem.isVisible()) {
					 deleteItem.setVisible(false);
					 changed = true;
				 }
			 }
		 }
		 if (changed) supportInvalidateOptionsMenu();
	 }

	  @Override
 		public boolean onOptionsItemSelected(MenuItem item) {
			 Intent intent;

	 		switch (item.getItemId()) {
				// Same rewind steps as context item 18, including zeroing the progress of the
				// playlist's current item.
				case R.id.rewind:
					if (isPlaylistPlaying()) {
						audioService.seekTo(0);
						if (audioCacheService != null && playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
						if (getSeekBar() != null) {
							if (isCurrentPlaying()) {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
					}
					break;

				case R.id.stop:
					if (isPlaylistPlaying()) {
						intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
					break;

				case R.id.goto_current_track:
					// Shows a toast when there is no playlist or the playlist has no current
					// index; otherwise shows the playlist's current track in this same activity.
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
					int noTrackMessageId = playlist == null ? R.string.error_no_playlist : R.string.no_current_track;
					if (playlist == null) {
						Toast.makeText(Podcast12485_Episode.this, noTrackMessageId, Toast.LENGTH_LONG).show();
					} else if (currentIndex == -1) {
						Toast.makeText(Podcast12485_Episode.this, noTrackMessageId, Toast.LENGTH_LONG).show();
					} else {
						showTrack(currentIndex);
					}

		  		break;

		  	case R.id.download:
			  if (audioCacheService != null) {
				  audioCacheService.download(getCurrentFile(), false);
			  } else {
				  intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				  intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
				  intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				  startService(intent);
			  	}
		  		break;

			  case R.id.cancel_download:
				  if (audioCacheService != null) {
					  audioCacheService.cancelDownload(getCurrentFile());
				  }
				  break;

			  case R.id.delete:
				  if (audioCacheService != null) {
					  audioCacheService.deleteDownload(getCurrentFile());
				  } else {
					  intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					  intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
					  startService(intent);
				  }
				  break;

		  	case R.id.share://share
		  		// Builds "title (author, album, date) uri", dropping any part that is missing. For
		  		// example, with title T, no author, album B and a parseable date d, the text is "T
		  		// (B, d) uri"; with none of the three it is "T uri", and an unparseable date is
		  		// left out.
		  		String shareData = "";
		  		String trackTitle = this.getTitle().toString();
		  		if (playlist != null) {
		  			AudioItem audioItem = playlist.getItem(this.trackIndex);
		  			if (audioItem != null) {
		  				trackTitle = audioItem.title;
		  				String author = audioItem.author;
		  				String album = audioItem.album;
		  				String pubDate = audioItem.date;
		  				boolean hasAuthor = author != null && author.length() > 0;
		  				boolean hasAlbum = album != null && album.length() > 0;
		  				boolean hasPubDate = pubDate != null && pubDate.length() > 0;
		  				if (hasAuthor || hasAlbum || hasPubDate) {
		  					trackTitle += " (";
		  					if (hasAuthor) {
		  						trackTitle += author;
		  						if (hasAlbum) {
		  							trackTitle += ", " + album;
		  						}
		  						if (hasPubDate) {
		  							Date parsedDate = DateParser.parse(pubDate);
		  							if (parsedDate != null) {
		  								// FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
		  								// date without the time of day.
		  								trackTitle += ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
		  							}
		  						}
		  					} else if (hasAlbum) {
		  						trackTitle += album;
		  						if (hasPubDate) {
		  							Date parsedDate = DateParser.parse(pubDate);
		  							if (parsedDate != null) {
		  								trackTitle += ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
		  							}
		  						}
		  					} else if (hasPubDate) {
		  						Date parsedDate = DateParser.parse(pubDate);
		  						if (parsedDate != null) {
		  							trackTitle += android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
		  						}
		  					}
		  					trackTitle += ")";
		  				}
		  				trackTitle += " ";
		  				trackTitle += audioItem.uri;
		  				shareData = trackTitle;
		  			}
		  		} else {
		  			// Without a playlist the activity title is shared; with a playlist but no item
		  			// at trackIndex, shareData stays empty.
		  			shareData = trackTitle;
		  		}
		  		// Sent as plain text through ACTION_SEND, wrapped by the listening_to string.
		  		intent = new Intent(Intent.ACTION_SEND);
		  		intent.setType("text/plain");
		  		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareData));
      		startActivity(intent);
		  		break;
		  	case R.id.preferences: //preferences
			  intent = new Intent(this, PodcastPreferences.class);
			  startActivity(intent);
		  		break;
		  	default:
		  		return super.onOptionsItemSelected(item);
	 		}

	 		return true;
 		}

	/**
	 * Turns AudioService broadcasts into control, seek bar, status and menu changes for the shown
	 * episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// Player type 2 marks broadcasts from this podcast player. The state is applied
				// only when the shown track is the playlist's current one and the broadcast item
				// matches it; any other state change resets the bar to this episode's saved
				// progress with the play button shown.
				if (playerType == 2 && playlist != null && audioItem != null
						&& playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					// state must be a PlaybackState constant name; valueOf throws
					// IllegalArgumentException otherwise.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					final boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
					updateControls(isPlaying);
					if (isPlaying) {
						updateSeekBar();
						startBlink();
						setStatusState(resolveState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatusState(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						setStatusState(resolveState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								// Buffering is shown only for a remote file not in the cache; with
								// the cache service unbound, the file counts as not downloaded.
								boolean fileIsDownloaded = audioCacheService == null ? false : audioCacheService.isAvailable(currentItem.uri);
								if (!fileIsDownloaded) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Only a Playing state re-evaluates the go-to-current item.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateMenuVisibility();
				} else {
					resetProgress();
					restoreProgress(getCurrentFile());
					updateControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes both to the bar and to the cache, so restoreProgress can show
				// it after the service moves on.
				String audioFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
				if (isCurrentFile(audioFile)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioFile, position);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for now-playing text changes
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track when it plays this playlist. showTrack
				// ignores an index with no item, including the -1 default.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
				if (isPlaylistPlaying() && newTrackIndex != trackIndex) {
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
	 * STOPPED and READY clear the text; every other status shows its label from getLabel.
	 */
	private void setStatusState(CacheItem.CacheStatus state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service instance; a null result returns early
			// and leaves audioServiceBound false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			if (audioService == null) return;
			audioServiceBound = true;

			updateSeekBar();

			// Our playlist is given to an empty service, and the service's own instance is adopted
			// when it is the same playlist, so both share one current index and state. A different
			// playlist is replaced only when it is not preparing, playing or paused; otherwise it
			// keeps playing untouched.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
						&& servicePlaylist.state != AudioService.PlaybackState.Playing
						&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// When this track is current and the service is paused on it, blinking stops so
				// the paused time stays steady.
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}

			} else {
				// With no playlist of its own, the activity adopts the service's list when the
				// player type is 2 and the list names this activity's class or a fragment of it,
				// then shows that list's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityClassName = Podcast12485_Episode.this.getClass().getName();
						if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

		/**
		 * Each run flips timeCurrentView between visible and invisible; when it runs is up to
		 * Blinker.
		 */
		private Blinker blinker = new Blinker(new Runnable() {
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		private void stopBlink() {
			if (blinker != null) {
				blinker.stop();
			}
		}

		/**
		 * timeCurrentView is filled only by setCurrentTime, so blinking starts only after a time
		 * has been shown. The view is made visible at the moment blinking starts.
		 */
		private void startBlink() {
			if (blinker != null) {
				if (timeCurrentView != null) {
					blinker.start();
					timeCurrentView.setVisibility(View.VISIBLE);
				}
			}
		}

	 private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		 @Override
		 public void onServiceConnected(ComponentName className, IBinder binder) {
			 // cacheBound is set before the null check, so it stays true even when the binder
			 // yields no service.
			 audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			 cacheBound = true;

			 if (audioCacheService == null) return;

			 // Selects audio_cache.dat as the current cache file and preloads
			 // Podcast12485_cache.dat; the LOADED broadcast for either refreshes the menu.
			 audioCacheService.setCurrentFile("audio_cache.dat");
			 audioCacheService.preloadFile("Podcast12485_cache.dat");
			 if (playlist != null) {
				 AudioItem item = playlist.getItem(trackIndex);
				 if (item != null) {
					 updateStatus(item.uri);

					 // The saved position is restored only when the player is not on this episode.
					 // When it is, the live position that updateSeekBar or syncWithService took
					 // from the player is kept.
					 boolean restoreProgress = false;

					 // keep the player's position when this episode is the one loaded in the service
					 if (audioService != null) {
						 if (!(playlist.isSamePlaylist(audioService.getPlaylist())
								 && audioService.currentTrackIndex == trackIndex)) {
							 restoreProgress = true;
						 }
					 } else {
						 restoreProgress = true;
					 }

					 if (restoreProgress) {
						 restoreProgress(item.uri);
					 }
				 }
				 updateMenuItems();
			 }
		 }
		 @Override
		 public void onServiceDisconnected(ComponentName className) {
			 cacheBound = false;
			 audioCacheService = null;
		 }
	 };

	/**
	 * Nothing changes while the cache service is unbound.
	 */
	private void updateStatus(String audioFile) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus state = audioCacheService.getStatus(audioFile);
			setStatusState(state);
		}
	}

	/**
	 * Shows go-to-current only when the service plays this playlist and the playlist's current
	 * index is not the shown track; the menu is redrawn only when visibility changes.
	 */
	private void updateMenuVisibility() {
		if (goToCurrentItem != null) {
			boolean visible = goToCurrentItem.isVisible();
			boolean requestedVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying()
					&& !isCurrentTrack();
			if (visible != requestedVisible) {
				goToCurrentItem.setVisible(requestedVisible);
				supportInvalidateOptionsMenu();
			}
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

	/**
	 * Only a positive saved position is applied, so 0 or a file without progress leaves the bar
	 * where resetProgress put it.
	 */
	private void restoreProgress(String audioFile) {
		if (audioCacheService != null) {
			int progressValue = audioCacheService.getProgress(audioFile);
			if (progressValue > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progressValue);
					setCurrentTime(TimeFormatter.formatTime(progressValue));
				}
			}
		}
	}

	private void setTotalTime(String value) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(value);
		}
	}


	/**
	 * Also runs when the player reports Stopped, which returns the bar and time text to the start.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

  private void updateSeekBar() {
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		// Live values come from the player only when it is prepared on this track; otherwise the
		// bar shows the cache's saved progress.
		if (audioService != null) {
			boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isSameList) {
				// The player duration and position are in ms, matching showTrack's max of
				// duration × 1000. For example, a 1800 s episode gives a max of 1,800,000.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					String value = "0:00";
					setCurrentTime(value);
				}

				int duration = audioService.getDuration();
				String value = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
				setTotalTime(value);

				// Starts the once-a-second progressUpdater only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null) {
					int progressValue = audioCacheService.getProgress(item.uri);

					if (progressValue > 0) {
						seekBar.setProgress(progressValue);
						setCurrentTime(TimeFormatter.formatTime(progressValue));
					} else {
						seekBar.setProgress(0);
						String value = "0:00";
						setCurrentTime(value);
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is installed only when the service is bound. A drag seeks the player
			// only when it is on this track; either way the new time is shown and stored, so a
			// later play starts there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
							if (isSameList) {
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
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
				}
			});
			// The pause button shows only when the service is playing this track.
			updateControls(audioService.isPlaying() && isSameList);
		}
	}

	/**
	 * URI of the shown episode, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	 /**
	  * Reschedules itself every 1000 ms while the service plays, whichever track that is, but
	  * moves the bar only for this track. It ends once playback pauses or stops, or when seekBar
	  * is null after onStop.
	  */
	 private Runnable progressUpdater = new Runnable() {
		 public void run() {
			 if (seekBar == null) {
				 return;
			 }
			 if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				 boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						 && audioService.currentTrackIndex == trackIndex;
				 if (isSameList) {
					 int position = audioService.getPosition();
					 if (position > 0) {
						 seekBar.setProgress(position);
						 setCurrentTime(TimeFormatter.formatTime(position));
					 } else {
						 seekBar.setProgress(0);
						 String value = "0:00";
						 setCurrentTime(value);
					 }
				 }
				 if (audioService.isPlaying()) {
					 seekBar.postDelayed(progressUpdater, 1000);
				 }
			 }
		 }
	 };

  /**
   * Caches the view in timeCurrentView, which the blinker and startBlink depend on.
   */
  private void setCurrentTime(String value) {
  	if (timeCurrentView == null) {
  		timeCurrentView = (TextView) findViewById(R.id.time_current);
  	}

  	if (timeCurrentView != null) {
  		timeCurrentView.setText(value);
  	}
  }

	 /**
	  * Applies the service's current state to the controls, mirroring the STATE_CHANGED handling.
	  * showTrack calls it last, so live state overrides the saved progress it has just restored.
	  */
	 private void syncWithService() {
	 	if (audioService == null) return;
		if (!isCurrentPlaying()) {
			// The service is on another track; this one shows as not playing.
			updateControls(false);
			startBlink();
			return;
		}

		boolean isPlaying = audioService.isPlaying();
		updateControls(isPlaying);

		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			setStatusState(resolveState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			setStatusState(resolveState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote()) {
					boolean fileIsDownloaded = audioCacheService == null ? false : audioCacheService.isAvailable(currentItem.uri);
					if (!fileIsDownloaded) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

  @Override
  protected String getActivityTitleForAnalytics() {
  	return getString(R.string.Podcast12485_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
  	return "Podcast Episode";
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
	protected boolean isDetailActivity() {
  	return true;
	}

	@Override
	protected boolean isParentReachable() {

		// Passes "material" to the shared ParentChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Kept for registering and unregistering the receivers in onStart and onStop.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

			setToolbarTitle(R.string.Podcast12485_activity_title);

      // Inflates the controls layout into the music_controls stub; if inflation returns null, the
      // stub is hidden.
      final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null) {
      	musicControls.setLayoutResource(R.layout.episode_controls);
      	musicControls.setInflatedId(-1);
      	View view = musicControls.inflate();
      	if (view == null) {
      		musicControls.setVisibility(View.GONE);
      	}
      }

      if (playButton == null) {
	 		playButton = (ImageButton) findViewById(R.id.play);
	 	}
	 	if (playButton != null) {
	 		playButton.setOnClickListener(playClickListener);
			// Long-pressing the play or pause button or the buttons area opens the menu built in
			// onCreateContextMenu.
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

     if (sourceId == -1) {
			String packageName = "com.mivorio.dev430593.app476307.Podcast12485";
			sourceId = AppUtils.getActivityIndex(this, packageName);
     }

     // Restores the index saved under "Track"; onStart shows it once the playlist is loaded.
     if (savedInstanceState != null) {
			 trackIndex = savedInstanceState.getInt("Track");
			 if (playlist != null) {
				 if (trackIndex != -1) {
					 showTrack(trackIndex);
				 }
			 }
     }
     if (playlist != null) {
			 if (trackIndex == -1) {
				 Intent intent = getIntent();
				 if (intent != null) {
					 int index = intent.getIntExtra("TRACK_INDEX", -1);
						playlist = Podcast12485_PlaylistManager.getCurrentPlaylist();
					 showTrack(index);
				 }
			 }
     }

	 	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	 	// While this screen is in front, hardware volume keys change the music stream.
	 	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	 	// -1 is opaque white, so the tint comes from the toolbar theme.
	 	applyToolbarColor(-1);
  }

  /**
   * Fills the screen for one playlist index and makes it the shown track; an index with no item
   * changes nothing.
   */
  private void showTrack(int index) {
  	if (playlist == null) return;

  	AudioItem item = playlist.getItem(index);
  	if (item == null) return;

  	trackIndex = index;
  	String title = item.title;
  	String description = item.description;
	  String readableDate = "";
	  if (item.date != null && item.date.length() > 0) {
		  Date date = DateParser.parse(item.date);
		  Date now = new Date();
		  if (date != null) {
			  // Dates are shown relative to now, in minutes at the finest; an unparseable date is
			  // shown as its raw string.
			  readableDate = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
		  } else {
			  readableDate = item.date;
		  }
	  }
	  final String artistName = "";
	  final boolean hasArtist = artistName.length() > 0;

	  TextView titleText = (TextView) findViewById(R.id.title_text);
  	if (titleText != null) {
  		titleText.setText(title);
  	}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Indexes are zero-based, so trackIndex 2 in a 10-item playlist passes 3 and 10 to the
			// x_of_y string.
			String trackCaption = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackCaption);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (readableDate != null && readableDate.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(readableDate);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
  	if (descriptionText != null) {
  		descriptionText.setText(description == null ? getString(R.string.no_description) : description);
  	}

  	TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
  	View artistLine = findViewById(R.id.artist_line);
  	TextView artistView = (TextView) findViewById(R.id.artist_text);

  	if (hasArtist) {
  		if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
  		if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
  		if (artistView != null) {
  			artistView.setText(artistName);
  			artistView.setVisibility(View.VISIBLE);
  		}
  	} else {
  		if (artistHeading != null) artistHeading.setVisibility(View.GONE);
  		if (artistLine != null) artistLine.setVisibility(View.GONE);
  		if (artistView != null) artistView.setVisibility(View.GONE);
  	}

		updateStatus(item.uri);
  	// The download bar stays only while the file is downloading; with the cache service unbound
  	// the state is NONE and the bar is hidden.
  	if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
  	}
  	// The bar max is duration times 1000, so 1800 gives 1,800,000. When duration is 0, both the
  	// total time text and the max keep their previous values.
  	if (item.duration > 0) {
			String durationText = TimeFormatter.formatDuration(item.duration);
			setTotalTime(durationText);
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Resetting first means an episode without saved progress starts at 0:00 instead of
		// keeping the previous track's position.
		resetProgress();
		restoreProgress(item.uri);

		updateMenuVisibility();
		updateMenuItems();

	  //is this episode currently playing
	 	syncWithService();

	 	getActivityTitleForAnalytics();
			// The analytics category includes the activity name for sourceId, with action "Show
			// Track" and the episode title as label.
			Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
		}

	 @Override
	 protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		 // -1 means no swatch color, so the backgrounds keep their layout color; the title text
		 // color still tints the controls.
		 if (rgb != -1) {
			 toolbarColor = rgb;
			 final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			 if (musicControls != null) {
				 musicControls.setBackgroundColor(toolbarColor);
			 }
			 final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			 if (episodeHeader != null) {
				 episodeHeader.setBackgroundColor(toolbarColor);
			 }
		 }
		 applyToolbarColor(titleTextColor);
	 }

  @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
  	super.onRestoreInstanceState(savedInstanceState);
	}

  @Override
  public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			// The manager's playlist replaces the current one only when it is non-null, and the
			// new intent's TRACK_INDEX is shown when present.
			Playlist newPlaylist = Podcast12485_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	 @Override
	 public void onDelayedAdLoad() {
		 super.onDelayedAdLoad();
		 AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	 }

  @Override
  public void onStart() {
		super.onStart();

		// Keeps the existing playlist or takes the manager's current one, then shows the restored
		// trackIndex, or else the TRACK_INDEX extra of the starting intent.
		if (playlist == null) {
			playlist = Podcast12485_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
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

		// AudioService is only bound here, not started; startAndBind starts it once playback is
		// requested. The START intent carries player type 2.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			final Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT. When already bound,
		// its data files are selected again instead.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast12485_cache.dat");
			}
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so a stop-start cycle never registers one twice.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Before the services connect, this only finds the bar again; onServiceConnected calls
		// updateSeekBar once bound.
		updateSeekBar();
  }

  @Override
  public void onResume() {
  	super.onResume();

  }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible when the service holds this playlist and the playlist's current
		// index is set and differs from the shown track.
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean forCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(forCurrentList && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToCurrentItem.setVisible(false);
			}

		}

		if (canDownload && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// This local canDownload shadows the static field tested just above.
			boolean canDownload = audioItem != null
					&& audioItem.isRemote()
					&& !audioCacheService.isAvailable(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownloadFile(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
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
  public void onPause() {
 		super.onPause();


  }

  @Override
  public void onBackPressed() {
  	this.finish();
    super.onBackPressed();
  }

  @Override
  public void onStop() {
  	super.onStop();

  	// Asks the cache service to save before the reference is cleared below.
  	AudioCacheService.requestCacheSave(this, audioCacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		// Cleared so the view lookups run again after a restart.
		statusView = null;
		seekBar = null;

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
  }

	 /**
	  * Swaps the play and pause buttons and points the buttons area's click at the matching
	  * listener.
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
	 		// A tap on the buttons area pauses while playing and plays otherwise.
	 		buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
	 	}
	 	if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Tries, in order: a local or asset file; nothing for a live stream or a non-remote item; an
	 * error when there is no cache service; the cached file; streaming when requested; and finally
	 * a download. Each path that plays or downloads first stores the bar position as the file's
	 * progress.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service is given this playlist before the PLAY intent, so TRACK_INDEX points
				// into it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					setStatusState(CacheItem.CacheStatus.PLAYING);
					startAndBind(intent);
					return;
				} else if (item.type.isLiveStream() || !item.isRemote()) {
					// nothing to play or download
				} else if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				} else if (audioCacheService.isAvailable(item.uri)) {

					// play the cached file
					Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

					audioCacheService.setProgress(item.uri, seekPosition);
					// Shows STREAMING when the service is already streaming this same file, and
					// PLAYING otherwise.
					CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
					setStatusState(status);
					startAndBind(intent);
					return;

				} else if (playerType == PlayerType.STREAM) {
					Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

					audioCacheService.setProgress(item.uri, seekPosition);
					// Shows PLAYING when the service already plays this file from the cache, and
					// STREAMING otherwise.
					CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
					setStatusState(status);
					startAndBind(intent);
					return;
				} else if (!canDownloadFile(item.uri)) {

				} else if (item.uri == null || item.uri.length() == 0) {

				} else if (!StorageUtils.isExternalStorageAvailable()) {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				} else {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					// A false result from download means the request was not accepted, and a toast
					// says so.
					if (!audioCacheService.download(item.uri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
			}
		}
	}

	/**
	 * Sends pause only when the service is on this track, setting the cache status to PAUSED
	 * first.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
			if (isSameList) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}
				startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}


}
