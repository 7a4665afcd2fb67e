/*
 * Shows one podcast episode taken from a shared playlist, with play and pause controls, a seek
 * bar, a status line and menu items for downloading, cancelling or deleting a cached copy of the
 * audio. onStart binds to AudioService for playback and to AudioCacheService for downloads and
 * saved positions, and registers three local broadcast receivers; onStop undoes all of it. Those
 * receivers and the two ServiceConnection callbacks act only on events whose file URL or track
 * index matches the displayed episode, and they refresh the status text, progress bar, buttons and
 * menu from that. trackIndex, playlist and the two service references are shared by nearly every
 * method, and any of them can be null between onStop and the next reconnect. Playback commands go
 * to the service as intents through startAndBindAudio, and the seek position is stored per URL in
 * the cache service so an episode reopens where it was left.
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

public class Podcast12442_Episode extends MivorioActivity {
  /**
   * Gates the download, cancel and delete options-menu items and the two download context-menu
   * entries; it is static, so all instances share it, and as a Java boolean it starts false, which
   * keeps those entries hidden until it is set to true.
   */
  private static boolean downloadsEnabled;
  /**
   * Shared by every instance; isParentReachable delegates to it.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * -1 means not yet resolved; onCreate looks it up once through AppUtils.getActivityIndex, and
   * loadTrack uses it to build the analytics category name.
   */
  int podcastCategoryId = -1;
  /**
   * Index of the displayed episode in playlist, or -1 when none is loaded. It is saved under
   * "Track" across recreation and compared with audioService.currentTrackIndex to decide whether
   * the service's playback concerns this screen.
   */
  private int trackIndex = -1;

  /**
   * While false, onCreateOptionsMenu removes the share item from the menu.
   */
  private boolean shareEnabled = false;

  private ProgressBar downloadProgress;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView statusView;
  private View buttonsView;
  /**
   * Flipped on each blinker tick, so the current-time view alternates between shown and hidden
   * while playback is paused.
   */
  private boolean blinkVisible;
  /**
   * serviceConnecting is set as soon as bindService is called and serviceBound once
   * onServiceConnected runs; onStart checks both so it never requests a second bind while one is
   * pending, and onStop clears both.
   */
  private boolean serviceBound;
  private boolean serviceConnecting;
  /**
   * Same pairing as serviceBound and serviceConnecting, but for the cache service connection.
   */
  private boolean cacheBound;
  private boolean cacheConnecting;

  /**
   * Starts as STREAM and is replaced in every onStart from PodcastPreferences; the play button and
   * context item 15 pass it to playTrack, which uses it to choose between streaming and
   * downloading an uncached remote file.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private Playlist playlist;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Runs the delayed status refresh after a cached file is deleted; it is final and set at
   * construction, so it is never null.
   */
  private final Handler handler = new Handler();
  /**
   * Alpha 0xdf over white until applyToolbarColor replaces it, either with the theme's text colour
   * or with the icon colour from the toolbar swatch.
   */
  private int toolbarIconColor = 0xdfffffff;
  private int toolbarColor;

  /**
   * These four references are assigned in onCreateOptionsMenu and stay null until the menu exists,
   * so every method that touches them checks for null first.
   */
  private MenuItem goToTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Finds the seek bar on first use and caches it; onStop clears the cached field, so the next
   * call after a restart looks it up again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    return seekBar;
  }

  /**
   * Returns the cache service's status for the URL unless it is NONE or the service is not bound,
   * in which case defaultStatus wins. For example, a stopped episode that is fully downloaded
   * shows DOWNLOADED, while an uncached one gets STOPPED, which setStatusText renders as blank
   * text.
   */
  private CacheItem.CacheStatus getCacheStatusOrDefault(String fileUrl, CacheItem.CacheStatus defaultStatus) {
    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
    if (audioCacheService != null)
      status = audioCacheService.getStatus(fileUrl);
    if (status != CacheItem.CacheStatus.NONE)
      return status;
    return defaultStatus;
  }

  /**
   * An argument of -1 means resolve the colour from the theme's toolbar_theme attribute; if that
   * attribute resolves to 0 the field keeps its previous colour. Whatever value results is then
   * applied to the play and pause icons and the five text views, skipping any view that the layout
   * does not contain.
   */
  private void applyToolbarColor(int toolbarIconColor) {
    if (toolbarIconColor == -1) {
      //  Look up default value
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context ctx = ThemeUtils.createThemedContext(this, toolbarTheme);
        toolbarIconColor = ThemeUtils.getTextColor(ctx);
        this.toolbarIconColor = toolbarIconColor;
      }
    }
    else
      this.toolbarIconColor = toolbarIconColor;

    ImageView view;

    view = (ImageView) findViewById(R.id.play);
    if (view != null)
      view.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
    view = (ImageView) findViewById(R.id.pause);
    if (view != null)
      view.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(this.toolbarIconColor);
    TextView statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null)
      statusTextView.setTextColor(this.toolbarIconColor);
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.toolbarIconColor);
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null)
      textView.setTextColor(this.toolbarIconColor);
    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null)
      textView.setTextColor(this.toolbarIconColor);
  }

  /**
   * Always calls startService so the command in the intent reaches the service even when it is
   * already bound. It binds only when not yet bound; when already bound onServiceConnected will
   * not run again, so the seek bar is refreshed immediately instead.
   */
  private void startAndBindAudio(Intent startIntent) {
    startService(startIntent);
    if (!serviceBound) {
      serviceConnecting = true;
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
      updateSeekBar();
  }

  /**
   * Adds the item only when the menu has no item with that id yet, so an id can never appear twice
   * in the context menu.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
    if (menu.findItem(itemId) == null)
      menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
  }

  /**
   * Handles cache-service broadcasts; each action has its own branch that returns when done. Every
   * branch except LOADED acts only when the broadcast's URI equals getCurrentFileUrl, so events
   * about other episodes leave this screen unchanged.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // LOADED names a cache file; only the two files this screen sets and preloads in
      // cacheConnection trigger a recompute of the download menu items from the loaded data.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals("audio_cache.dat") ||
              fileName.equals("Podcast12442_cache.dat")) {
            updateCacheMenuItems();
          }
        }
        return;
      }

      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        // A null or empty URI is ignored; this also stops an empty URI from matching the "" that
        // getCurrentFileUrl returns when no track is loaded.
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName))
            updateCacheMenuItems();
        }

        return;
      }

      // Completion of a download, or finding the file already cached, hides the progress bar,
      // updates the menu and shows DOWNLOADED before persisting that status in the cache service.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName)) {
            hideDownloadProgress();
            updateCacheMenuItems();
            setStatusText(CacheItem.CacheStatus.DOWNLOADED);

            final CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
            if (audioCacheService != null && playlist != null) {
              // When the service is on this very track, its live position is saved together with
              // the DOWNLOADED status so later playback from the cached file resumes there;
              // otherwise only the status is stored.
              int seekTo = -1;
              if (isCurrentTrackPlaying())
                seekTo = audioService.getPosition();
              if (seekTo != -1) {
                audioCacheService.updateProgress(fromUri, seekTo, status);
              }
              else {
                audioCacheService.setStatus(fromUri, status);
              }
            }
          }
        }
        return;
      }

      // A deletion shows the deleted message and a toast right away; the posted runnable replaces
      // the message after 4500 ms with a status taken from playback state first, then from the
      // cache.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName)) {
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  // Runs after the delay, so audioService and audioCacheService are read at that
                  // moment; either may have been cleared by onStop in the meantime, hence the null
                  // checks.
                  if (audioService != null) {
                    if (audioService.isPlaying())
                      setStatusText(CacheItem.CacheStatus.PLAYING);
                    else if (audioService.isPaused())
                      setStatusText(CacheItem.CacheStatus.PAUSED);
                    else if (audioCacheService != null)
                      setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                  }
                  else if (audioCacheService != null)
                    setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                  updateCacheMenuItems();
                }
              }, 4500);
            }
            Toast.makeText(Podcast12442_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
        return;
      }

      // A cancelled cache download shows CANCELLED and recomputes the menu so the download item
      // can reappear.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName)) {
            setStatusText(CacheItem.CacheStatus.CANCELLED);
            updateCacheMenuItems();
          }
        }
        return;
      }

      // A non-empty error message from the broadcast is shown inside the error_message string;
      // without one, the generic ERROR label is used.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName)) {
            String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
              setStatusMessage(context.getString(R.string.error_message, message));
            else
              setStatusText(CacheItem.CacheStatus.ERROR);
            updateCacheMenuItems();
          }
        }
        return;
      }

      // This action carries the URL in the FILE extra rather than FROM_URI. The STATUS string goes
      // through CacheStatus.valueOf, so it must be exactly the name of one of the enum constants.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        final String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        if (file != null && file.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (file.equals(pathName)) {
            final String statusStr = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
            if (statusStr != null) {
              final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
              setStatusText(status);
              updateCacheMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Handles byte-level download broadcasts for the displayed episode: progress, cancel and error.
   * Each branch checks that FROM_URI matches the current file URL before touching any view.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName)) {
            // A missing extra reads as 0, which sends the code down the unknown-size path below.
            long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
            long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);

            // With a known total, the text shows "x of y" and the bar is updated; toProgressUnits
            // turns both long byte counts into int units, because ProgressBar works with ints.
            // With total 0 only the downloaded size is shown and the bar is left as it is.
            if (total > 0) {
              setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
              updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
            }
            else
              setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
            updateCacheMenuItems();
          }
        }
        return;
      }

      if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName)) {
            setStatusText(CacheItem.CacheStatus.CANCELLED);
            hideDownloadProgress();
            updateCacheMenuItems();
          }
        }
        return;
      }

      if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          String pathName = getCurrentFileUrl();
          if (fromUri.equals(pathName)) {
            String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
              setStatusMessage(context.getString(R.string.error_message, message));
            else
              setStatusText(CacheItem.CacheStatus.ERROR);
            hideDownloadProgress();
            updateCacheMenuItems();
          }
        }
      }
    }
  }

  /**
   * STOPPED and READY blank the status line; every other status shows its label. The view is
   * looked up lazily because onStop clears the cached reference.
   */
  private void setStatusText(CacheItem.CacheStatus status) {
    if (statusView == null)
      statusView = (TextView) findViewById(R.id.status_text);
    if (statusView != null) {
      if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
        statusView.setText("");
      else
        statusView.setText(status.getLabel(this));
    }
  }

  /**
   * The bar stays visible only while progress is below max. For example 40 of 100 shows it, 100 of
   * 100 hides it, and 0 of 0 hides it as well.
   */
  private void updateDownloadProgress(int progress, int max) {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    if (downloadProgress != null) {
      downloadProgress.setMax(max);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Maps a playback state broadcast for this track onto the buttons, seek bar, blinking and status
   * line. Playing restarts seek-bar updates and shows the cache status if there is one, otherwise
   * PLAYING; Paused blinks the time; Stopped rewinds the bar. syncWithService applies the same
   * mapping using state read from the bound service.
   */
  private void onPlaybackStateChanged(AudioService.PlaybackState state) {
    updateControlButtons(state == AudioService.PlaybackState.Playing);
    if (state == AudioService.PlaybackState.Playing) {
      updateSeekBar();
      stopBlinking();
      setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
    }
    else if (state == AudioService.PlaybackState.Paused) {
      startBlinking();
      setStatusText(CacheItem.CacheStatus.PAUSED);
    }
    else if (state == AudioService.PlaybackState.Stopped) {
      resetSeekBar();
      stopBlinking();
      setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
    }
    else if (state == AudioService.PlaybackState.Preparing) {
      stopBlinking();
      if (playlist != null) {
        final AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote())
          if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
            setStatusMessage(getString(R.string.buffering));
      }
    }
  }

  /**
   * Pauses only when the bound service is on this playlist and on this track, so the button cannot
   * pause another episode. The cache status is set to PAUSED before the PAUSE intent is sent.
   */
  private void pausePlayback() {
    if (audioService != null) {
      if (playlist != null) {
        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
        if (isCurrentTrack)
          isCurrentTrack = audioService.currentTrackIndex == trackIndex;
        if (isCurrentTrack) {
          if (audioCacheService != null)
            audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
          Intent pauseIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
          startService(pauseIntent);
        }
      }
    }
  }

  /**
   * Requires a valid trackIndex. When the service is already bound, the playlist and player type
   * are handed over directly before the PLAY intent arrives. Asset and local items always play; a
   * remote item plays from the cache if it is available there, streams if the mode is STREAM, and
   * otherwise starts a download. Every play path sends the seek bar's position as SEEK_TO and also
   * stores it as the saved progress for the URL.
   */
  private void playTrack(PlayerType playType) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // 2 is the player type this screen also puts in its intents and checks in the
        // STATE_CHANGED handler to recognise its own playback.
        audioService.playerType = 2;
        audioService.setActive(true);
      }

      AudioItem playItem = playlist.getItem(trackIndex);
      if (playItem != null) {
        if (playItem.isAsset()) {
          Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
          int seekTo = getSeekPosition();
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
          if (audioCacheService != null)
            audioCacheService.setProgress(playItem.uri, seekTo);
          setStatusText(CacheItem.CacheStatus.PLAYING);
          startAndBindAudio(playIntent);
          return;
        }
        if (playItem.isLocal()) {
          Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
          int seekTo = getSeekPosition();
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
          if (audioCacheService != null)
            audioCacheService.setProgress(playItem.uri, seekTo);
          setStatusText(CacheItem.CacheStatus.PLAYING);
          startAndBindAudio(playIntent);
          return;
        }
        // Remote items need the cache service to decide between playing cached, streaming and
        // downloading; without it only a toast is shown.
        if (!playItem.isLocal() && playItem.isRemote()) {
          if (audioCacheService != null) {
            if (audioCacheService.isAvailable(playItem.uri)) {
              Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(playItem.uri, seekTo);
              // A cached file normally shows PLAYING, but if the service is already on this file
              // and still streaming it, STREAMING is shown instead.
              CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
              if (audioService != null) {
                if (isCurrentFile(audioService.getCurrentItem().uri)) {
                  if (audioService.isStreaming())
                    status = CacheItem.CacheStatus.STREAMING;
                }
              }
              setStatusText(status);
              startAndBindAudio(playIntent);
              return;
            }
            else if (playType == PlayerType.STREAM) {
              Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(playItem.uri, seekTo);
              // The reverse of the cached case: a streamed file shows STREAMING unless the service
              // is already on this file and playing it from the cache.
              CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
              if (audioService != null) {
                if (isCurrentFile(audioService.getCurrentItem().uri)) {
                  if (audioService.isPlayingFromCache())
                    status = CacheItem.CacheStatus.PLAYING;
                }
              }
              setStatusText(status);
              startAndBindAudio(playIntent);
              return;
            }
            else if (canDownload(playItem.uri)) {
              String url = playItem.uri;
              if (url != null && url.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                  int seekTo = getSeekPosition();
                  audioCacheService.setProgress(playItem.uri, seekTo);
                  if (!audioCacheService.download(url, true))
                    Toast.makeText(Podcast12442_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
              return;
            }
          }
          else
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /*
   * Starts playback of the current track when the player is idle.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playTrack(playerMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast12442");
    }
  }

  /**
   * One shared instance per listener type; updateControlButtons swaps them on buttonsView so a tap
   * on the area plays or pauses according to the current state.
   */
  private PlayClickListener playClickListener = new PlayClickListener();

  /*
   * Pauses the current track when it is playing.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Exactly one of play or pause is visible: pause while playing, play otherwise. The buttons area
   * gets the matching click listener.
   */
  private void updateControlButtons(boolean isPlaying) {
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
   * False without a cache service, and while the file is QUEUED, DOWNLOADING, DOWNLOADED or
   * PLAYING. For example, CANCELLED or ERROR return true, so a failed download can be retried.
   */
  private boolean canDownload(String fileUrl) {
    if (audioCacheService == null)
      return false;
    CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
    return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
        status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
  }

  /**
   * Repeats every 1000 ms on the seek bar's message queue while the service is playing. The bar
   * and time are updated only when the service is on this playlist and this track, and the chain
   * ends once playback is paused or stopped, or when the seek bar or service reference is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isCurrentPlaylist = false;

          if (playlist != null)
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

          boolean isCurrentTrack = isCurrentPlaylist;
          if (isCurrentPlaylist)
            isCurrentTrack = audioService.currentTrackIndex == trackIndex;

          if (isCurrentTrack) {
            //  Do not update seekbar or time index for other tracks that may be playing or previously played
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
              seekBar.setProgress(currentPosition);
              setCurrentTime(TimeFormatter.formatTime(currentPosition));
            }
            else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }

          // Rescheduling only while playing ends the loop on pause or stop; updateSeekBar posts it
          // again when playback resumes.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private void hideDownloadProgress() {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE);
  }

  /**
   * Reads the playback position stored per URL in the cache service and shows it on the seek bar
   * and time label; a stored 0 or less changes nothing.
   */
  private void restoreDownloadProgress(String fileUrl) {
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
   * True when the bound service holds the same playlist, whatever track it is on and whether or
   * not it is playing.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Adds to isPlaylistActive the check that the service's track index is this screen's track; it
   * says nothing about the actual playing state.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Returns "" when there is no playlist or the index has no item; the URI comparisons elsewhere
   * reject empty strings, so "" never matches a broadcast.
   */
  private String getCurrentFileUrl() {
    String result = "";
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null)
        result = audioItem.uri;
    }
    return result;
  }

  /**
   * Compares against the playlist's own current index rather than the service's track index.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * The options menu uses this to show cancel for queued downloads as well; updateCacheMenuItems
   * and isDownloading look at DOWNLOADING only.
   */
  private boolean isQueuedOrDownloading(String fileUrl) {
    if (audioCacheService == null)
      return false;
    final CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
    return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
  }

  private boolean isDownloading(String fileUrl) {
    if (audioCacheService == null)
      return false;
    final CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
    return status == CacheItem.CacheStatus.DOWNLOADING;
  }

  /**
   * Null or empty input never matches, even when no track is loaded.
   */
  private boolean isCurrentFile(String fileUrl) {
    return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
  }

  private void setStatusMessage(String text) {
    if (statusView == null)
      statusView = (TextView) findViewById(R.id.status_text);
    if (statusView != null)
      statusView.setText(text);
  }

  private CacheItem.CacheStatus getCacheStatus(String fileUrl) {
    CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
    if (audioCacheService != null)
      result = audioCacheService.getStatus(fileUrl);
    return result;
  }

  /**
   * Returns the seek bar's progress, in the same units as its max (item.duration * 1000 in
   * loadTrack), or 0 when there is no seek bar.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null)
      return seekBar.getProgress();
    return 0;
  }

  /**
   * Without a cache service the status line is left unchanged.
   */
  private void updateDownloadStatus(String fileUrl) {
    if (audioCacheService != null) {
      final CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
      setStatusText(status);
    }
  }

  /**
   * On connect, the service is read from the binder's reference; if that yields null the
   * connection is not marked bound. The seek bar is then refreshed and the playlists of activity
   * and service are reconciled.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      if (audioService == null)
        return;

      serviceBound = true;
      updateSeekBar();

      // Reconciliation rules: an empty service playlist gets ours; the same playlist means we
      // adopt the service's instance so both share indexes and state; a different playlist is
      // overwritten only when it is not preparing, playing or paused, so another screen's active
      // playback is never replaced.
      if (playlist != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        else if (playlist.isSamePlaylist(serviceList)) {
          playlist = serviceList;
        }
        else if (serviceList.state != AudioService.PlaybackState.Preparing &&
            serviceList.state != AudioService.PlaybackState.Playing &&
            serviceList.state != AudioService.PlaybackState.Paused) {
          //  Overwrite stopped playback
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        supportInvalidateOptionsMenu();

        // Reopening the screen while this track is paused restores the blinking time display.
        if (audioService != null) {
          if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
              startBlinking();
          }
        }
      }
      else {
        // Without a playlist of its own, the screen adopts the service's playlist, but only when
        // the player type is 2 and the playlist names this activity's class exactly or through a
        // name fragment it contains; it then shows the service's current track.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
          String currentClassName = getClass().getName();
          if (currentClassName.equals(serviceList.activityClassName) ||
              currentClassName.contains(serviceList.classNameFragment)) {
            playlist = serviceList;
            loadTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    // Clears the reference so every method that guards on audioService stops calling the service.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Once connected, the cache service is given the cache file and the podcast preload file, then
   * the displayed episode's status, saved position and menu items are refreshed.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;

      if (audioCacheService != null) {
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast12442_cache.dat");

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            updateDownloadStatus(audioItem.uri);

            boolean isCurrentTrack = false;
            if (audioService != null)
              isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (!isCurrentTrack)
              restoreDownloadProgress(audioItem.uri);
          }
          updateCacheMenuItems();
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
   * Shows the item at index and makes it the displayed track; an index without an item returns
   * early and leaves trackIndex unchanged. It fills the title, "x of y" number, date, description
   * and artist rows, then resets and restores the seek bar, refreshes menus and syncs with the
   * service.
   */
  private void loadTrack(int index) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item == null)
        return;
      trackIndex = index;

      String title = item.title;
      String description = item.description;
      String dateText = "";

      // A parseable date is shown relative to now, abbreviated; an unparseable date is shown as
      // the raw string, and an empty one hides the date row.
      if (item.date != null && item.date.length() > 0) {
        Date date = DateParser.parse(item.date);
        Date now = new Date();
        if (date != null)
          dateText = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
        else
          dateText = item.date;
      }

      TextView textVw = (TextView) findViewById(R.id.title_text);
      if (textVw != null)
        textVw.setText(title);
      textVw = (TextView) findViewById(R.id.track_text);

      if (trackIndex != -1 && playlist != null) {
        // Track numbers are shown 1-based: trackIndex 0 in a 12-item playlist formats x_of_y with
        // 1 and 12.
        final String trackNumberTxt = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        if (textVw != null) {
          textVw.setText(trackNumberTxt);
          textVw.setVisibility(View.VISIBLE);
        }
      }
      else if (textVw != null)
        textVw.setVisibility(View.GONE);

      textVw = (TextView) findViewById(R.id.date_text);
      if (dateText != null && dateText.length() > 0) {
        if (textVw != null) {
          textVw.setText(dateText);
          textVw.setVisibility(View.VISIBLE);
        }
      }
      else if (textVw != null)
        textVw.setVisibility(View.GONE);

      textVw = (TextView) findViewById(R.id.description_text);
      if (textVw != null)
        textVw.setText(description == null ? getString(R.string.no_description) : description);

      TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
      View artistLine = findViewById(R.id.artist_line);
      textVw = (TextView) findViewById(R.id.artist_text);
      String artist = "";
      if (artist.length() > 0) {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (textVw != null) {
          textVw.setText(artist);
          textVw.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (textVw != null)
          textVw.setVisibility(View.GONE);
      }

      // The progress bar stays only while this episode is downloading, so a bar left over from
      // another episode disappears.
      updateDownloadStatus(item.uri);
      if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
        hideDownloadProgress();

      // The max is set before resetSeekBar and restoreDownloadProgress because a ProgressBar
      // clamps progress to its max; a restored position would otherwise be cut to the previous
      // episode's length.
      if (item.duration > 0) {
        final String timeStr = TimeFormatter.formatDuration(item.duration);
        setTotalTime(timeStr);
        if (getSeekBar() != null)
          seekBar.setMax(item.duration * 1000);
      }
      resetSeekBar();
      restoreDownloadProgress(item.uri);
      updateGoToTrackItem();
      updateCacheMenuItems();
      // Runs after the views are filled so the buttons and status reflect the service's current
      // state for this track.
      syncWithService();

      // The analytics event uses the category name resolved from podcastCategoryId and the episode
      // title as its label.
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastCategoryId) + ")", "Show Track", title);
    }
  }

  /**
   * Visible when the service holds this playlist and its current track is not the displayed one.
   * The menu is invalidated only when visibility actually changes, which avoids needless menu
   * rebuilds.
   */
  private void updateGoToTrackItem() {
    if (goToTrackItem != null) {
      boolean show = goToTrackItem.isVisible();
      boolean needShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
      if (show != needShow) {
        goToTrackItem.setVisible(needShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setCurrentTime(String timeStr) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(timeStr);
  }

  private void setTotalTime(String timeStr) {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setText(timeStr);
  }

  //  Toggles the current time display on and off while blinking
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void startBlinking() {
    if (blinker != null)
      blinker.start();
  }

  /**
   * Forces the time view visible again after stopping, so it is not left hidden halfway through a
   * blink; without a time view nothing is stopped.
   */
  private void stopBlinking() {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Brings the controls in line with the service after a track is loaded. If the service is on
   * another track or playlist, this screen shows play and a steady time; otherwise the service's
   * state is mapped the same way onPlaybackStateChanged maps broadcasts.
   */
  private void syncWithService() {
    if (audioService != null) {
      if (!isCurrentTrackPlaying()) {
        // The service is on another track; this one shows as not playing.
        updateControlButtons(false);
        stopBlinking();
        return;
      }
      updateControlButtons(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        stopBlinking();
        setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused) {
        startBlinking();
        setStatusText(CacheItem.CacheStatus.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        stopBlinking();
        setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing) {
        stopBlinking();
        if (playlist != null) {
          final AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote())
            if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
              setStatusMessage(getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Puts the bar at 0 and the time label at "0:00", looking the bar up again if onStop cleared it.
   */
  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Always looks the seek bar up again to get a fresh reference. When the service is prepared on
   * this track, the bar takes the service's duration and live position and restarts the one-second
   * updates while playing; otherwise it shows the position saved in the cache service, or 0.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null) {
      boolean isCurrentTrack = false;
      if (playlist != null)
        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
      if (isCurrentTrack)
        isCurrentTrack = audioService.currentTrackIndex == trackIndex;

      if (audioService.isPrepared() && isCurrentTrack) {
        final int max = audioService.getDuration();
        seekBar.setMax(max);

        int currentPosition = audioService.getPosition();
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.formatTime(currentPosition));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration > 0)
          setTotalTime(TimeFormatter.formatTime(duration));
        else
          setTotalTime("0:00");

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
      else {
        AudioItem item = null;
        if (playlist != null)
          item = playlist.getItem(trackIndex);

        if (audioCacheService != null && item != null) {
          int currentPosition = audioCacheService.getProgress(item.uri);
          if (currentPosition > 0) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.formatTime(currentPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
          seekBar.setProgress(0);
      }

      // Replaced on every call. A user drag seeks the service only when it is on this track, but
      // the new position is always shown and saved, so a later playTrack starts from it through
      // getSeekPosition.
      seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              boolean isCurrentTrack = false;
              if (playlist != null)
                isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isCurrentTrack)
                isCurrentTrack = audioService.currentTrackIndex == trackIndex;

              if (isCurrentTrack) {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.formatTime(progress));

              if (audioCacheService != null)
                audioCacheService.setProgress(Podcast12442_Episode.this.getCurrentFileUrl(), progress);
            }
          }
        }
      );

      // Play is shown unless the service is playing this very track.
      boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
      updateControlButtons(isPlaying);
    }
  }

  /**
   * Changes only the items whose visibility differs and invalidates the menu once at the end.
   * Download shows for a remote, uncached file that canDownload allows, cancel while it is
   * downloading, and delete when a remote file is cached; without the cache service or playlist
   * all three are hidden. Invalidation then runs onPrepareOptionsMenu, which recomputes them with
   * the downloadsEnabled gate.
   */
  private void updateCacheMenuItems() {
    boolean needUpdate = false;
    if (audioCacheService != null && playlist != null) {
      final String fileUrl = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      final boolean canCache = item != null && item.isRemote() && !audioCacheService.isAvailable(fileUrl);
      if (downloadItem != null) {
        boolean show = downloadItem.isVisible();
        boolean needShow = canCache && canDownload(fileUrl);
        if (show != needShow) {
          downloadItem.setVisible(needShow);
          needUpdate = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean show = cancelDownloadItem.isVisible();
        boolean needShow = canCache && isDownloading(fileUrl);
        if (show != needShow) {
          cancelDownloadItem.setVisible(needShow);
          needUpdate = true;
        }
      }
      if (deleteItem != null) {
        boolean show = deleteItem.isVisible();
        boolean needShow = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl());
        if (show != needShow) {
          deleteItem.setVisible(needShow);
          needUpdate = true;
        }
      }
    }
    else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        needUpdate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        needUpdate = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        needUpdate = true;
      }
    }
    if (needUpdate)
      supportInvalidateOptionsMenu();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast12442_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate reads this key back after the activity is recreated.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast12442_activity_title);

    // The stub is filled with the episode controls layout; NO_ID as inflated id leaves the
    // inflated view with the id from its own layout, and a failed inflate hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Registering the controls for a context menu lets a long press open the menu built in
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
    if (buttonsView != null)
      registerForContextMenu(buttonsView);

    Intent intent;

    if (podcastCategoryId == -1)
      podcastCategoryId = AppUtils.getActivityIndex(Podcast12442_Episode.this, "com.mivorio.dev430593.app476307.Podcast12442");

    // The saved index is restored here; the track is loaded only if a playlist already exists,
    // otherwise onStart loads it once the playlist comes from the manager.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
        loadTrack(trackIndex);
    }

    // With a playlist but no index, the TRACK_INDEX extra of the launch intent selects the track.
    if (playlist != null && trackIndex == -1) {
      intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast12442_PlaylistManager.getLoadedPlaylist();
        loadTrack(index);
      }
    }

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, layout);

    // Makes the volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 makes the icon and text colours come from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * Keeps references to the four items that are shown and hidden later; the share item is promoted
   * to an always-visible action when shareEnabled is true, otherwise removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    goToTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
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

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Gets the playlist from the manager, loads the saved or intended track, reads the play mode,
   * then binds both services and registers the three receivers; onStop reverses all of this, so a
   * restarted activity goes through the same steps again.
   */
  @Override
  public void onStart() {
    super.onStart();

    Intent intent;

    if (playlist == null)
      playlist = Podcast12442_PlaylistManager.getLoadedPlaylist();

    if (playlist != null) {
      int index = -1;
      if (trackIndex != -1) {
        index = trackIndex;
        loadTrack(index);
      }
      else {
        intent = getIntent();
        if (intent != null) {
          index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
            loadTrack(index);
        }
      }
    }

    this.playerMode = PodcastPreferences.getPlayMode(this);

    // The audio service is only bound here, with a START intent and BIND_AUTO_CREATE; playback
    // commands later pass through startService.
    if (!serviceBound && !serviceConnecting) {
      serviceConnecting = true;
      Intent startServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
      startServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
      bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is both started and bound; when already bound, the cache files are set
    // again because onServiceConnected will not run.
    if (!cacheBound && !cacheConnecting) {
      cacheConnecting = true;
      Intent startServiceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(startServiceIntent);
      bindService(startServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast12442_cache.dat");
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters and
    // clears the fields, so registrations are never duplicated.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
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

    if (audioCacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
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
        localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
    }

    // Shows the saved position even before the services connect, using whatever references are
    // available.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The cache is asked to save before its reference is cleared below.
    AudioCacheService.requestCacheSave(this, audioCacheService);

    // Unbinding clears both flags so the next onStart binds again, and nulling the services makes
    // all guarded methods inert while stopped.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceConnecting = false;
      audioService = null;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheConnecting = false;
      audioCacheService = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // The cached views are dropped so the next lookups find the views again.
    statusView = null;
    seekBar = null;
  }

  /**
   * -1 means no swatch colour, and the backgrounds are left unchanged; the icon colour still goes
   * to applyToolbarColor, where -1 again means resolve it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
      LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (headerLayout != null)
        headerLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarColor(iconColor);
  }

  /**
   * Go-to-track is shown when the service holds this playlist and its current index is set and
   * differs from the displayed track. The download items follow the same rules as
   * updateCacheMenuItems, except that cancel also covers queued downloads, and they are all hidden
   * unless downloadsEnabled is true and both the cache service and the playlist exist.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    if (goToTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean itemsAreCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        final int audioServiceTrackIndex = playlist.getCurrentIndex();
        boolean visible = itemsAreCurrent && audioServiceTrackIndex != -1 && audioServiceTrackIndex != trackIndex;
        goToTrackItem.setVisible(visible);
      }
      else
        goToTrackItem.setVisible(false);
    }

    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      final String fileUrl = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      final boolean canCache = item != null && item.isRemote() && !audioCacheService.isAvailable(fileUrl);
      if (downloadItem != null)
        downloadItem.setVisible(canCache && canDownload(fileUrl));
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(fileUrl));
      if (deleteItem != null)
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
    }
    else {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Reuses the running activity for a new episode: the intent is replaced so later getIntent calls
   * see it, the playlist is refreshed from the manager when one is loaded, and TRACK_INDEX selects
   * the track if present.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      int index = -1;
      Playlist serviceList = Podcast12442_PlaylistManager.getLoadedPlaylist();
      if (serviceList != null)
        playlist = serviceList;

      index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
        loadTrack(index);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Cases that finish their work return true themselves; only preferences and share break out of
   * the switch, and both assign the intent that is started at the end.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;

    final int itemId = item.getItemId();
    switch (itemId) {
      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;
      }
      // When the cache service is not bound, the same request goes to it as a DELETE intent
      // carrying the URL.
      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.deleteDownload(getCurrentFileUrl());
        }
        else {
          intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
          startService(intent);
        }
        return true;
      }
      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFileUrl(), false);
        }
        else {
          intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      // Shows the playlist's current track; a toast explains why when there is no current index or
      // no playlist.
      case R.id.goto_current_track: {
        int message;
        if (playlist != null) {
          final int commandTrackIndex = playlist.getCurrentIndex();
          if (commandTrackIndex != -1) {
            loadTrack(commandTrackIndex);
            return true;
          }
          message = R.string.no_current_track;
        }
        else
          message = R.string.error_no_playlist;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
      }
      case R.id.preferences: {
        intent = new Intent(Podcast12442_Episode.this, PodcastPreferences.class);
        break;
      }
      // Seeks the service to 0 and saves 0 for the playlist's current item, which can differ from
      // the displayed one; the seek bar on screen is reset only when the displayed track is the
      // service's track.
      case R.id.rewind: {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null)
              audioCacheService.setProgress(audioItem.uri, 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      // Builds "title (creator, publisher, date)" and omits missing parts. For example, a creator
      // "A" and a parseable date give "Title (A, date)", and a date alone gives "Title (date)".
      // The item URI is then appended after a space, and the whole text is wrapped in
      // listening_to; without a playlist, the activity title is used instead.
      case R.id.share: {
        String shareText = "";
        String predefinedTitle = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String titleStr = audioItem.title;
            String epiCreator = audioItem.author;
            String epiPublisher = audioItem.album;
            String pubDateStr = audioItem.date;
            boolean hasCreator = false;
            boolean hasPublisher = false;
            boolean hasDate = false;
            if (epiCreator != null && epiCreator.length() > 0)
              hasCreator = true;
            if (epiPublisher != null && epiPublisher.length() > 0)
              hasPublisher = true;
            if (pubDateStr != null && pubDateStr.length() > 0)
              hasDate = true;
            if (hasCreator || hasPublisher || hasDate) {
              titleStr += " (";
              if (hasCreator) {
                titleStr += epiCreator;
                if (hasPublisher)
                  titleStr += ", " + epiPublisher;
                if (hasDate) {
                  Date date = DateParser.parse(pubDateStr);
                  if (date != null)
                    titleStr += ", " + DateUtils.formatDateTime(Podcast12442_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                        DateUtils.FORMAT_SHOW_DATE);
                }
              }
              else if (hasPublisher) {
                titleStr += epiPublisher;
                if (hasDate) {
                  Date date = DateParser.parse(pubDateStr);
                  if (date != null)
                    titleStr += ", " + DateUtils.formatDateTime(Podcast12442_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                        DateUtils.FORMAT_SHOW_DATE);
                }
              }
              else if (hasDate) {
                Date date = DateParser.parse(pubDateStr);
                if (date != null)
                  titleStr += DateUtils.formatDateTime(Podcast12442_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                      DateUtils.FORMAT_SHOW_DATE);
              }
              titleStr += ")";
            }
            shareText = titleStr;
            shareText += " ";
            shareText += audioItem.uri;
          }
          // With a playlist but no item at trackIndex, shareText is still empty here, so the
          // shared text has nothing in place of the title.
          predefinedTitle = shareText;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, predefinedTitle));
        break;
      }
      case R.id.stop: {
        if (isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }

    startActivity(intent);
    return true;
  }

  /**
   * Ids 11 to 19 are the ones added in onCreateContextMenu. Cases that break (11, 14 and 15) fall
   * through to the play analytics event; all others return without it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;

    final int itemId = item.getItemId();
    switch (itemId) {
      // Download-and-play: the PendingIntent lets playback start when the download finishes. A
      // fresh request code from RequestCodes.next keeps it distinct, since PendingIntents that
      // differ only in extras are treated as the same one.
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            int requestCode = RequestCodes.next();
            PendingIntent playIntent = Podcast12442.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
              break;
            }
            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
            startService(intent);
            break;
          }
        }
        return true;
      }
      // Plain download without autoplay, sent directly or, without a bound service, as a DOWNLOAD
      // intent with AUTOPLAY false.
      case 12: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFileUrl(), false);
          return true;
        }
        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
        startService(intent);
        return true;
      }
      case 13: {
        if (audioCacheService != null)
          audioCacheService.cancelDownload(getCurrentFileUrl());
        return true;
      }
      // Stream forces STREAM mode regardless of the preference.
      case 14: {
        playTrack(PlayerType.STREAM);
        break;
      }
      case 15: {
        playTrack(playerMode);
        break;
      }
      // Pause goes through pausePlayback, which again checks that the service is on this track.
      case 16: {
        if (isCurrentTrackPlaying())
          pausePlayback();
        return true;
      }
      case 17: {
        if (isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      case 18: {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null)
              audioCacheService.setProgress(audioItem.uri, 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case 19: {
        if (audioCacheService != null) {
          audioCacheService.deleteDownload(getCurrentFileUrl());
          return true;
        }
        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
        startService(intent);
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast Episode", "Play", "Podcast12442");

    return true;
  }

  /**
   * The entries depend on cache and playback state, and nothing is added without a cache service
   * and a playlist. A remote uncached file gets download, cancel, stream, pause and stop as they
   * apply; other files get play, pause and stop. Rewind is added when the seek bar is past 0, and
   * delete when the file is cached.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      final AudioItem item = playlist.getItem(trackIndex);

      if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileUrl())) {
        if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl()))
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

        String fileUrl = getCurrentFileUrl();
        CacheItem.CacheStatus status;
        // Stream is offered only when the file is not already streaming, downloading, downloaded,
        // playing or paused.
        if (audioCacheService != null
            && (status = audioCacheService.getStatus(fileUrl)) != CacheItem.CacheStatus.STREAMING
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING
            && status != CacheItem.CacheStatus.PAUSED)
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);

        if (isCurrentTrackPlaying() && audioService.isPlaying())
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
      else if (audioService == null) {
        // With no service, isCurrentTrackPlaying is false, so the condition is true without
        // calling audioService and play is always added.
        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      else {
        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        if (isCurrentTrackPlaying() && audioService.isPlaying())
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }

      if (seekBar != null && seekBar.getProgress() > 0)
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

      if (audioCacheService.isAvailable(getCurrentFileUrl()))
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  /**
   * Handles playback broadcasts from the audio service: state changes, position changes, track
   * changes and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
        final String stateStr = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");

        //  Check Playlist to ensure that it corresponds to our Activity, we do not want
        //  to respond to stream changes for another Activity
        final int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
        // Reacts only to player type 2 and only when the playlist's current track is the displayed
        // one and matches the broadcast item; any other state change leaves this screen showing
        // idle controls and its own saved position.
        if (playerType == 2 && playlist != null && currentItem != null &&
            playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
          onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateStr));
          if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
            updateGoToTrackItem();
        }
        else {
          resetSeekBar();
          restoreDownloadProgress(getCurrentFileUrl());
          updateControlButtons(false);
          stopBlinking();
        }
        return;
      }

      // The position is applied and saved only when the FILE extra is the displayed episode's URL.
      if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
        String currentItem = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        if (isCurrentFile(currentItem)) {
          int seekTo = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekTo);
            setCurrentTime(TimeFormatter.formatTime(seekTo));
          }
          if (audioCacheService != null)
            audioCacheService.setProgress(currentItem, seekTo);
        }
        return;
      }

      if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }

      if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
        // This local variable shadows the field; the screen follows the service to the new track
        // only when it differs from the displayed one and the service holds this playlist.
        int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast12442_Episode.this.trackIndex && isPlaylistActive())
          loadTrack(trackIndex);
        return;
      }

      // Without a bound service, an error broadcast leaves the status line unchanged.
      if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
        if (audioService != null)
          setStatusText(CacheItem.CacheStatus.ERROR);
      }
    }
  }
}
