/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop releases all of them. While bound, the receivers feed state, position, track and
 * download events back into the same views. showTrack picks the episode by trackIndex, and most
 * helpers find "this episode" through getCurrentUrl, so trackIndex and playlist are the state
 * everything keys on. Buttons, the context menu and the options menu start playback through
 * playCurrentTrack or send intents to the services, and the screen updates when the services
 * broadcast back.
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
 * Detail screen for a single episode. Many helpers look up their view lazily with findViewById and
 * cache it in a field, and onStop clears statusView and seekBar so the next lookup fetches them
 * again.
 */
public class Podcast12444_Episode extends MivorioActivity
  {

    /**
     * Bound to the pause button, and to the whole buttons layout while playing (see
     * updatePlayPauseButtons). A tap only pauses when the service is on this exact track.
     */
    class PauseClickListener implements View.OnClickListener
      {

        public void onClick(View v)
          {
            pausePlayback();
          }
      }

    /**
     * Bound to the play button, and to the buttons layout while not playing. A tap plays using the
     * mode read from preferences in onStart, then logs a Play event.
     */
    class PlayClickListener implements View.OnClickListener
      {

        public void onClick(View v)
          {
            playCurrentTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12444");
          }
      }

    /**
     * Handles AudioService broadcasts. The receiver is registered in onStart and unregistered in
     * onStop, so it only updates views while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
      {
        @Override
        public void onReceive(Context context, Intent intent)
          {
            String action = intent.getAction();
            // A state change counts only when it comes from player type 2 and the service's
            // playlist is on this screen's track with the same item. Player type 2 is the value
            // every PLAY and START intent from this screen carries.
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
              {
                String audioState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                final int type = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                if (type == 2 &&
                        playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                  {
                    // valueOf throws IllegalArgumentException for a state name that is not an enum
                    // constant, and for a null name it throws NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus cs;
                    if (state == AudioService.PlaybackState.Playing)
                      {
                        updateProgressUi();
                        stopBlink();
                        // While playing, a status recorded in the cache (for example DOWNLOADED)
                        // takes precedence. PLAYING is shown only when the cache reports NONE or
                        // is not bound.
                        cs = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
                      }
                    else if (state == AudioService.PlaybackState.Paused)
                      {
                        // Paused makes the current time blink, giving a second visual cue besides
                        // the play button reappearing.
                        startBlink();
                        cs = CacheItem.CacheStatus.PAUSED;
                      }
                    else if (state == AudioService.PlaybackState.Stopped)
                      {
                        resetProgress();
                        stopBlink();
                        cs = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
                      }
                    else if (state == AudioService.PlaybackState.Preparing)
                      {
                        stopBlink();
                        if (playlist != null)
                          {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                              {
                                setStatusMessage(getString(R.string.buffering));
                              }
                          }
                        return;
                      }
                    else
                      {
                        return;
                      }
                    showCacheStatus(cs);
                    if (AudioService.PlaybackState.valueOf(audioState) ==
                            AudioService.PlaybackState.Playing)
                      {
                        // The "go to current track" item is rechecked only when playback starts,
                        // since that is when the service's track may have moved.
                        updateGotoItemVisibility();
                      }
                  }
                else
                  {
                    // A state change for another player, playlist or track leaves this screen
                    // idle: its saved position, play button shown, no blinking.
                    resetProgress();
                    // restoreCachedPosition runs after resetProgress, so a track with saved
                    // progress shows that position and a track without it stays at 0:00.
                    restoreCachedPosition(getCurrentUrl());
                    updatePlayPauseButtons(false);
                    stopBlink();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
              {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // isCurrentItem rejects null or empty names, so the position of another episode
                // never moves this screen's seek bar.
                if (isCurrentItem(file))
                  {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                      {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                      }
                    if (audioCacheService != null)
                      audioCacheService.setProgress(file, seekPosition);
                  }
                }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
              {
                // Nothing to update for the now playing text
              }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
              {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only when the service plays this
                // screen's playlist. The -1 default, or the same index, leaves the current episode
                // in place.
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                  {
                    showTrack(newTrackIndex);
                  }
                }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
              {
                // A service error is shown only while the service is bound.
                if (audioService != null)
                  {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                  }
                }
          }
      }

    /**
     * Handles AudioCacheService broadcasts. Except for LOADED, each branch first checks that the
     * broadcast URI equals getCurrentUrl, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
      {

        @Override
        public void onReceive(Context context, Intent intent)
          {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
              {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // These two names are the files that the cache connection selects and preloads.
                // Once either finishes loading, the download menu items can be worked out from
                // real data.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast12444_cache.dat")))
                  {
                    updateDownloadMenuItems();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
              {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // DOWNLOADING only refreshes the menu, which swaps "download" for "cancel
                // download". The byte progress itself comes through FileDownloaderReceiver.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                  {
                    updateDownloadMenuItems();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
              {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                  {
                    // A finished download and an already-cached file are treated the same: the
                    // progress bar is hidden, the menu switches to "delete" and the status reads
                    // DOWNLOADED.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // Store the current playback position together with the new status
                    if (fromUri != null && audioCacheService != null && playlist != null)
                      {
                        // -1 marks "no audio service on this track". Only the status is stored
                        // then, so no bogus position overwrites the saved one.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        // When the service is on this track, updateProgress stores its live
                        // position together with the new status. Otherwise setStatus changes only
                        // the status.
                        if (position != -1)
                            audioCacheService.updateProgress(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                      }
                  }
                }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
              {
                String downloadedUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 &&
                        downloadedUri.equals(getCurrentUrl()))
                  {
                    // The "deleted" text stays for 4.5 seconds, then the runnable replaces it with
                    // the real status. Meanwhile the toast is shown straight away.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                      {
                        handler.postDelayed(new Runnable()
                            {
                              public void run()
                                {
                                  // After the delay the status is worked out again from scratch.
                                  // Playing or paused service state comes first, then the cache
                                  // status. The service state is not checked against this track,
                                  // so any playing item shows PLAYING here.
                                  if (audioService != null)
                                    {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                      else if (audioService.isPaused())
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                      else if (audioCacheService != null)
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                      }
                                  else if (audioCacheService != null)
                                      showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                  // The menu is refreshed after the delay too, by which time the
                                  // cache should no longer list the file, so "delete" can give way
                                  // to "download".
                                  updateDownloadMenuItems();
                                }
                            }, 4500);
                      }
                    Toast.makeText(Podcast12444_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
              {
                String downloadedUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 &&
                        downloadedUri.equals(getCurrentUrl()))
                  {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
              {
                String downloadedUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 &&
                        downloadedUri.equals(getCurrentUrl()))
                  {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    // A non-empty error message from the service is shown inside the error_message
                    // template. Without one, the generic ERROR label is used.
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    updateDownloadMenuItems();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
              {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl()))
                  {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (status != null)
                      {
                        // The status travels as an enum constant name. valueOf throws for a name
                        // that is not a constant, and null is already filtered out.
                        CacheItem.CacheStatus cs = CacheItem.CacheStatus.valueOf(status);
                        showCacheStatus(cs);
                        updateDownloadMenuItems();
                      }
                    }
                }
          }
      }

    /**
     * Handles FileDownloader broadcasts about the byte transfer of this episode. Each branch acts
     * only when the URI equals getCurrentUrl.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
      {
        @Override
        public void onReceive(Context context, Intent intent)
          {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
              {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                  {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                    // With a known total the status reads "x of y" and the progress bar is scaled.
                    // When the total is 0 (the extra's default) only the downloaded byte count is
                    // shown.
                    if (total > 0)
                      {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values pass through the same toProgressUnits conversion, so the
                        // ratio is kept while fitting the int range that ProgressBar needs.
                        int downloaded = TimeFormatter.toProgressUnits(progress);
                        int maxprogress = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                          {
                            downloadProgress = (ProgressBar) findViewById(
                                    R.id.download_progress);
                          }
                        if (downloadProgress != null)
                          {
                            downloadProgress.setMax(maxprogress);
                            downloadProgress.setProgress(downloaded);
                            // The bar hides itself once downloaded reaches maxprogress. Example:
                            // 40 of 100 units stays visible, while 100 of 100 sets it to GONE.
                            downloadProgress.setVisibility(downloaded < maxprogress ?
                                    View.VISIBLE : View.GONE);
                          }
                        }
                    else
                      {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                      }
                    updateDownloadMenuItems();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
              {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                  {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                  }
                }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
              {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                  {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                  }
                }
          }
      }
    /**
     * Shared by all instances because it is static. isParentReachable asks it whether up
     * navigation can reach a parent screen.
     */
    private static MivorioActivity.ParentChecker navigationHelper =
            new MivorioActivity.ParentChecker();
    /**
     * -1 until onCreate looks up this activity's index with AppUtils. showTrack passes it into the
     * analytics label.
     */
    int podcastId = -1;
    /**
     * Index of the episode shown within playlist, or -1 before any track is shown.
     * onSaveInstanceState stores it under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Default play mode. onStart replaces it with the preference value each time, and
     * playCurrentTrack branches on it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * May be replaced by the service's own instance when both hold the same playlist
     * (onServiceConnected). After that, getCurrentIndex reflects what the service is playing.
     */
    private Playlist playlist;
    /**
     * Main-thread handler used to delay the status refresh after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false, then
     * flips.
     */
    private boolean blinkOn;
    /**
     * Ticks once a second while playback runs. It keeps the seek bar and time label on the
     * service's position, and only for this screen's track.
     */
    private Runnable progressUpdater = new Runnable()
      {
        public void run()
          {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
              {
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack)
                  {
                    int seekPosition = audioService.getPosition();
                    // A zero or negative position shows as 0:00 rather than passing through
                    // formatTime.
                    if (seekPosition > 0)
                      {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                      }
                    else
                      {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                      }
                    }
                // It reposts only while playing. A paused service gets one last update and the
                // loop then stops, until updateProgressUi posts it again.
                if (audioService.isPlaying())
                  {
                    seekBar.postDelayed(progressUpdater, 1000);
                  }
                }
          }
      };
    /**
     * serviceBinding marks that a bind request is pending and serviceBound marks a live
     * connection. Together they stop onStart and connectAudioService from binding twice.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect, the screen's playlist and the service's playlist are
     * reconciled so that both refer to the same episodes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
      {
        // Called by the platform when the service dies unexpectedly. Clearing audioService makes
        // every helper fall back to its no-service branch.
        public void onServiceDisconnected(ComponentName name)
          {
            serviceBound = false;
            audioService = null;
          }

        public void onServiceConnected(ComponentName name, IBinder service)
          {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The binder may no longer hold a service instance. In that case nothing is set up and
            // serviceBound stays false.
            if (audioService == null)
              {
                return;
              }
            serviceBound = true;
            updateProgressUi();
            if (playlist != null)
              {
                // Reconciling playlists: when they are the same, this screen takes the service's
                // instance, so its current index and state follow playback.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0)
                  {
                    if (playlist.isSamePlaylist(newPlaylist))
                      {
                        playlist = newPlaylist;
                      }
                    else if (newPlaylist.state != AudioService.PlaybackState.Preparing &&
                            newPlaylist.state != AudioService.PlaybackState.Playing &&
                            newPlaylist.state != AudioService.PlaybackState.Paused)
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
                supportInvalidateOptionsMenu();
                // On reconnect to a service paused on this track, the time starts blinking again,
                // matching what a Paused broadcast would do.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused)
                  {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isSameAs(audioService.getCurrentItem()))
                      {
                        startBlink();
                      }
                    }
                return;
              }
            // With no playlist of its own, the screen adopts the service's playlist, but only when
            // it is player type 2 and was built for this activity class. The class match is by
            // exact name, or by the name containing the playlist's class name fragment.
            Playlist newPlaylist = audioService.getPlaylist();
            if (newPlaylist != null && newPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
              {
                String activityClass = Podcast12444_Episode.this.getClass().getName();
                if (activityClass.equals(newPlaylist.activityClassName) ||
                        activityClass.contains(newPlaylist.classNameFragment))
                  {
                    playlist = newPlaylist;
                    showTrack(playlist.getCurrentIndex());
                  }
                }
          }
      };
    /**
     * Same pending/bound pair as for the audio service, for the cache service.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService. On connect it picks the cache files, then shows the cached
     * status and saved position of the episode on screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
      {
        public void onServiceDisconnected(ComponentName name)
          {
            cacheBound = false;
            audioCacheService = null;
          }

        public void onServiceConnected(ComponentName name, IBinder service)
          {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null)
              {
                // audio_cache.dat becomes the active file, and this podcast's own file is loaded
                // as well. LOADED broadcasts for either name refresh the menu.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast12444_cache.dat");
                if (playlist != null)
                  {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                      {
                        updateCacheStatus(item.uri);
                        // While the service is on this track, its live position is kept. Otherwise
                        // the seek bar jumps to the position saved in the cache.
                        boolean isPlayingFromCache = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isPlayingFromCache)
                          {
                            restoreCachedPosition(item.uri);
                          }
                        }
                    updateDownloadMenuItems();
                  }
                }
          }
      };
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each tick toggles the current-time label between visible and invisible. startBlink and
     * stopBlink drive it, and stopBlink also makes the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
       {
        public void run()
          {
            if (currentTimeView != null)
              {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
              }
          }
      });
    /**
     * References to options-menu items, captured in onCreateOptionsMenu. They stay null until the
     * menu is created, so the update methods check for null before using them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static gate for the download actions in the context menu and the options menu.
     */
    private static boolean downloadEnabled;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View buttonsLayout;
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Current tint of the player controls and text. applyTint replaces it, starting from this
     * default.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Last toolbar color that was not white, used as the background of the controls and the
     * header.
     */
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled()
      {
        return true;
      }

    @Override
    protected String getActivityTypeForAnalytics()
      {
        return "Podcast Episode";
      }

    @Override
    protected String getActivityTitleForAnalytics()
      {
        return getString(R.string.Podcast12444_activity_title);
      }

    @Override
    protected boolean getHandleCustomWindowColor()
      {
        return false;
      }

    @Override
    protected boolean isParentReachable()
      {
        return navigationHelper.isReachable(this, "material");
      }

    @Override
    public String[] getParentClassNamesArray()
      {
        return getResources().getStringArray(R.array.activity_000_classes);
      }

    @Override
    protected boolean isDetailActivity()
      {
        return true;
      }

    /**
     * Lazily looks up the seek bar. Most callers test the return value and then use the seekBar
     * field directly.
     */
    private SeekBar getSeekBar()
      {
        if (seekBar == null)
          {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
          }
        return seekBar;
      }

    /**
     * Prefers what the cache knows about uri and falls back to defaultStatus only when the cache
     * reports NONE or is not bound. Example: a downloaded episode that starts playing shows
     * DOWNLOADED, not PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus)
      {
        CacheItem.CacheStatus cs = audioCacheService != null ?
                audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (cs != CacheItem.CacheStatus.NONE)
          {
            return cs;
          }
        else
          {
            return defaultStatus;
          }
      }

    /**
     * Color.WHITE works as a request to derive the tint from the toolbar theme. If the theme
     * attribute resolves to 0, tintColor keeps its previous value. Any other color is used as
     * given.
     */
    private void applyTint(int newTint)
      {
        if (newTint == Color.WHITE)
          {
            int eachToolbarColorAttr = ThemeUtils.resolveAttribute(Podcast12444_Episode.this, R.attr.toolbar_theme);
            if (eachToolbarColorAttr != 0)
              {
                newTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Podcast12444_Episode.this, eachToolbarColorAttr));
                tintColor = newTint;
              }
          }
        else
          {
            tintColor = newTint;
          }

        // The same tint goes to the play and pause icons through an SRC_IN color filter and to
        // every text view of the controls and header, so they stay readable on the toolbar-colored
        // background.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null)
          {
            playButtonView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
          }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null)
          {
            pauseButtonView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
          }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
          {
            currentTimeView.setTextColor(tintColor);
          }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
          {
            statusTextView.setTextColor(tintColor);
          }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
          {
            totalTimeView.setTextColor(tintColor);
          }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
          {
            trackTextView.setTextColor(tintColor);
          }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null)
          {
            dateTextView.setTextColor(tintColor);
          }
      }

    /**
     * startService comes first, so the service keeps running after this screen unbinds. A new bind
     * is made only when none is live. An already-bound service gets no second onServiceConnected,
     * so the progress UI is refreshed directly.
     */
    private void connectAudioService(Intent serviceIntent)
      {
        startService(serviceIntent);
        if (!serviceBound)
          {
            serviceBinding = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
          }
        else
          {
            updateProgressUi();
          }
      }

    /**
     * Skips ids already in the menu, since some paths in onCreateContextMenu ask for the same item
     * twice (pause and stop appear in both branches).
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int id, int titleId)
      {
        if (contextMenu.findItem(id) == null)
          {
            contextMenu.add(Menu.NONE, id,
                    Menu.NONE, titleId);
          }
      }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheStatus cacheStatus)
      {
        if (statusView == null)
          {
            statusView = (TextView) findViewById(R.id.status_text);
          }
        if (statusView != null)
          {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
                    cacheStatus == CacheItem.CacheStatus.READY)
              {
                statusView.setText("");
              }
            else
              {
                statusView.setText(cacheStatus.getLabel(this));
              }
            }
      }

    /**
     * Starts this episode in one of several ways. The playlist index must be accepted first, then
     * the service receives the playlist, and the item type and cache state decide between playing
     * directly, streaming and downloading. Each play path first saves the seek bar position into
     * the cache and passes it as SEEK_TO, so playback resumes where the bar shows.
     */
    private void playCurrentTrack(PlayerType type)
      {
        // setCurrentIndex returning false ends the call before the service is touched.
        if (playlist == null || !playlist.setCurrentIndex(trackIndex))
          {
            return;
          }
        if (audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
          }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
          {
            return;
          }
        // Local files and assets play straight away with no cache involvement beyond saving the
        // position.
        if (item.isLocal() || item.isAsset())
          {
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekPosition);
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            connectAudioService(intent);
            return;
          }
        // Live streams, and any item that is neither local, asset nor remote, are not started by
        // this method.
        if (item.type.isLiveStream() || !item.isRemote())
          {
            return;
          }
        if (audioCacheService == null)
          {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
          }
        // A cached copy plays from the cache. The status reads STREAMING only if the service is
        // already streaming this same item, otherwise PLAYING.
        if (audioCacheService.isAvailable(item.uri))
          {
            // Already in the cache, play the local copy
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            connectAudioService(intent);
            return;
          }
        // In stream mode an uncached item plays over the network. The status reads PLAYING only if
        // the service is already playing this item from the cache.
        if (type == PlayerType.STREAM)
          {
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            connectAudioService(intent);
            return;
          }
        // Any other mode downloads first. download is called with true, and the context-menu path
        // pairs that flag with an autoplay intent, which suggests playback starts when the
        // download ends. canDownload skips items already queued, downloading, downloaded or
        // playing.
        if (canDownload(item.uri))
          {
            // Download first, playback starts from the cache
            String url = item.uri;
            if (url != null && url.length() > 0)
              {
                if (StorageUtils.isExternalStorageAvailable())
                  {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.download(url, true))
                      {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                      }
                  }
                else
                  {
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                  }
              }
          }
      }

    /**
     * Only one of play and pause is visible at a time, and a tap on the surrounding buttons layout
     * does the same as the visible button.
     */
    private void updatePlayPauseButtons(boolean playing)
      {
        if (playButton == null)
          {
            playButton = (ImageButton) findViewById(R.id.play);
          }
        if (pauseButton == null)
          {
            pauseButton = (ImageButton) findViewById(R.id.pause);
          }
        if (buttonsLayout == null)
          {
            buttonsLayout = findViewById(R.id.buttons);
          }
        if (buttonsLayout != null)
          {
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
          }
        if (playButton != null)
          {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
          }
        if (pauseButton != null)
          {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
          }
      }

    /**
     * Without a cache service nothing can be downloaded. Otherwise any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows it, including NONE, ERROR and CANCELLED.
     */
    private boolean canDownload(String url)
      {
        if (audioCacheService == null)
          {
            return false;
          }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
      }

    /**
     * Switches the screen to the episode at itemIndex and refreshes every part of it. An index
     * with no item (including -1) leaves everything as it was.
     */
    private void showTrack(int itemIndex)
      {
        if (playlist == null)
          {
            return;
          }
        AudioItem item = playlist.getItem(itemIndex);
        if (item == null)
          {
            return;
          }
        // trackIndex is set before anything else, because getCurrentUrl and the helpers called
        // below read it to find the episode.
        trackIndex = itemIndex;
        String title = item.title;
        String description = item.description;
        final String dateString;
        if (item.date == null || item.date.length() <= 0)
          {
            dateString = "";
          }
        else
          {
            Date date = DateParser.parse(item.date);
            Date today = new Date();
            // A parseable date is shown relative to now with abbreviated words, counted at minute
            // precision. An unparseable date is shown as the raw string.
            dateString = (date != null) ? DateUtils.getRelativeTimeSpanString(
                    date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString() : item.date;
          }
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null)
          {
            titleTextView.setText(title);
          }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        // Show track number
        String trackNumberText;
        if (trackIndex != -1 && playlist != null)
          {
            // The visible number starts at one. Example: trackIndex 0 in a 12-item playlist passes
            // 1 and 12 to the x_of_y string.
            trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null)
              {
                trackTextView.setText(trackNumberText);
                trackTextView.setVisibility(View.VISIBLE);
              }
            }
        else if (trackTextView != null)
          {
            trackTextView.setVisibility(View.GONE);
          }
        // Show episode date
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0)
          {
            if (dateTextView != null)
              {
                dateTextView.setText(dateString);
                dateTextView.setVisibility(View.VISIBLE);
              }
          }
        else if (dateTextView != null)
          {
            dateTextView.setVisibility(View.GONE);
          }
        // Show episode description
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null)
          {
            descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
          }
        // Show artist
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistName = "";
        if (artistName.length() > 0)
          {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null)
              {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
              }
            }
        else
          {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
          }
        updateCacheStatus(item.uri);
        // The download progress bar stays up only while this episode is DOWNLOADING, so switching
        // tracks does not leave another episode's bar showing.
        if (getCacheStatus(item.uri) !=
                CacheItem.CacheStatus.DOWNLOADING)
          {
            hideDownloadProgress();
          }
        if (item.duration > 0)
          {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
          }
        // The bar is cleared first, so a track with no saved position shows 0:00 instead of the
        // previous episode's time.
        resetProgress();
        restoreCachedPosition(item.uri);
        updateGotoItemVisibility();
        updateDownloadMenuItems();
        // Matches the play/pause buttons, blinking and status to the service after the track
        // switch.
        syncWithService();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
      }

    /**
     * True when the service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying()
      {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
      }

    private boolean isDownloading(String uri)
      {
        if (audioCacheService == null)
          {
            return false;
          }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
      }

    /**
     * Compares the playlist's current index with the shown track. The service state is not
     * checked, unlike isPlayingCurrentTrack.
     */
    private boolean isCurrentTrack()
      {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
      }

    /**
     * Used by onPrepareOptionsMenu and the context menu so that "cancel" is offered for a queued
     * download as well as a running one.
     */
    private boolean isQueuedOrDownloading(String uri)
      {
        if (audioCacheService == null)
          {
            return false;
          }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
      }

    /**
     * True only when the service holds this playlist and its track index is the one shown. Pause
     * and stop actions require this.
     */
    private boolean isPlayingCurrentTrack()
      {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
      }

    /**
     * Null and empty names never match, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentItem(String uri)
      {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
      }

    private CacheItem.CacheStatus getCacheStatus(String uri)
      {
        return audioCacheService != null ? audioCacheService.getStatus(uri) :
                CacheItem.CacheStatus.NONE;
      }

    /**
     * Pause is sent only when the service is on this track. PAUSED is written to the cache before
     * the PAUSE intent, so cache readers see it even before the service broadcasts.
     */
    private void pausePlayback()
      {
        boolean isCurrentPlaylist = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
        if (isCurrentTrack)
          {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
          }
      }

    /**
     * Without a seek bar the position is 0, so playback then starts from the beginning.
     */
    private int getSeekPosition()
      {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
      }

    private void setStatusMessage(String message)
      {
        if (statusView == null)
          {
            statusView = (TextView) findViewById(R.id.status_text);
          }
        if (statusView != null)
          {
            statusView.setText(message);
          }
      }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers compare
     * it with non-empty broadcast URIs, so it matches nothing.
     */
    private String getCurrentUrl()
      {
        if (playlist != null)
          {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
              {
                return item.uri;
              }
            }
        return "";
      }

    /**
     * Does nothing when the cache service is not bound, leaving the previous status text in place.
     */
    private void updateCacheStatus(String uri)
      {
        if (audioCacheService != null)
          {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
          }
      }

    private void hideDownloadProgress()
      {
        if (downloadProgress == null)
          {
            downloadProgress = (ProgressBar) findViewById(
                    R.id.download_progress);
          }
        if (downloadProgress != null)
          {
            downloadProgress.setVisibility(View.GONE);
          }
      }

    /**
     * Only a positive saved position moves the bar, so a track with no saved progress keeps
     * whatever resetProgress set.
     */
    private void restoreCachedPosition(String uri)
      {
        if (audioCacheService != null)
          {
            int cachedPosition = audioCacheService.getProgress(uri);
            if (cachedPosition > 0)
              {
                if (getSeekBar() != null)
                  {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTime(TimeFormatter.formatTime(cachedPosition));
                  }
                }
            }
      }

    /**
     * The "go to current track" item shows when the service plays this playlist on a different
     * track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItemVisibility()
      {
        if (gotoCurrentTrackItem == null)
          {
            return;
          }
        boolean oldVisible = gotoCurrentTrackItem.isVisible();
        boolean newVisible = audioService != null && trackIndex != -1 &&
                isPlaylistPlaying() && !isCurrentTrack();
        if (oldVisible != newVisible)
          {
            gotoCurrentTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
          }
      }

    private void setTotalTime(String totalTime)
      {
        if (totalTimeView == null)
          {
            totalTimeView = (TextView) findViewById(R.id.time_total);
          }
        if (totalTimeView != null)
          {
            totalTimeView.setText(totalTime);
          }
      }

    /**
     * Keeps the download, cancel and delete items in line with the cache state of the shown
     * episode. Each item is compared with its current visibility, and the menu is invalidated only
     * when at least one changed. Invalidation runs onPrepareOptionsMenu, which recomputes these
     * items as well.
     */
    private void updateDownloadMenuItems()
      {
        // Without a cache service or a playlist nothing can be decided, so all three items are
        // hidden.
        if (audioCacheService == null || playlist == null)
          {
            // Hide download menu items
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible())
              {
                downloadItem.setVisible(false);
                changed = true;
              }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
              {
                cancelDownloadItem.setVisible(false);
                changed = true;
              }
            if (deleteItem != null && deleteItem.isVisible())
              {
                deleteItem.setVisible(false);
                changed = true;
              }
            if (changed)
                supportInvalidateOptionsMenu();
            return;
          }

        String url = getCurrentUrl();
        boolean changed = false;
        AudioItem item = playlist.getItem(trackIndex);
        // Downloadable means remote and not yet in the cache. Delete is the opposite: remote and
        // cached.
        boolean isDownloadable = item != null && item.isRemote() &&
                !audioCacheService.isAvailable(url);
        if (downloadItem != null)
          {
            boolean oldVisible = downloadItem.isVisible();
            boolean newVisible = isDownloadable && canDownload(url);
            if (oldVisible != newVisible)
              {
                downloadItem.setVisible(newVisible);
                changed = true;
              }
            }
        if (cancelDownloadItem != null)
          {
            boolean oldVisible = cancelDownloadItem.isVisible();
            // Here cancel is offered only while DOWNLOADING. onPrepareOptionsMenu also offers it
            // while QUEUED.
            boolean newVisible = isDownloadable && isDownloading(url);
            if (oldVisible != newVisible)
              {
                cancelDownloadItem.setVisible(newVisible);
                changed = true;
              }
            }
        if (deleteItem != null)
          {
            boolean oldVisible = deleteItem.isVisible();
            boolean newVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUrl());
            if (oldVisible != newVisible)
              {
                deleteItem.setVisible(newVisible);
                changed = true;
              }
            }
        if (changed)
            supportInvalidateOptionsMenu();
      }

    private void setCurrentTime(String time)
      {
        if (currentTimeView == null)
          {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
        if (currentTimeView != null)
          {
            currentTimeView.setText(time);
          }
      }

    /**
     * Pulls the current service state into the screen, for use after a track switch when no
     * broadcast has arrived yet. The state-to-status mapping matches the STATE_CHANGED branch of
     * AudioServiceReceiver.
     */
    private void syncWithService()
      {
        if (audioService == null)
          {
            return;
          }
        if (!isPlayingCurrentTrack())
          {
            // The service is on another track; this one shows as not playing.
            updatePlayPauseButtons(false);
            stopBlink();
            return;
          }
        // Buttons follow isPlaying, so a paused or preparing service shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheStatus cs;
        if (state == AudioService.PlaybackState.Playing)
          {
            updateProgressUi();
            stopBlink();
            cs = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
          }
        else if (state == AudioService.PlaybackState.Paused)
          {
            startBlink();
            cs = CacheItem.CacheStatus.PAUSED;
          }
        else if (state == AudioService.PlaybackState.Stopped)
          {
            resetProgress();
            stopBlink();
            cs = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
          }
        else if (state == AudioService.PlaybackState.Preparing)
          {
            stopBlink();
            if (playlist != null)
              {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                  {
                    setStatusMessage(getString(R.string.buffering));
                  }
                }
            return;
          }
        else
          {
            return;
          }
        showCacheStatus(cs);
      }

    /**
     * Clears the bar and the time label, looking up the bar first if onStop cleared it.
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
     * Fills in the seek bar from the service, or from the cache when the service is not on this
     * track. Each call also installs a new seek listener and sets the play/pause buttons. onStart
     * and onServiceConnected call it, and the Playing state does too, which is also how the
     * once-a-second progressUpdater gets started.
     */
    private void updateProgressUi()
      {
        // The bar is always looked up again here, not only when the field is null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
          {
            return;
          }
        boolean isCurrentPlaylist = playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
        // Live values are used only when the service has prepared this track. Otherwise the bar
        // falls back to the cached position for the shown episode.
        if (audioService.isPrepared() && isCurrentTrack)
          {
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0)
              {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
              }
            else
              {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
              }
            int duration = audioService.getDuration();
            // A duration of 0 or less shows as 0:00 instead of being formatted.
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying())
              {
                seekBar.postDelayed(progressUpdater, 1000);
              }
            }
        else
          {
            // Set current position from cache
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null)
              {
                int cachedPosition = audioCacheService.getProgress(item.uri);
                if (cachedPosition > 0)
                  {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTime(TimeFormatter.formatTime(cachedPosition));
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
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
              {
                // Only drags by the user are handled. Programmatic setProgress calls from the
                // updater and receivers are ignored, which stops them from seeking the player back
                // to itself.
                if (fromUser && audioService != null)
                  {
                    boolean isCurrentPlaylist = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                    // The player seeks only when it is on this track. Otherwise the drag just
                    // moves the position that the next play will start from, by storing it in the
                    // cache.
                    if (isCurrentTrack)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentUrl(), progress);
                  }
              }

            public void onStartTrackingTouch(SeekBar seekBar)
              {
              }

            public void onStopTrackingTouch(SeekBar seekBar)
              {
              }
          });
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
      }

    /**
     * The blink keeps running until stopBlink.
     */
    private void startBlink()
      {
        if (blinker != null)
          {
            blinker.start();
          }
      }

    private void stopBlink()
      {
        // Skipped while the time label has never been looked up, since there is nothing to make
        // visible again.
        if (blinker != null && currentTimeView != null)
          {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
      }

    @Override
    public void onBackPressed()
      {
        finish();
        super.onBackPressed();
      }

    /**
     * Handles long-press actions. The ids are the ones added in onCreateContextMenu. Cases 15 and
     * 14, and case 11 when it finds an item, break out of the switch to log a Play event. The
     * other cases return without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
      {
        switch (item.getItemId())
          {
            // Download and play: the cache gets a PendingIntent to start playback once the
            // download is complete. A fresh request code from RequestCodes keeps it from being
            // merged with an earlier PendingIntent for the same target. Without a bound cache the
            // same request goes as a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null)
                  {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                      {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast12444.getPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null)
                          {
                            audioCacheService.startDownload(getCurrentUrl(), false, true, intent);
                          }
                        else
                          {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                          }
                        break;
                      }
                    }
                return true;
            // Download only, with autoplay false, through the bound service or a DOWNLOAD intent.
            case 12:
                if (audioCacheService != null)
                  {
                    audioCacheService.download(getCurrentUrl(), false);
                  }
                else
                  {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                  }
                return true;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUrl());
                return true;
            // 15 plays using the preferred mode and 14 forces streaming.
            case 15:
                playCurrentTrack(playerType);
                break;
            case 14:
                playCurrentTrack(PlayerType.STREAM);
                break;
            case 16:
                if (isPlayingCurrentTrack())
                  {
                    pausePlayback();
                  }
                return true;
            case 17:
                if (isPlaylistPlaying())
                  {
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                  }
                return true;
            // Rewind works on whichever track the service is playing in this playlist. The stored
            // progress of that item is reset too, and the seek bar only when the shown track is
            // that item.
            case 18:
                if (isPlaylistPlaying())
                  {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                      {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                      }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                      {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                      }
                  }
                return true;
            case 19:
                if (audioCacheService != null)
                  {
                    audioCacheService.deleteDownload(getCurrentUrl());
                  }
                else
                  {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                  }
                return true;
            default:
                return super.onContextItemSelected(item);
          }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12444");
        return true;
      }

    /**
     * Builds the views and works out which track to show. The services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12444_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
          {
            // The controls layout is inflated into the stub. Passing NO_ID lets the inflated root
            // keep its own id, so findViewById(R.id.music_controls) in onToolbarSwatchReady finds
            // it.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
          }
        if (playButton == null)
          {
            playButton = (ImageButton) findViewById(R.id.play);
          }
        if (playButton != null)
          {
            playButton.setOnClickListener(playClickListener);
            // Context menus are registered on play, pause and the buttons layout, so a long press
            // on any of them opens the episode actions.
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
        if (buttonsLayout == null)
          {
            buttonsLayout = findViewById(R.id.buttons);
          }
        if (buttonsLayout != null)
          {
            registerForContextMenu(buttonsLayout);
          }
        if (podcastId == -1)
          {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12444");
          }

        if (savedInstanceState != null)
          {
            // On recreation the saved index wins, and onStart shows it once the playlist is
            // loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
          }
        // The intent's TRACK_INDEX is used only when no track index has been restored.
        if (playlist != null && trackIndex == -1)
          {
            Intent intent = getIntent();
            if (intent != null)
              {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast12444_PlaylistManager.getPlaylist();
                showTrack(index);
              }
            }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Color.WHITE makes applyTint take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyTint(Color.WHITE);
      }

    /**
     * Builds the long-press menu from the current state. Items ids 15, 16 and 17 (play, pause,
     * stop) appear for local or already-cached episodes. Download, cancel and stream items appear
     * for remote episodes that are not cached. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
          {
            return;
          }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a cache service or playlist, only the header title is set.
        if (audioCacheService == null || playlist == null)
          {
            return;
          }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isRemote() || audioCacheService.isAvailable(getCurrentUrl()))
          {
            if (audioService == null)
              {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
              }
            else
              {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
          }
        else
          {
            // Track can be downloaded
            if (downloadEnabled && canDownload(getCurrentUrl()))
              {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
              }
            if (isQueuedOrDownloading(getCurrentUrl()))
              {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
              }
            // Track can be streamed
            String url = getCurrentUrl();
            CacheItem.CacheStatus cacheStatus = (audioCacheService != null) ? audioCacheService.getStatus(url) :
                CacheItem.CacheStatus.ERROR;
            // Streaming is offered only when the episode is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canBeStreamed = audioCacheService != null &&
                cacheStatus != CacheItem.CacheStatus.STREAMING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                cacheStatus != CacheItem.CacheStatus.PLAYING &&
                cacheStatus != CacheItem.CacheStatus.PAUSED;
            if (canBeStreamed)
              {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
              }
            // Track can be controlled
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        // Rewind appears only when the bar is past the start.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        if (audioCacheService.isAvailable(getCurrentUrl()))
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
      }

    /**
     * Inflates the options menu and keeps references to the items that the update methods toggle
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
      {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
          {
                  MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
              {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                  {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                  }
                }
            }
        else
          {
            menu.removeItem(R.id.share);
          }
        return super.onCreateOptionsMenu(inflater, menu, true);
      }

    @Override
    public void onDelayedAdLoad()
      {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      }

    @Override
    public void onDestroy()
      {
        super.onDestroy();
      }

    /**
     * Delivered when the activity is brought forward with a new intent. setIntent makes later
     * getIntent calls see it, the playlist is reloaded from the manager, and a valid TRACK_INDEX
     * switches the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent)
      {
        if (intent != null)
          {
            setIntent(intent);

            Playlist newPlaylist = Podcast12444_PlaylistManager.getPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            // This local shadows the trackIndex field. The field changes only through showTrack.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
          }
      }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
      {
        Intent settingsIntent;
        switch (item.getItemId())
          {
            case R.id.preferences:
                settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUrl());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                  {
                    audioCacheService.deleteDownload(getCurrentUrl());
                  }
                else
                  {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                  }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                  {
                    audioCacheService.download(getCurrentUrl(), false);
                  }
                else
                  {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                  }
                return true;
            // Jumps to the track the playlist reports as current, which after playlist adoption is
            // the track the service is playing. It shows a toast when there is none or when there
            // is no playlist.
            case R.id.goto_current_track:
                if (playlist != null)
                  {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                      {
                        showTrack(trackIndex);
                      }
                    else
                      {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                      }
                    }
                else
                  {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                return true;
            // Same rewind as context-menu case 18.
            case R.id.rewind:
                if (isPlaylistPlaying())
                  {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                      {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                      }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                      {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                      }
                  }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying())
                  {
                    startService(new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                  }
                return true;
            // Shares a one-line text: the title, then artist, album and date in parentheses as far
            // as present, then the episode URI. Example: title "Ep 1", artist "A" and album "B"
            // give "Ep 1 (A, B) " followed by the URI. With a playlist but no item at trackIndex,
            // the shared title is an empty message rather than the activity title.
            case R.id.share:
                String message = "";
                String activityTitle = getTitle().toString();

                if (playlist != null)
                  {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null)
                      {
                        String name = currentTrack.title;
                        String artist = currentTrack.artist;
                        String album = currentTrack.album;
                        String date = currentTrack.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate)
                          {
                            name += " (";
                            if (hasArtist)
                              {
                                name += artist;
                                if (hasAlbum)
                                    name += ", " + album;
                                if (hasDate)
                                  {
                                    // The date is added only when DateParser can read it,
                                    // formatted as an abbreviated calendar date.
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        name += ", " +
                                                DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                  }
                              }
                            else if (hasAlbum)
                              {
                                name += album;
                                if (hasDate)
                                  {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        name += ", " +
                                                DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                  }
                              }
                            else if (hasDate)
                              {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null)
                                    name += DateUtils.formatDateTime(this, dateValue.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                              }
                            name += ")";
                          }
                        message = name + " ";
                        message += currentTrack.uri;
                      }
                    activityTitle = message;
                  }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, activityTitle));
                startActivity(sharingIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
          }
      }

    @Override
    public void onPause()
      {
        super.onPause();
      }

    /**
     * Decides final visibility each time the menu is prepared. Download items additionally require
     * downloadEnabled, which updateDownloadMenuItems does not check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
      {
        if (gotoCurrentTrackItem != null)
          {
            if (playlist == null || audioService == null)
              {
                gotoCurrentTrackItem.setVisible(false);
              }
            else
              {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                // "Go to current track" shows when the service holds this playlist, a current
                // index exists and it differs from the shown track.
                gotoCurrentTrackItem.setVisible(isCurrentPlaylist && playlistIndex != -1 && playlistIndex != this.trackIndex);
              }
            }
        if (downloadEnabled && audioCacheService != null && playlist != null)
          {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() &&
                    !audioCacheService.isAvailable(url);
            if (downloadItem != null)
              {
                downloadItem.setVisible(isDownloadable && canDownload(url));
              }
            if (cancelDownloadItem != null)
              {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
              }
            if (deleteItem != null)
              {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUrl()));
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
        // The "Track" key is read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
      }

    /**
     * Loads the playlist and shows the track, binds both services and registers the receivers.
     * onStop undoes each step, so this runs again in full after every stop.
     */
    @Override
    public void onStart()
      {
        super.onStart();

        if (playlist == null)
          {
            playlist = Podcast12444_PlaylistManager.getPlaylist();
          }
        if (playlist != null)
          {
            int index;
            // The index restored or already shown comes first, then the launching intent's
            // TRACK_INDEX.
            if (trackIndex != -1)
              {
                showTrack(trackIndex);
              }
            else if (getIntent() != null && (index = getIntent().getIntExtra("TRACK_INDEX", -1)) != -1)
              {
                showTrack(index);
              }
            }
        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started. connectAudioService starts it when
        // playback is requested, so it keeps running after this screen unbinds.
        if (!serviceBound && !serviceBinding)
          {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
          }
        if (!cacheBound && !cacheBindRequested)
          {
            // The cache service is started as well as bound, so it keeps running after the unbind
            // in onStop. BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
          }
        else if (cacheBound && audioCacheService != null)
          {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12444_cache.dat");
          }

        // Receivers are created only when null. onStop unregisters them and sets them back to
        // null, so each start registers exactly one of each.
        if (audioServiceReceiver == null)
          {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
          }
        if (fileDownloaderReceiver == null)
          {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
          }
        if (audioCacheServiceReceiver == null)
          {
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
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
          }
        // If the audio service is not connected yet this returns early, and onServiceConnected
        // calls it again.
        updateProgressUi();
      }

    /**
     * Saves the cache, then unbinds both services and unregisters the receivers. The flags are
     * reset so onStart binds again.
     */
    @Override
    public void onStop()
      {
        super.onStop();

        // requestCacheSave is called while audioCacheService still holds the bound instance; the
        // reference is cleared below.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (serviceBound)
          {
            unbindService(audioServiceConnection);
            serviceBinding = false;
            serviceBound = false;
            audioService = null;
          }
        if (cacheBound)
          {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        if (audioCacheServiceReceiver != null)
          {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
          }

        // Cleared so the lazy lookups fetch fresh views after the screen is started again.
        statusView = null;
        seekBar = null;
      }

    /**
     * A white toolbar color is ignored for the backgrounds, so the controls keep their previous
     * color. The text color always goes to applyTint, and white there again means "resolve from
     * the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int eachToolbarColor, int eachToolbarTextColor)
      {
        if (eachToolbarColor != Color.WHITE)
          {
            toolbarColor = eachToolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
          }
        applyTint(eachToolbarTextColor);
      }

    /**
     * Supplies the layout that holds the music_controls stub inflated in onCreate.
     */
    @Override
    protected void setContentView()
      {
        setContentView(R.layout.audio_episode_main);
      }
  }
