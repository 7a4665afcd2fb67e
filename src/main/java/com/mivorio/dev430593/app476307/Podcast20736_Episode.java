/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it through a bound playback service and a bound audio cache service. onStart loads the
 * playlist, shows the track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them and drops cached views. Most state is keyed
 * by the pair playlist and trackIndex: getCurrentUri turns them into the URI that every broadcast,
 * status lookup and menu decision is compared against. Status text, the seek bar, the play and
 * pause buttons and the options and context menus are all recomputed from the two services each
 * time a broadcast or user action changes playback or cache state.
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

import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Episode detail screen built on MivorioActivity; the parent supplies the toolbar, content view
 * hook, analytics naming and delayed ad loading that the overrides near the end of the class feed.
 */
public class Podcast20736_Episode
    extends MivorioActivity {

  /**
   * Reacts to playback service broadcasts; it is registered in onStart and unregistered in onStop,
   * so it only runs while the screen is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
        String audioStateText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
        // Only a state change from player type 2, the value this screen sends in its own play
        // intents, for the item at this screen's track index updates the controls in detail; any
        // other combination falls through to the reset branch below.
        if ((playerType == 2) &&
            (playlist != null) &&
            (audioItem != null) &&
            (playlist.getCurrentIndex() == trackIndex) &&
            (audioItem.isSameAs(playlist.getCurrentItem()))) {
          // Enum.valueOf throws when the extra is null or names no PlaybackState constant, so the
          // sender must put an exact constant name in the STATE extra.
          AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(audioStateText);

          // Update the UI
          updatePlayButtons(playerState == AudioService.PlaybackState.Playing);
          if (playerState == AudioService.PlaybackState.Playing) {
            syncSeekBar();
            startBlinking();
            // resolveCacheState prefers the cache's own status for this URI and falls back to
            // PLAYING only when the cache reports NONE or is not bound.
            setStatusState(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
            updateGotoItem();
          } else if (playerState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusState(CacheStatus.PAUSED);
          } else if (playerState == AudioService.PlaybackState.Stopped) {
            // A stopped track shows position zero; the saved progress is not restored here, unlike
            // the branch for other tracks below.
            resetSeekBar();
            startBlinking();
            setStatusState(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
          } else if (playerState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if ((item != null) && (item.isRemote())) {
                // The buffering message is shown only for remote items that are not already in the
                // cache, since cached files need no network buffering.
                if ((audioCacheService == null) || (!audioCacheService.isAvailable(item.uri))) {
                  setStatusMessage(getString(com.mivorio.dev430593.app476307.R.string.buffering));
                }
              }
            }
          }
        } else {
          // A state change for another player, another track or another item shows this screen as
          // not playing, at its saved position.
          resetSeekBar();
          // Puts back the cache's saved position for the shown track after the reset, so switching
          // away keeps this episode's last position visible.
          restoreProgress(getCurrentUri());
          updatePlayButtons(false);
          startBlinking();
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
        // Get fields from intent
        String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");

        // isCurrentUri rejects null and empty names, so position updates for an unknown file, or
        // arriving while no track is shown, are ignored.
        if (isCurrentUri(file)) {
          int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (audioCacheService != null) {
            // Storing every position update in the cache keeps the saved progress current, which
            // restoreProgress and syncSeekBar read back later.
            audioCacheService.setProgress(file, position);
          }
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for the now playing text
      } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
        // A missing index extra yields -1, which showTrack ignores because getItem finds no item
        // for it.
        int newTrack = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
        // The screen follows track changes only while its own playlist is the one loaded in the
        // service; changes in another playlist leave the shown episode alone.
        if (newTrack != trackIndex && isPlaylistActive()) {
          showTrack(newTrack);
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
        // Show the error state while connected to the audio service
        if (mAudioService != null) {
          // Errors are reported only while bound, so a broadcast arriving before the service
          // connects does not overwrite the status line.
          setStatusState(CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Reacts to audio cache broadcasts; apart from LOADED, each action is acted on only when its URI
   * extra equals the URI of the track being shown.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
        // Refresh the download menu items once one of the cache files has loaded
        String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
        // These two names are the ones the cache connection sets as current and preloads, so only
        // their loads can change which download entries apply.
        if ((filename != null) && ((filename.equals("audio_cache.dat")) ||
            (filename.equals("Podcast20736_cache.dat")))) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        // A missing or empty URI extra is ignored, which also avoids matching the empty string
        // getCurrentUri returns when no track is shown.
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            hideDownloadProgress();
            updateMenuItems();
            setStatusState(CacheStatus.DOWNLOADED);
            // Records the DOWNLOADED status in the cache, with the live playback position when
            // this track is loaded in the service.
            markAsDownloaded(fromUri);
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            // The deleted message stays for 4500 ms, after which the runnable below replaces it
            // with the real status.
            setStatusMessage(context.getString(com.mivorio.dev430593.app476307.R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  // Status priority after the delay: playing, then paused, then whatever the cache
                  // reports; with no cache bound the message is left as it was, but the menu is
                  // still refreshed.
                  if (mAudioService != null) {
                    if (mAudioService.isPlaying()) {
                      setStatusState(CacheStatus.PLAYING);
                    } else if (mAudioService.isPaused()) {
                      setStatusState(CacheStatus.PAUSED);
                    } else if (audioCacheService != null) {
                      setStatusState(audioCacheService.getStatus(getCurrentUri()));
                    }
                  } else {
                    if (audioCacheService != null) {
                      setStatusState(audioCacheService.getStatus(getCurrentUri()));
                    }
                  }
                  updateMenuItems();
                }
              }, 4500);
            }
            // The toast appears at once even when no handler exists to restore the status later.
            Toast.makeText(Podcast20736_Episode.this, context.getString(com.mivorio.dev430593.app476307.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            // A cancelled download changes which of download and cancel apply, so the menu is
            // refreshed along with the status.
            setStatusState(CacheStatus.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            // A non-empty error text from the cache is shown formatted; without one the generic
            // ERROR label is used.
            String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              setStatusMessage(context.getString(com.mivorio.dev430593.app476307.R.string.error_message, errorMessage));
            } else {
              setStatusState(CacheStatus.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        if ((file != null) && (file.length() > 0)) {
          String currentUri = getCurrentUri();
          if (file.equals(currentUri)) {
            String statusText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
            if ((statusText != null)) {
              // valueOf throws when the status text names no CacheStatus constant, so senders must
              // use exact constant names.
              CacheStatus status = CacheStatus.valueOf(statusText);
              setStatusState(status);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Created when the activity is constructed, so it posts to that thread's looper; it runs the
   * delayed status restore after a deletion.
   */
  private Handler handler = new Handler();

  /**
   * Set only by the playback service connection and cleared on disconnect or in onStop; every use
   * checks it for null first.
   */
  private AudioService mAudioService;
  /**
   * True between a successful connect and onStop or a disconnect; launchPlayerService and onStart
   * use it to decide whether to bind again.
   */
  private boolean mAudioServiceReady;
  private AudioServiceReceiver mAudioServiceReceiver;

  /**
   * Set by the cache connection and cleared in onStop; most cache-dependent code falls back to
   * doing nothing, or to sending an intent, when it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * cacheBound and cacheConnecting together keep onStart from binding the cache service a second
   * time while a bind is pending or active.
   */
  private boolean cacheBound;
  private boolean cacheConnecting;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Background colour taken from the toolbar swatch; it is applied to the controls and header only
   * when a swatch colour other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * Tint for the play and pause icons and the time and status texts until applyColors resolves one
   * from the toolbar theme or swatch.
   */
  private int toolbarTextColor = 0xDFFFFFFF;
  /**
   * The four menu items are looked up once in onCreateOptionsMenu and then shown or hidden in
   * place by updateGotoItem, updateMenuItems and onPrepareOptionsMenu.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  private TextView statusText;
  private SeekBar seekBar;
  private LocalBroadcastManager localBroadcastManager;
  private TextView totalTimeText;
  private TextView currentTimeText;
  /**
   * -1 means the index has not been looked up yet; onCreate fills it once and showTrack uses it to
   * name the analytics category.
   */
  int analyticsCategory = -1;

  /**
   * The playlist shown here; it can be replaced by the playback service's own instance when both
   * hold the same playlist, so that both share one current index.
   */
  private Playlist playlist;

  /**
   * Holds the current index of the audio track to be displayed.
   */
  private int trackIndex = -1;

  /**
   * When false, onCreateOptionsMenu removes the share item from the menu.
   */
  private boolean shareEnabled = false;
  /**
   * Static, so the value is shared by every instance of this screen; it gates the download entries
   * in both the options and context menus.
   */
  private static boolean downloadsEnabled;

  /**
   * Play mode from the podcast preferences, reloaded in each onStart; STREAM plays remote episodes
   * without downloading them first.
   */
  private PlayerType mPlayerMode = PlayerType.STREAM;

  /**
   * Starts the shown track in the preferred play mode and logs a play event.
   */
  final class PlayClickListener implements android.view.View.OnClickListener {
    @Override
    public void onClick(View view) {
      playTrack(mPlayerMode);

      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast20736");
    }
  }

  /**
   * Pauses only if the playback service is on this screen's playlist and track; see pausePlayback.
   */
  final class PauseClickListener implements android.view.View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  // View for play/pause buttons
  private View buttonsView;
  /**
   * The play and pause buttons swap visibility with the play state, and the surrounding buttons
   * view swaps between the two listeners below.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Looks the seek bar up lazily because onStop clears the field; callers must still check for
   * null when the layout has no seek bar.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Marks that a bind is already under way, so onStart does not bind again before the connection
   * callback arrives; onStop clears it with the ready flag.
   */
  private boolean mAudioServiceStarted;
  /**
   * Which visibility the blinker applies on its next run; it flips on every run.
   */
  private boolean mStateBlinkOn;

  /**
   * Connection to the playback service, which decides which playlist the service plays when this
   * screen binds.
   */
  private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds only a reference to the service; if it has already been cleared the
      // method returns with the ready flag left false.
      mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (mAudioService == null) {
        return;
      }
      mAudioServiceReady = true;

      // Sync the slider value with the current play position
      syncSeekBar();

      // If the playlist being played is the playlist being viewed, keep using the same playlist
      if (playlist != null) {
        Playlist playServicePlaylist = mAudioService.getPlaylist();
        if ((playServicePlaylist != null) && (playServicePlaylist.size() != 0)) {
          // Adopting the service's own instance means later index changes made by the service are
          // seen directly through this screen's playlist.
          if (playlist.isSamePlaylist(playServicePlaylist)) {
            playlist = playServicePlaylist;
          } else {
            // Another playlist is replaced only when it is not preparing, playing or paused, so
            // binding this screen never interrupts active playback of a different playlist.
            AudioService.PlaybackState state = playServicePlaylist.state;
            if ((state != AudioService.PlaybackState.Preparing) &&
                (state != AudioService.PlaybackState.Playing) &&
                (state != AudioService.PlaybackState.Paused)) {
              // Play the selected playlist instead of the previous one
              mAudioService.setPlaylist(playlist);
              mAudioService.playerType = 2;
            }
          }
        } else {
          // Audio service not playing anything, play the selected playlist
          mAudioService.setPlaylist(playlist);
          mAudioService.playerType = 2;
        }
        // The goto item's visibility depends on which playlist the service now holds, so the
        // options menu is rebuilt.
        supportInvalidateOptionsMenu();

        // When this track is the one paused in the service, the time text stops blinking and stays
        // fixed.
        if ((mAudioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
            (mAudioService.state == AudioService.PlaybackState.Paused)) {
          AudioItem item = playlist.getCurrentItem();
          if (item != null) {
            if (item.isSameAs(mAudioService.getCurrentItem())) {
              stopBlinking();
            }
          }
        }
      } else {
        // With no playlist of its own, the screen adopts the service's playlist only when it was
        // started for player type 2 by this activity class, matched by full name or by the stored
        // name fragment.
        Playlist playServicePlaylist = mAudioService.getPlaylist();
        if ((playServicePlaylist != null) && (playServicePlaylist.size() > 0)) {
          // This is a podcast activity but there is no playlist, but there is a playlist in the play service
          int playerType = mAudioService.getPlayerType();
          if (playerType == 2) {
            String podcastName = getClass().getName();
            if (podcastName.equals(playServicePlaylist.activityClassName) ||
                podcastName.contains(playServicePlaylist.classNameFragment)) {
              playlist = playServicePlaylist;
              int newTrack = playlist.getCurrentIndex();
              showTrack(newTrack);
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing both fields makes every later call treat the service as absent until it connects
      // again.
      mAudioServiceReady = false;
      mAudioService = null;
    }
  };

  /**
   * Connection to the audio cache service; on connect it points the cache at this screen's data
   * files and restores the shown track's status and progress.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      // cacheBound is set even if the service reference turned out null, so onStop still unbinds
      // the connection.
      cacheBound = true;
      if (audioCacheService != null) {
        // Set the current file
        audioCacheService.setCurrentFile("audio_cache.dat");

        // Preload the user progress
        audioCacheService.preloadFile("Podcast20736_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateStatus(item.uri);
            boolean playing;
            // The saved progress is restored only when the service is not on this playlist and
            // track, so a live playback position is never overwritten with stored progress.
            if ((mAudioService == null) ||
                (!playlist.isSamePlaylist(mAudioService.getPlaylist())) ||
                (mAudioService.currentTrackIndex != trackIndex)) {
              playing = false;
            } else {
              playing = true;
            }
            if (!playing) {
              restoreProgress(item.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing both lets the next onStart bind again; cacheConnecting is left as it was.
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Shows the cache's status label for the given URI; does nothing while the cache service is not
   * bound.
   */
  private void updateStatus(String fullCacheKey) {
    if (audioCacheService != null) {
      setStatusState(audioCacheService.getStatus(fullCacheKey));
    }
  }

  /**
   * True only for DOWNLOADING; a QUEUED download counts as not downloading here.
   */
  private boolean isDownloading(String fullCacheKey) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(fullCacheKey);
    return status == CacheStatus.DOWNLOADING;
  }

  /**
   * A download is offered for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for
   * example PAUSED or CANCELLED return true, and an unbound cache returns false.
   */
  private boolean canDownload(String fullCacheKey) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(fullCacheKey);
    switch (status) {
      case QUEUED:
      case DOWNLOADING:
      case DOWNLOADED:
      case PLAYING:
        return false;
      default:
        return true;
    }
  }

  /**
   * Decides whether a cancel entry applies; false whenever the cache service is not bound.
   */
  private boolean isQueuedOrDownloading(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(uri);
    return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
  }

  /**
   * Compares against the playlist's own current index, which may be the service's index when the
   * two share one playlist instance.
   */
  private boolean isCurrentTrack() {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  /**
   * Returns "" when there is no playlist or trackIndex is out of range; isCurrentUri and the
   * receivers' length checks keep that empty value from matching anything.
   */
  private String getCurrentUri() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  private boolean isCurrentUri(String uri) {
    return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()));
  }

  /**
   * Progress of zero or less leaves the seek bar and time text as they were, so callers reset
   * first when they need a zero position shown.
   */
  private void restoreProgress(String uri) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(uri);
      if ((progress > 0) && (getSeekBar() != null)) {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.formatTime(progress));
      }
    }
  }

  /**
   * Reads the slider position used as the start point when playback begins; 0 when the layout has
   * no seek bar.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * True whenever the service holds this playlist at this track index, whether it is playing,
   * paused or stopped.
   */
  private boolean isTrackPlaying() {
    return (mAudioService != null) && (playlist != null) && (playlist.isSamePlaylist(mAudioService.getPlaylist())) &&
            (mAudioService.currentTrackIndex == trackIndex);
  }

  /**
   * True when the service holds this playlist, whichever track it is on; stop and rewind act only
   * in that case.
   */
  private boolean isPlaylistActive() {
    return (mAudioService != null) && (playlist != null) && (playlist.isSamePlaylist(mAudioService.getPlaylist()));
  }

  /**
   * STOPPED and READY show an empty status line; every other status shows its label from
   * CacheStatus.
   */
  private void setStatusState(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(com.mivorio.dev430593.app476307.R.id.status_text);
    }
    if (statusText != null) {
      if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Returns the cache status unless it is NONE; for example DOWNLOADED is returned as is, while
   * NONE, or an unbound cache, yields defaultState.
   */
  private CacheStatus resolveCacheState(String fullCacheKey, CacheStatus defaultState) {
    CacheStatus status = CacheStatus.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(fullCacheKey);
    }
    if (status != CacheStatus.NONE) {
      return status;
    }
    return defaultState;
  }

  /**
   * -1 marks that no live position is available; only when this track is loaded in the service is
   * the position stored together with the DOWNLOADED status.
   */
  private void markAsDownloaded(String uri) {
    int currentPostion = -1;
    if ((mAudioService != null) && (isTrackPlaying())) {
      currentPostion = mAudioService.getPosition();
    }
    if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
      if (currentPostion != -1) {
        audioCacheService.updateProgress(uri, currentPostion, CacheStatus.DOWNLOADED);
      } else {
        audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
      }
    }
  }

  /**
   * Switches the screen to the given index and redraws everything; an index with no item changes
   * nothing, trackIndex included.
   */
  private void showTrack(int newTrack) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(newTrack);
      if (item != null) {
        trackIndex = newTrack;
        String title = item.title;
        String description = item.description;

        String displayDate;
        // Parsed dates are shown relative to now; text that DateParser cannot parse is shown as it
        // is.
        if ((item.date != null) && (item.date.length() > 0)) {
          Date date = DateParser.parse(item.date);
          Date nowDate = new Date();
          if (date != null) {
            // Minute resolution with abbreviated forms, so recent episodes show a minutes-ago
            // style span rather than a full date.
            displayDate = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            displayDate = item.date;
          }
        } else {
          displayDate = "";
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
          // Indexes start at 0, so index 2 in a playlist of 10 shows as 3 of 10.
          String trackDescription = getString(R.string.x_of_y, trackIndex+1, playlist.size());
          if (trackText != null) {
            trackText.setText(trackDescription);
            trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if ((displayDate != null) && (displayDate.length() > 0)) {
          if (dateText != null) {
            dateText.setText(displayDate);
            dateText.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateText != null) {
            dateText.setVisibility(View.GONE);
          }
        }
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
          // A null description shows the no-description text instead of leaving the previous
          // episode's text in place.
          if (description != null) {
            descriptionText.setText(description);
          } else {
            descriptionText.setText(getString(R.string.no_description));
          }
        }
        TextView artistTitleView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0) {
          if (artistTitleView != null) {
            artistTitleView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(artistText);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistTitleView != null) {
            artistTitleView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        // Shows this item's cache status right away; the status stays blank while the cache
        // service is not yet bound.
        updateStatus(item.uri);
        // The download bar stays only if this item is mid-download; otherwise any bar left from
        // another episode is hidden.
        if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }
        int duration = item.duration;
        // Without a positive duration the seek bar keeps its previous maximum until syncSeekBar
        // reads the prepared track's duration.
        if (duration > 0) {
          String timeText = TimeFormatter.formatDuration(duration);
          setTotalTime(timeText);
          if (getSeekBar() != null) {
            // The item's duration is multiplied by 1000 for the slider, so a duration of 90 gives
            // a maximum of 90000.
            seekBar.setMax(duration * 1000);
          }
        }
        // Resetting before restoring guarantees a zero position when the cache holds no progress
        // for this item.
        resetSeekBar();
        restoreProgress(item.uri);
        updateGotoItem();
        updateMenuItems();
        // Re-applies the service's state, since the state broadcast for the new index may not
        // arrive again.
        refreshPlaybackState();
        getActivityTitleForAnalytics();
        // The category name comes from the index looked up in onCreate and is wrapped as "Podcast
        // (name)".
        String reportCategory = AppUtils.getActivityName(this, analyticsCategory);
        reportCategory = "Podcast (" + reportCategory + ")";
        Analytics.trackEvent(reportCategory, "Show Track", title);
      }
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  /**
   * Starts the shown track: local and asset items play directly, cached remote items play from the
   * cache, and uncached remote items stream or download depending on playMode; live streams fall
   * through all branches and nothing starts.
   */
  private void playTrack(PlayerType playMode) {
    if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
      if (mAudioService != null) {
        // Pointing the service at this playlist first makes the TRACK_INDEX extra below refer to
        // this screen's list.
        mAudioService.setPlaylist(playlist);
        mAudioService.playerType = 2;
        mAudioService.setActive(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        // Local and asset items start at the slider position, which is also saved as the item's
        // progress.
        if ((item.isLocal()) || (item.isAsset())) {
          // Local audio is played directly
          int seekPosition = getSeekPosition();
          Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
          audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
          audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, seekPosition);
          }
          setStatusState(CacheStatus.PLAYING);
          launchPlayerService(audioIntent);
        } else if ((!item.type.isLiveStream()) && (item.isRemote())) {
          if (audioCacheService != null) {
            // The status reads STREAMING if the service is already streaming this same URI,
            // otherwise PLAYING.
            if (audioCacheService.isAvailable(item.uri)) {
              // The file is available locally, so play it from the audio cache
              int seekPosition = getSeekPosition();
              Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
              audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
              audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(item.uri, seekPosition);
              CacheStatus newCacheStatus;
              if ((mAudioService != null) &&
                  (isCurrentUri(mAudioService.getCurrentItem().uri)) &&
                  (mAudioService.isStreaming())) {
                newCacheStatus = CacheStatus.STREAMING;
              } else {
                newCacheStatus = CacheStatus.PLAYING;
              }
              setStatusState(newCacheStatus);
              launchPlayerService(audioIntent);
            } else if (playMode == PlayerType.STREAM) {
              int seekPosition = getSeekPosition();
              Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
              audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
              audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(item.uri, seekPosition);
              CacheStatus newCacheStatus;
              if ((mAudioService != null) &&
                  (isCurrentUri(mAudioService.getCurrentItem().uri)) &&
                  (mAudioService.isPlayingFromCache())) {
                newCacheStatus = CacheStatus.PLAYING;
              } else {
                newCacheStatus = CacheStatus.STREAMING;
              }
              setStatusState(newCacheStatus);
              launchPlayerService(audioIntent);
            } else {
              // In any other mode the episode is downloaded instead of played, provided
              // canDownload allows it, the URI is non-empty and external storage is available.
              boolean itemCanDownload = canDownload(item.uri);
              if (itemCanDownload) {
                String webUri = item.uri;
                if ((webUri != null) && (webUri.length() > 0)) {
                  if (StorageUtils.isExternalStorageAvailable()) {
                    // The current slider position is saved first, so the episode keeps its
                    // starting point once the download completes.
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.download(webUri, true)) {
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
   * startService keeps the service running independent of this screen; binding follows only when
   * no connection exists yet.
   */
  private void launchPlayerService(Intent intent) {
    startService(intent);

    // Bind to the player service if we are not yet bound
    if (!mAudioServiceReady) {
      // Set before binding so onStart does not bind a second time while this connection is
      // pending.
      mAudioServiceStarted = true;
      bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      // Already bound, so the slider is re-synced right away instead of waiting for the connection
      // callback.
      syncSeekBar();
    }
  }

  /**
   * Sends a pause only when the service holds this playlist at this track, so pausing here never
   * pauses another episode.
   */
  private void pausePlayback() {
    boolean isPlaying;
    if ((mAudioService != null) && (playlist != null) && (playlist.isSamePlaylist(mAudioService.getPlaylist()))
        && (mAudioService.currentTrackIndex == trackIndex)) {
      isPlaying = true;
    } else {
      isPlaying = false;
    }
    if (isPlaying) {
      if (audioCacheService != null) {
        // The cache status is set to PAUSED before the intent is sent, so the stored state matches
        // the pause request.
        audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
      }
      Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(audioIntent);
    }
  }

  /**
   * Shows free text in the status line, for example buffering or download progress, in place of a
   * CacheStatus label.
   */
  private void setStatusMessage(String msg) {
    if (statusText == null) {
      statusText = (TextView) findViewById(com.mivorio.dev430593.app476307.R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(msg);
    }
  }

  /**
   * Adding an id only when it is missing keeps repeat calls from putting the same entry in the
   * menu twice.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleId) {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, titleId);
    }
  }

  /**
   * Unlike resolveCacheState this keeps NONE as is, and returns NONE when the cache service is not
   * bound.
   */
  private CacheStatus getCacheState(String fullCacheKey) {
    CacheStatus status = CacheStatus.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(fullCacheKey);
    }
    return status;
  }

  /**
   * Called when the activity is starting.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Call the parent onCreate();
    super.onCreate(savedInstanceState);

    // Local broadcasts stay inside this app's process; the same instance registers and unregisters
    // all three receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast20736_activity_title);

    // The episode controls layout is inflated into the stub, or the stub is hidden when inflation
    // returns nothing.
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs != null) {
      vs.setLayoutResource(R.layout.episode_controls);
      // With NO_ID the inflated view keeps the id set in its own layout, so its controls stay
      // reachable by their ids.
      vs.setInflatedId(View.NO_ID);
      View infalted = vs.inflate();
      if (infalted == null) {
        vs.setVisibility(View.GONE);
      }
    }

    // Both buttons and the surrounding view are registered for the context menu, so a long press
    // on any of them opens the playback menu.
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

    // The index is looked up by the activity key only once per instance.
    if (analyticsCategory == -1) {
      analyticsCategory = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20736");
    }

    // Restore the position within the list from saved instance state
    if (savedInstanceState != null) {
      // onSaveInstanceState always writes this key, so it restores -1 when no track was shown.
      trackIndex = savedInstanceState.getInt("Track");
      // showTrack runs here only if a playlist is already set; otherwise onStart shows the
      // restored index once it has loaded the playlist.
      if ((playlist != null) && (trackIndex != -1)) {
          showTrack(trackIndex);
      }
    }

    // If there is no track yet, check the intent to see if it specifies one
    if ((playlist != null) && (trackIndex == -1)) {
      Intent intent = getIntent();
      if (intent != null) {
        int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast20736_PlaylistManager.getCurrentPlaylist();
        showTrack(newTrack);
      }
    }

    // Loads the banner into the content ad layout; onDelayedAdLoad repeats the same call.
    AdLoader.loadBanner(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    // Make sure the media volume is controlled by this app.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 makes applyColors take the text colour from the toolbar theme until a swatch colour
    // arrives.
    applyColors(-1);
  }

  /**
   * Called when an options item is clicked.
   *
   * @param item
   * @return
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handles the options menu entries; each entry returns true once handled and unknown ids go to
    // the parent.
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        if (playlist != null) {
          int newIndex = playlist.getCurrentIndex();
          // -1 means the playlist has no current track, so a toast is shown instead of switching.
          if (newIndex != -1) {
            showTrack(newIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      }
      case R.id.stop: {
        // Stop is sent only while the service holds this playlist, so it never stops another
        // playlist.
        if (isPlaylistActive()) {
          Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioIntent);
        }
        return true;
      }
      case R.id.rewind: {
        if (isPlaylistActive()) {
          // Rewind seeks the service to 0 and clears the saved progress of the playlist's current
          // item.
          mAudioService.seekTo(0);
          if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          // The slider moves back only when the service is on this screen's track, so viewing
          // another track does not show a false reset.
          if ((getSeekBar() != null) && (isTrackPlaying())){
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case R.id.download: {
        // With the cache unbound, the download is sent as an intent to start the cache service,
        // with autoplay off.
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      }
      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }
      case R.id.share: {
        // Builds the share text from the title, artist, album and parsed date; for example title
        // "Ep 1" with artist "A" and album "B" and no date gives "Ep 1 (A, B) " followed by the
        // URI.
        String musicString = "";
        String musicTitle = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String dateText = audioItem.date;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveDate   = (dateText != null) && (dateText.length() > 0);
            if (haveArtist || haveAlbum || haveDate) {
              title += " (";
              if (haveArtist) {
                title += artist;
                if (haveAlbum) {
                  title += ", " + album;
                }
                if (haveDate) {
                  Date date = DateParser.parse(dateText);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else {
                if (haveAlbum) {
                  title += album;
                  if (haveDate) {
                    Date date = DateParser.parse(dateText);
                    if (date != null) {
                      title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                } else if (haveDate) {
                  Date date = DateParser.parse(dateText);
                  if (date != null) {
                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              title += ")";
            }
            title += " ";

            musicString = title + audioItem.uri;
          }
          // When a playlist exists the shared text becomes the composed string, which stays empty
          // if no item sits at trackIndex.
          musicTitle = musicString;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The listening_to string wraps the composed text; the result is sent as plain text to any
        // app that accepts ACTION_SEND.
        String sharePrompt = getString(R.string.listening_to, new Object[] {musicTitle});
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
        startActivity(shareIntent);
        return true;
      }
      case R.id.delete: {
        if (audioCacheService != null) {
          // With the cache unbound, deletion is sent as an intent to the cache service.
          audioCacheService.deleteDownload(getCurrentUri());
        } else {
          Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        return true;
      }
      case R.id.preferences: {
        Intent settingsIntent = new Intent(this, PodcastPreferences.class);
        startActivity(settingsIntent);
        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  /**
   * Returns false, so the parent does not apply its own window colour handling to this screen.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Applies the swatch colour to the controls and the header, skipping the colour when it is -1,
   * then re-tints the texts and icons.
   */
  @Override
  protected void onToolbarSwatchReady(int actionBarColor, int actionBarTitleColor) {
    if (actionBarColor != -1) {
      toolbarColor = actionBarColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
      LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (headerLayout != null) {
        headerLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(actionBarTitleColor);
  }

  /**
   * -1 asks for the toolbar theme's text colour; if the attribute does not resolve, the current
   * toolbarTextColor is kept.
   */
  private void applyColors(int actionBarTitleColor) {
    if (actionBarTitleColor == -1) {
      int toolbarThemeResID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      // A zero resource id means the theme attribute is not set.
      if (toolbarThemeResID != 0) {
        actionBarTitleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResID));
        toolbarTextColor = actionBarTitleColor;
      }
    } else {
      toolbarTextColor = actionBarTitleColor;
    }
    // Tints the play and pause icons and the time, status, track and date texts with one colour so
    // they read against the toolbar colour.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }

    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
  }

  /**
   * Called when this activity is becoming visible to the user.
   */
  @Override
  public void onStart() {
    super.onStart();

    // The playlist is taken from the playlist manager only when none is held yet, so an adopted
    // service playlist is kept across restarts.
    if (playlist == null) {
      playlist = Podcast20736_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // A kept or restored trackIndex wins over the launch intent; the intent's index is used only
      // while none is set.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
          if (newTrack != -1) {
            showTrack(newTrack);
          }
        }
      }
    }

    // Load global preferences
    mPlayerMode = PodcastPreferences.getPlayMode(this);

    // Bind to the audio service if this has not already been done
    if (!mAudioServiceReady && !mAudioServiceStarted) {
      // Binding without starting the service first: BIND_AUTO_CREATE creates it, and the START
      // action with player type 2 is carried in the bind intent.
      mAudioServiceStarted = true;
      Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Start the cache service if required
    if (!cacheBound && !cacheConnecting) {
      // Starting the cache service before binding keeps it running after this screen unbinds in
      // onStop.
      cacheConnecting = true;
      Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      // BIND_IMPORTANT raises the service's priority to that of this screen while bound.
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      // Update the cache status in case it was loaded since the service was bound
      audioCacheService.setCurrentFile("audio_cache.dat");
      // Already bound: the data files are set again so a cache that finished loading meanwhile
      // shows its state.
      audioCacheService.preloadFile("Podcast20736_cache.dat");
    }

    // Create/register receiver for Audio Service messages
    if (mAudioServiceReceiver == null) {
      // Each receiver is created and registered only while its field is null, and onStop nulls the
      // fields, so each start registers one instance.
      IntentFilter stateIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
      stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      mAudioServiceReceiver = new AudioServiceReceiver();
      if (mAudioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(mAudioServiceReceiver, stateIntentFilter);
      }
    }

    // Create/register FileDownloader broadcasts
    if (mFileDownloaderReceiver == null) {
      IntentFilter stateIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
      stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mFileDownloaderReceiver = new FileDownloaderReceiver();
      if (mFileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(mFileDownloaderReceiver, stateIntentFilter);
      }
    }

    // Create/register Downloader broadcasts
    if (cacheReceiver == null) {
      IntentFilter stateIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
      stateIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
      stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, stateIntentFilter);
      }
    }

    // Runs at the end so the seek bar reflects the service, the restored track and the cache if
    // they are already connected.
    syncSeekBar();
  }

  /**
   * Re-applies the service's playback state to this screen, mirroring the STATE_CHANGED handling,
   * for use after showTrack changes the track.
   */
  private void refreshPlaybackState() {
    if (mAudioService != null) {
      // A service on another track leaves this screen showing play, with the time blinking.
      if (!isTrackPlaying()) {
        // The service is on another track; this one shows as not playing.
        updatePlayButtons(false);
        startBlinking();
        return;
      }
      updatePlayButtons(mAudioService.isPlaying());
      AudioService.PlaybackState playerState = mAudioService.getState();
      if (playerState == AudioService.PlaybackState.Playing) {
        syncSeekBar();
        startBlinking();
        setStatusState(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
      } else if (playerState == AudioService.PlaybackState.Paused) {
        stopBlinking();
        setStatusState(CacheStatus.PAUSED);
      } else if (playerState == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlinking();
        setStatusState(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
      } else if (playerState == AudioService.PlaybackState.Preparing) {
        startBlinking();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if ((item != null) && (item.isRemote())) {
            if ((audioCacheService == null) || (!audioCacheService.isAvailable(item.uri))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Called when the activity has resumed after having been paused.
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Called when the activity is going into the background.
   */
  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Called to retrieve per-instance state from an activity before being killed
   * so that the state can be restored in {@link #onCreate} or
   * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this
   * method will be passed to both).
   *
   * @param outState
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Stores trackIndex under "Track" for onCreate to restore; -1 is stored when no track is
    // shown.
    super.onSaveInstanceState(outState);

    // Save the position within the current list
    outState.putInt("Track", trackIndex);
  }

  /**
   * Called to restore the state saved by {@link #onSaveInstanceState}.
   *
   * @param savedInstanceState
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Perform any final cleanup before an activity is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.mivorio.dev430593.app476307.R.string.Podcast20736_activity_title);
  }

  /**
   * Called when activity gets invisible and is no longer usable. The activity is still alive.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Asks the cache to save before the connection is dropped below, so the progress stored during
    // this session is written.
    AudioCacheService.requestCacheSave(this, audioCacheService);

    // Unbind from the services
    if (mAudioServiceReady) {
      // Clearing both flags lets the next onStart bind again from scratch.
      unbindService(mAudioServiceConnection);
      mAudioServiceReady = false;
      mAudioServiceStarted = false;
      mAudioService = null;
    }

    // The cache connection is unbound only if bound; both flags are cleared so onStart can
    // reconnect.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheConnecting = false;
      audioCacheService = null;
    }

    // Unregister message receivers
    if (mAudioServiceReceiver != null) {
      // Receivers are unregistered and nulled, matching the null checks that re-register them in
      // onStart.
      localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
      mAudioServiceReceiver = null;
    }
    if (mFileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
      mFileDownloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cached views are dropped, so later lookups find the views again instead of keeping stale
    // references.
    statusText = null;
    seekBar = null;
  }

  /**
   * Called when a new intent is delivered.
   *
   * @param intent
   */
  @Override
  public void onNewIntent(Intent intent) {
    // Replaces the stored intent so later getIntent calls see the new track index.
    if (intent != null) {
      setIntent(intent);
      // Get the playlist to display.
      Playlist newPlaylist = Podcast20736_PlaylistManager.getCurrentPlaylist();
      // The current playlist is kept if the manager has none.
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }

      int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
      // Only a valid index switches the track; an intent without TRACK_INDEX just updates the
      // stored intent.
      if (newTrack != -1) {
        showTrack(newTrack);
      }
    }
  }

  /**
   * Called when the user presses the back key; closes this activity.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
    return;
  }

  /**
   * Creates the context menu.
   *
   * @param menu     the menu with which the context menu is to be built
   * @param view     the view for which the context menu is being built
   * @param menuInfo extra information about the item for which the context menu should be shown
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }
    // Entries are added only when both the cache service and a playlist are present; otherwise the
    // menu shows only the header.
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((audioCacheService != null) && (playlist != null)) {
      AudioItem item = playlist.getItem(trackIndex);
      boolean streaming = false;
      // Uncached remote items get the download, cancel and stream entries; local or cached items
      // get play, pause and stop below.
      if ((item != null) && (item.isRemote()) && (!audioCacheService.isAvailable(getCurrentUri()))) {
        if (downloadsEnabled) {
          if (canDownload(getCurrentUri())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
        }
        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        CacheStatus status = audioCacheService.getStatus(getCurrentUri());
        // Stream is offered only when the item is not already streaming, downloading, downloaded,
        // playing or paused.
        streaming = ((status != CacheStatus.STREAMING) &&
            (status != CacheStatus.DOWNLOADING) &&
            (status != CacheStatus.DOWNLOADED) &&
            (status != CacheStatus.PLAYING) &&
            (status != CacheStatus.PAUSED));
        if (streaming) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        // isTrackPlaying is true only with a bound service, so the isPlaying calls after it always
        // have a service.
        if ((isTrackPlaying()) && (mAudioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isTrackPlaying()) && ((mAudioService.isPlaying()) || (mAudioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      } else {
        // With no service, isTrackPlaying is false, so the play entry is always added here.
        if (mAudioService == null) {
          if ((!isTrackPlaying()) || (!mAudioService.isPlaying())) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        } else {
          if ((!isTrackPlaying()) || (!mAudioService.isPlaying())) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if ((isTrackPlaying()) && (mAudioService.isPlaying())) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if ((isTrackPlaying()) && ((mAudioService.isPlaying()) || (mAudioService.isPaused()))) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }
      // Rewind is offered only when the slider has moved past zero.
      if ((seekBar != null) && (seekBar.getProgress() > 0)) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      // Delete is offered whenever the cache holds this track's file.
      if (audioCacheService.isAvailable(getCurrentUri())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Inflates the options menu and keeps the items whose visibility changes with the track state.
   *
   * @param menu The options menu in which you place your items.
   *
   * @return You must return true for the menu to be displayed;
   *         if you return false it will not be shown.
   *
   * @see #onPrepareOptionsMenu
   * @see #onOptionsItemSelected
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    // The four items are kept so their visibility can be changed later without searching the menu
    // again.
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // With sharing off, the share item is removed before the menu is shown.
    if (!shareEnabled) {
      menu.removeItem(com.mivorio.dev430593.app476307.R.id.share);
    } else {
      MenuItem item = menu.findItem(com.mivorio.dev430593.app476307.R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(com.mivorio.dev430593.app476307.R.drawable.ic_share_black_24dp);
        }
      }
    }

    // The parent receives the inflater and the menu to finish building it.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Prepares the options menu for display. Shows the goto, download, cancel and delete items
   * only when they apply to the displayed track.
   *
   * @param menu The options menu as last shown or first initialized by
   *             onCreateOptionsMenu().
   *
   * @return You must return true for the menu to be displayed;
   *         if you return false it will not be shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Goto is shown only when the service holds this playlist and its current index is a
    // different, valid track.
    if (gotoTrackItem != null) {
      boolean playlistIsPlaying;
      if ((playlist != null) && (mAudioService != null)) {
        playlistIsPlaying = playlist.isSamePlaylist(mAudioService.getPlaylist());
        int newTrack = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(playlistIsPlaying && (newTrack != -1) && (newTrack != trackIndex));
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // Download entries need the downloads flag, a bound cache and a playlist; otherwise all three
    // are hidden.
    if ((downloadsEnabled) && (audioCacheService != null) && (playlist != null)) {
      String currentUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      // The item counts as streaming when it is remote and not cached; download and cancel apply
      // only then.
      boolean streaming = ((item != null) && (item.isRemote()) && (!audioCacheService.isAvailable(currentUri)));
      if (downloadItem != null) {
        downloadItem.setVisible(streaming && canDownload(currentUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(streaming && (isQueuedOrDownloading(currentUri)));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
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
   * Called when a context menu item is selected.
   *
   * @param item The menu item that was selected.
   *
   * @return boolean Return false to allow normal menu processing to proceed,
   *         true to consume it here.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Ids 11 to 19 match the entries added in onCreateContextMenu: download and play, download,
    // cancel, stream, play, pause, stop, rewind and delete.
    switch (item.getItemId()) {
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // A fresh request code keeps this pending intent apart from earlier ones.
            int requestCode = RequestCodes.next();
            // Passed to the cache, the intent starts playback of this track once its download
            // finishes.
            PendingIntent playIntent = Podcast20736.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
              downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20736");
          }
        }
        return true;
      }
      case 12: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      }
      case 13: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }
      case 14: {
        playTrack(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20736");
        return true;
      }
      case 15: {
        playTrack(mPlayerMode);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20736");
        return true;
      }
      case 16: {
        // Pause is sent only when the service is on this track.
        if (isTrackPlaying()) {
          pausePlayback();
        }
        return true;
      }
      case 17: {
        if (isPlaylistActive()) {
          Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioIntent);
        }
        return true;
      }
      case 18: {
        if (isPlaylistActive()) {
          mAudioService.seekTo(0);
          if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if ((getSeekBar() != null) && (isTrackPlaying())){
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case 19: {
        if (audioCacheService != null) {
          audioCacheService.deleteDownload(getCurrentUri());
        } else {
          Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        return true;
      }
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Changes goto visibility and rebuilds the menu only when the computed state differs from what
   * is shown, which avoids redundant rebuilds.
   */
  private void updateGotoItem() {
    if (gotoTrackItem != null) {
      boolean gotoItemVisible = gotoTrackItem.isVisible();

      // The goto current track is available only if there is an audio service running,
      // the current track is not -1, the playlist being played is this playlist and the
      // track is not the current track.
      boolean availableNow = ((mAudioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack()));
      if (gotoItemVisible != availableNow) {
        gotoTrackItem.setVisible(availableNow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Recomputes download, cancel and delete visibility and rebuilds the options menu only if at
   * least one item changed; with no cache or playlist, all three are hidden.
   */
  private void updateMenuItems() {
    boolean invalidate = false;
    if ((audioCacheService != null) && (playlist != null)) {
      String currentUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean streaming = ((item != null) && (item.isRemote()) && (!audioCacheService.isAvailable(currentUri)));
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean shouldBeVisible = streaming && canDownload(currentUri);
        if (visible != shouldBeVisible) {
          downloadItem.setVisible(shouldBeVisible);
          invalidate = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        // Cancel is shown only while a download is in progress, not while it is queued.
        boolean shouldBeVisible = streaming && isDownloading(currentUri);
        if (visible != shouldBeVisible) {
          cancelDownloadItem.setVisible(shouldBeVisible);
          invalidate = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean shouldBeVisible = audioCacheService.isAvailable(getCurrentUri());
        if (visible != shouldBeVisible) {
          deleteItem.setVisible(shouldBeVisible);
          invalidate = true;
        }
      }
    } else {
      if ((downloadItem != null) && (downloadItem.isVisible())) {
        downloadItem.setVisible(false);
        invalidate = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
        cancelDownloadItem.setVisible(false);
        invalidate = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible())) {
        deleteItem.setVisible(false);
        invalidate = true;
      }
    }
    if (invalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Toggles the visibility of the current time text
   */
  private Blinker mStatusBlinker = new Blinker(new Runnable() {
    // Each run flips the current time between visible and invisible; nothing happens until
    // setCurrentTime has looked the view up.
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (mStateBlinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        mStateBlinkOn = !mStateBlinkOn;
      }
    }
  });

  /**
   * Stops the blinker so the time stays in whatever visibility the last run left.
   */
  private void stopBlinking() {
    if (mStatusBlinker != null) {
      mStatusBlinker.stop();
    }
  }

  private void startBlinking() {
    // Starting leaves the time visible at first; without the time view this does nothing.
    if ((mStatusBlinker != null) && (currentTimeText != null)) {
      mStatusBlinker.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Exactly one of play and pause is visible; the surrounding view's listener follows it, so a tap
   * does the action of the button shown.
   */
  private void updatePlayButtons(boolean isPlaying) {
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
   * Shows the position and length of the current track in the seek bar.
   * Sets the seek bar listener to detect user updates.
   */
  private void syncSeekBar() {
    // The seek bar is looked up again every time, so a view recreated after onStop is picked up.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if ((seekBar != null) && (mAudioService != null)) {
      // Take the play position and track length from the audio service while it plays this
      // track, otherwise show the progress saved in the audio cache.
      boolean playingSameTrack;
      if ((playlist != null) && (playlist.isSamePlaylist(mAudioService.getPlaylist())) && (mAudioService.currentTrackIndex == trackIndex)) {
        playingSameTrack = true;
      } else {
        playingSameTrack = false;
      }
      // Live position and duration come from the service only when it is prepared on this track;
      // otherwise the cache's saved progress is shown.
      if ((mAudioService.isPrepared()) && (playingSameTrack)) {
        seekBar.setMax(mAudioService.getDuration());
        int currentPosition = mAudioService.getPosition();
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          String currentTime = TimeFormatter.formatTime(currentPosition);
          setCurrentTime(currentTime);
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = mAudioService.getDuration();
        if (duration > 0) {
          String timeText = TimeFormatter.formatTime(duration);
          setTotalTime(timeText);
        } else {
          setTotalTime("0:00");
        }
        if (mAudioService.isPlaying()) {
          // Starts the one-second updater only while playing; the updater then reschedules itself.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem item;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        // No cache or no item shows position zero, leaving the time text as it was.
        if ((audioCacheService == null) || (item == null)) {
          seekBar.setProgress(0);
        } else {
          int progress = audioCacheService.getProgress(item.uri);
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
      }

      // Set the seek bar listener, to track user movement of the slider.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

          // If this is a user initiated change the update the current time and set
          // the play position to match.
          if (fromUser && (mAudioService != null)) {
            // A drag seeks the service only when it is on this track; otherwise it just updates
            // the time and saved progress, which later playback starts from.
            boolean playingSameTrack;
            if ((playlist != null) && (playlist.isSamePlaylist(mAudioService.getPlaylist())) && (mAudioService.currentTrackIndex == trackIndex)) {
              playingSameTrack = true;
            } else {
              playingSameTrack = false;
            }
            if (playingSameTrack) {
              mAudioService.seekTo(progress);
            }
            String formattedCurrentTime = TimeFormatter.formatTime(progress);
            setCurrentTime(formattedCurrentTime);
            if (audioCacheService != null) {
              // The dragged position is saved as this track's progress, so it survives leaving the
              // screen.
              audioCacheService.setProgress(getCurrentUri(), progress);
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // Show the play state in the play/pause button
      updatePlayButtons((mAudioService.isPlaying()) && (playingSameTrack));
    }
  }

  /**
   * Sets position zero and "0:00"; the time text updates even when there is no seek bar.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Updates the seek bar every second while the track is playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Runs while the service is playing or paused; a paused service gets one last update but no
      // reschedule.
      if ((seekBar != null) && (mAudioService != null) &&
              ((mAudioService.isPlaying()) || (mAudioService.isPaused()))) {
        boolean playingSameTrack;
        if ((playlist != null) && (playlist.isSamePlaylist(mAudioService.getPlaylist())) && (mAudioService.currentTrackIndex == trackIndex)) {
          playingSameTrack = true;
        } else {
          playingSameTrack = false;
        }

        // Make sure that slider is showing the current position
        if (playingSameTrack){
          // The slider moves only when the service is on this track, so a track shown but not
          // playing keeps its saved position.
          int currentPosition = mAudioService.getPosition();
          if (currentPosition > 0) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.formatTime(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (mAudioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  public void onDelayedAdLoad() {
    // The parent's delayed ad callback reloads the banner into the same layout as onCreate.
    super.onDelayedAdLoad();

    AdLoader.loadBanner(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Receives progress messages from the file downloader.
   */
  private FileDownloaderReceiver mFileDownloaderReceiver;

  /**
   * Handles file downloader broadcasts for the shown track: progress, cancellation and errors.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    public FileDownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
            long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);
            // With a known total the status shows bytes of total and the progress bar; without one
            // only the bytes received are shown.
            if (total > 0) {
              String progressString = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(progressString);
              // Both values are converted to progress units so large byte counts fit the progress
              // bar's int range.
              updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
            } else {
              String progressString = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
              setStatusMessage(progressString);
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            setStatusState(CacheStatus.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String currentUri = getCurrentUri();
          if (fromUri.equals(currentUri)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              setStatusState(CacheStatus.ERROR);
            }
            // On error the download bar is hidden and the menu refreshed so download is offered
            // again if allowed.
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Hides the download bar; the view is looked up lazily and may be absent from the layout.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * The bar stays visible while current is below total: 50 of 100 shows it, 100 of 100 hides it.
   */
  private void updateDownloadProgress(int current, int total) {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setMax(total);
      downloadProgress.setProgress(current);
      downloadProgress.setVisibility((current < total) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static ParentChecker navHelper = new ParentChecker();

  @Override
  public String[] getParentClassNamesArray() {
    // Lists the parent activity class names from resources for navigation.
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected boolean isParentReachable() {
    // The "material" key is passed to the checker with this activity.
    return navHelper.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    // Sets the episode layout as the content view; onCreate looks up its stub, buttons and texts.
    setContentView(R.layout.audio_episode_main);
  }
}
