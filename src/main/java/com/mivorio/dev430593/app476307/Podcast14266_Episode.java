/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, seek, download,
 * cancel, delete and share it. Playback runs in AudioService and downloads run in
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them, so the service fields are null outside that window.
 * currentTrack names the episode on screen, while the service keeps its own playlist and
 * currentTrackIndex, and most UI decisions hinge on whether the two agree. Receiver handlers
 * update the seek bar, status text, play and pause buttons and menu items, mostly only when a
 * broadcast concerns the episode on screen.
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

public class Podcast14266_Episode extends MivorioActivity {
  /**
   * Ids for the items that onCreateContextMenu adds and onContextItemSelected dispatches on; the
   * nine values must stay distinct from each other for the switch to tell them apart.
   */
  private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_ID = 11;
  private static final int DOWNLOAD_MENU_ITEM_ID = 12;
  private static final int CANCEL_DOWNLOAD_MENU_ITEM_ID = 13;
  private static final int STREAM_MENU_ITEM_ID = 14;
  private static final int PLAY_MENU_ITEM_ID = 15;
  private static final int PAUSE_MENU_ITEM_ID = 16;
  private static final int STOP_MENU_ITEM_ID = 17;
  private static final int REWIND_MENU_ITEM_ID = 18;
  private static final int DELETE_MENU_ITEM_ID = 19;
  /**
   * Activity index for analytics; onCreate looks it up only while it is still -1, and showTrack
   * passes it to AppUtils.getActivityName when naming its event.
   */
  int analyticsId = -1;
  private Playlist playlist;
  /**
   * Index into playlist of the episode on screen, with -1 when none is shown yet. It can differ
   * from the service's currentTrackIndex while the service plays another episode of the same
   * playlist.
   */
  private int currentTrack = -1;
  /**
   * Play mode used by the play button and the Play context item; onStart reloads it from
   * PodcastPreferences, and startPlayback treats STREAM as "stream a remote episode" rather than
   * "download it first".
   */
  private PlayerType playerType = PlayerType.STREAM;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * audioBinding is set as soon as a bind is requested, and audioBound once the connection
   * delivers a service. onStart tests both, so a second bind is not requested while the first is
   * still pending.
   */
  private boolean audioBound, audioBinding;
  /**
   * cacheStarted is set when the cache service is started and bound, and cacheBound when it
   * connects; onStop clears both so the next onStart binds again.
   */
  private boolean cacheStarted, cacheBound;
  private ProgressBar downloadProgress;
  private boolean shareEnabled = false;
  /**
   * Static, so its value is shared by every instance of this activity; while it is false,
   * onPrepareOptionsMenu hides download, cancel and delete, and the context menu offers no
   * download entries.
   */
  private static boolean canDownload;
  private TextView statusText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private MenuItem goToCurrentItem;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver fileDownloadReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private View buttonsView;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent activity can be
   * navigated to.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  private SeekBar seekBar;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Created with the activity on the thread that constructs it; the DELETED handler posts the
   * delayed status restore through it.
   */
  private final Handler handler = new Handler();
  /**
   * Flipped on every blinker tick; the time text is made visible on a tick that finds it true and
   * invisible on one that finds it false.
   */
  private boolean blinkVisible;
  private int toolbarIconColor = 0xdfffffff;
  private int toolbarColor;
  /**
   * Created once and reused; updatePlayPauseButtons swaps which of these two buttonsView forwards
   * its clicks to.
   */
  private PlayClickListener playListener = new PlayClickListener();
  private PauseClickListener pauseListener = new PauseClickListener();
  /**
   * On connect, reconciles this activity's playlist with the one the service already holds, so
   * opening an episode does not replace a playlist the service is actively playing, pausing or
   * preparing.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; when it yields null the connection is
      // ignored and audioBound stays false.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (audioService == null) return;
      audioBound = true;

      // Syncs the seek bar, time texts and buttons from the service before the playlist is
      // reconciled below.
      refreshPlayback();

      if (playlist != null) {
        Playlist playlistToCheck = audioService.getPlaylist();
        // Three cases hand over or adopt a playlist: the service has none, it has the same one, or
        // it has another that is idle. If another playlist is preparing, playing or paused, the
        // service keeps it untouched.
        if (playlistToCheck == null || playlistToCheck.size() == 0) { // No existing playlist to protect
          audioService.setPlaylist(playlist);
          // Player type 2 tags playback started from this activity; the reattach branch below and
          // the STATE_CHANGED handler both test for it.
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(playlistToCheck)) {
          // Adopts the service's instance, so later getCurrentIndex calls see the track the
          // service is actually on.
          playlist = playlistToCheck;
        } else if (playlistToCheck.state != AudioService.PlaybackState.Preparing &&
                playlistToCheck.state != AudioService.PlaybackState.Playing &&
                playlistToCheck.state != AudioService.PlaybackState.Paused) { // Currently stopped, so change playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // The go-to-current item depends on the service, which has only just become available.
        supportInvalidateOptionsMenu();

        // When the service is paused on the very episode shown, the time text stops blinking so
        // the paused position stays readable.
        if (audioService != null && playlist.getCurrentIndex() == currentTrack &&
                audioService.state == AudioService.PlaybackState.Paused) {

          AudioItem item = playlist.getCurrentItem();
          if (item != null && item.isSameAs(audioService.getCurrentItem())) {
            stopBlink();
          }
        }
      } else {
        // With no playlist of its own, the activity reattaches to the service's playlist. That
        // needs a non-empty playlist started under player type 2 that belongs to this activity
        // class, matched by full class name or by the stored name fragment.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {

          String activityName = Podcast14266_Episode.this.getClass().getName();
          if (activityName.equals(servicePlaylist.activityClassName) ||
                  activityName.contains(servicePlaylist.classNameFragment)) {

            playlist = servicePlaylist;
            // Shows the episode the service is on, which also sets currentTrack to it.
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioBound = false;
      audioService = null;
    }
  };


  /**
   * On connect, selects the cache files and then refreshes status, progress and menu items for the
   * shown episode, which showTrack could not do while the cache was unbound.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      if (audioCacheService != null) {
        // Selects one cache file and preloads another; the LOADED broadcast for either of these
        // two names refreshes the menu items.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast14266_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(currentTrack);
          if (item != null) {
            updateStatusFor(item.uri);
            // The saved progress is applied only when the service is not on this episode;
            // otherwise the live position set by refreshPlayback would be overwritten.
            boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == currentTrack;
            if (!playing) {
              restoreProgress(item.uri);
            }
          }
          updateMenuItems();
        }
      }
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  // Toggles the current time text to make it blink
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Ticks that arrive before the time text has been looked up do nothing.
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });


  /**
   * Finds the seek bar lazily; onStop clears the field, so it is looked up again after the
   * activity restarts.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Returns the cache's status for uri, or defaultStatus when the cache is unbound or reports
   * NONE. For example, a streamed episode with no cache entry shows PLAYING, and a downloaded one
   * shows DOWNLOADED.
   */
  private CacheStatus statusOrDefault(String uri, CacheStatus defaultStatus) {
    CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) :
            CacheStatus.NONE;
    return status != CacheStatus.NONE ? status : defaultStatus;
  }

  /**
   * With -1, the text color of the toolbar theme attribute is used, and if that attribute does not
   * resolve, the previous toolbarIconColor stays. The chosen color then tints the play and pause
   * icons and five text views.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (resId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
        toolbarIconColor = color;
      }
    } else {
      toolbarIconColor = color;
    }

    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null) {
      // SRC_IN keeps the icon's shape and replaces its pixels with the given color.
      v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView) findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(toolbarIconColor);
    }

    text = (TextView) findViewById(R.id.status_text);
    if (text != null) {
      text.setTextColor(toolbarIconColor);
    }

    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(toolbarIconColor);
    }

    text = (TextView) findViewById(R.id.track_text);
    if (text != null) {
      text.setTextColor(toolbarIconColor);
    }

    text = (TextView) findViewById(R.id.date_text);
    if (text != null) {
      text.setTextColor(toolbarIconColor);
    }
  }

  /**
   * Makes trackIndex the episode on screen, fills the header texts, then resyncs status, seek bar,
   * menus and buttons. If playlist.getItem returns null for the index, nothing changes, including
   * currentTrack.
   */
  private void showTrack(int trackIndex) {
    if (playlist != null) {
      AudioItem selectedItem = playlist.getItem(trackIndex);

      if (selectedItem != null) {
        currentTrack = trackIndex;

        String title = selectedItem.title;
        String description = selectedItem.description;
        String pubDate = "";
        // A date that DateParser can read becomes a span relative to now, at minute resolution
        // with abbreviated units and month; a date it cannot read is shown as stored.
        if (selectedItem.date != null && selectedItem.date.length() > 0) {
          Date myDate = DateParser.parse(selectedItem.date);
          Date today = new Date();
          if (myDate != null) {
            pubDate = DateUtils.getRelativeTimeSpanString(myDate.getTime(),
                    today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).
                    toString();
          } else {
            pubDate = selectedItem.date;
          }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        String trackCount;
        if (currentTrack != -1 && playlist != null) {
          // Shown one-based: currentTrack 0 in a playlist of 12 passes 1 and 12 to the x_of_y
          // string.
          trackCount = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
          if (trackText != null) {
            trackText.setText(trackCount);
            trackText.setVisibility(View.VISIBLE);
          }
        } else if (trackText != null) {
          trackText.setVisibility(View.GONE);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
          if (dateText != null) {
            dateText.setText(pubDate);
            dateText.setVisibility(View.VISIBLE);
          }
        } else if (dateText != null) {
          dateText.setVisibility(View.GONE);
        }
        TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null) {
          if (description == null) {
            description = getString(R.string.no_description);
          }
          descText.setText(description);
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        // artist is an empty string here, so the length check takes the else branch and the
        // heading, line and text are hidden.
        if (artist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        updateStatusFor(selectedItem.uri);

        // The download bar stays visible only while the cache reports DOWNLOADING for this
        // episode.
        CacheStatus status = getCacheState(selectedItem.uri);
        if (status != CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }
        // The item duration is scaled by 1000 for the seek bar's max, so a duration of 90 gives a
        // max of 90000; a duration of 0 or less leaves the max and total text as they were.
        if (selectedItem.duration > 0) {
          String durationText = TimeFormatter.formatDuration(selectedItem.duration);
          setTotalTimeText(durationText);

          if (getSeekBar() != null) {
            seekBar.setMax(selectedItem.duration * 1000);
          }
        }
        // The reset comes first so that restoreProgress, which only writes positive positions,
        // leaves 0:00 for an episode with no saved progress.
        resetSeekBar();
        restoreProgress(selectedItem.uri);

        updateGoToCurrentItem();
        updateMenuItems();
        // Runs after currentTrack has been updated, so isTrackPlaying compares the service against
        // the newly shown index.
        updatePlaybackState();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
      }
    }
  }

  /**
   * STOPPED and READY clear the status line; every other status shows its label from getLabel.
   */
  private void updateStatusText(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * A saved position of 0 or less, or an unbound cache, leaves the seek bar unchanged, so callers
   * reset it first when a stale value must not remain.
   */
  private void restoreProgress(String uri) {
    if (audioCacheService != null) {
      int pos = audioCacheService.getProgress(uri);
      if (pos > 0 && getSeekBar() != null) {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormatter.formatTime(pos));
      }
    }
  }

  private void setTotalTimeText(String duration) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(duration);
    }
  }

  private void setCurrentTimeText(String duration) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(duration);
    }
  }

  /**
   * Returns the uri of the shown episode, or an empty string without a playlist or item. Receivers
   * compare broadcast uris to this, and they skip empty uris, so the empty result never matches a
   * broadcast.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  /**
   * Writes raw text, such as buffering, progress or an error message, without the label mapping of
   * updateStatusText.
   */
  private void setStatusText(String text) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * False while the cache is unbound, so the cancel item stays hidden until it connects.
   */
  private boolean isDownloading(String uri) {
    return audioCacheService == null ? false : audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
  }

  /**
   * Counts a queued download too, so cancel can be offered before any bytes arrive.
   */
  private boolean isQueuedOrDownloading(String uri) {
    if (audioCacheService == null) return false;
    CacheStatus status = audioCacheService.getStatus(uri);
    return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
  }

  /**
   * False without the cache; otherwise any status except queued, downloading, downloaded or
   * playing allows a new download. For example, NONE, CANCELLED and ERROR allow one.
   */
  private boolean canDownloadFile(String uri) {
    if (audioCacheService == null) return false;
    CacheStatus status = audioCacheService.getStatus(uri);
    return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
            status != CacheStatus.PLAYING;
  }

  /**
   * Does nothing while the cache is unbound, so the status line keeps its previous text.
   */
  private void updateStatusFor(String uri) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(uri);
      updateStatusText(status);
    }
  }

  /**
   * Recomputes the visibility of download, cancel and delete, and invalidates the menu only when
   * one of them actually changed, so frequent progress broadcasts do not rebuild it each time.
   * Without a bound cache or a playlist, all three are hidden.
   */
  private void updateMenuItems() {
    if (audioCacheService != null && playlist != null) {
      String file = getCurrentFile();
      AudioItem item = playlist.getItem(currentTrack);
      // Download and cancel apply only to remote items that are not yet in the cache.
      boolean show = item != null && item.isRemote() && !audioCacheService.isAvailable(file);

      boolean changed = false;
      if (downloadItem != null && downloadItem.isVisible() != (show && canDownloadFile(file))) {
        downloadItem.setVisible(show && canDownloadFile(file));
        changed = true;
      }
      // Here cancel follows DOWNLOADING only; onPrepareOptionsMenu also counts QUEUED when the
      // menu is rebuilt.
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible() != (show && isDownloading(file))) {
        cancelDownloadItem.setVisible(show && isDownloading(file));
        changed = true;
      }
      // Delete is shown only for a remote episode whose file is already in the cache.
      if (deleteItem != null && deleteItem.isVisible() != (item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()))) {
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
        changed = true;
      }
      if (changed) {
        supportInvalidateOptionsMenu();
      }
    } else {
      boolean changed = false;
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        changed = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        changed = true;
      }
      if (changed) {
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Looks the bar up lazily and hides it; callers use this when a download ends, fails or is
   * cancelled.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  private void stopBlink() {
    if (blinker != null) {
      blinker.stop();
    }
  }

  /**
   * Needs currentTimeText to have been looked up already; the text is made visible right away so a
   * blink cycle starts from a shown state.
   */
  private void startBlink() {
    if (blinker != null && currentTimeText != null) {
      blinker.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  // Applies the service's current playback state to the controls and status text
  private void updatePlaybackState() {
    if (audioService != null) {
      if (!isTrackPlaying()) {
        // The service is on another track; this one shows as not playing.
        updatePlayPauseButtons(false);
        startBlink();
        return;
      }
      updatePlayPauseButtons(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getState();
      // Playing restarts the progress loop through refreshPlayback; Paused stops blinking so the
      // position is readable. Stopped zeroes the bar; Preparing shows buffering only for a remote
      // episode that is not in the cache.
      if (state == AudioService.PlaybackState.Playing) {
        refreshPlayback();
        startBlink();
        updateStatusText(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
        stopBlink();
        updateStatusText(CacheStatus.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlink();
        updateStatusText(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
      } else if (state == AudioService.PlaybackState.Preparing) {
        startBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(currentTrack);
          if (item != null && item.isRemote() &&
                  (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
            setStatusText(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Zeroes the bar and time text together, so the two never disagree after a stop or a track
   * change.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Polls the service once a second while it plays, and reposts itself only while isPlaying is
   * true, so a pause ends the loop. refreshPlayback starts it again, and positions are written
   * only when the service is on the shown episode.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  audioService.currentTrackIndex == currentTrack;
          if (playing) {
            int pos = audioService.getPosition();
            // A position of 0 or less shows 0:00 instead of a formatted time.
            if (pos > 0) {
              seekBar.setProgress(pos);
              setCurrentTimeText(TimeFormatter.formatTime(pos));
            } else {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          } // Else no need to update anymore
        }
      }
    }
  };

  /**
   * True when the bound service holds a playlist that isSamePlaylist matches to ours, whatever
   * track it is on.
   */
  private boolean isPlaylistLoaded() {
    return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Compares the playlist's own current index, not the service's, with the shown track.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == currentTrack;
  }

  /**
   * The seek bar's progress is the start position handed to the service and stored in the cache;
   * it is 0 when no bar exists.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? getSeekBar().getProgress() : 0;
  }

  private CacheStatus getCacheState(String uri) {
    return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
  }

  /**
   * Adds an item only if its id is not already in the menu, so each id appears at most once.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleId) {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, titleId);
    }
  }

  /**
   * True when the service holds our playlist and is on the shown track, even if it is paused,
   * stopped or preparing rather than playing.
   */
  private boolean isTrackPlaying() {
    boolean playing = audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
    return playing;
  }

  /**
   * startService delivers the intent's action. Without an existing binding, a bind is requested as
   * well; when already bound no new onServiceConnected will come, so the UI is refreshed here
   * instead.
   */
  private void startAndBindAudio(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlayback(); // Force refresh even if already bound
    }
  }

  /**
   * Plays with the preference-based playerType and records an analytics event.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      startPlayback(playerType);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast14266");
    }
  }


  final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      pausePlayback();
    }
  }


  /**
   * Acts only when the service is on this episode. It marks PAUSED in the cache first, then
   * delivers the PAUSE action through startService.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == currentTrack) {

      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
      }
      Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(),
              AudioService.class);
      startService(intent);
    }
  }


  /**
   * Looks up the seek bar again, then takes max, position and total time from the service when it
   * is prepared on this episode, or otherwise the position from the cache's saved progress. It
   * also installs the seek listener and sets the buttons, and starts the update loop only while
   * the service plays.
   */
  private void refreshPlayback() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
              audioService.currentTrackIndex == currentTrack;
      if (audioService.isPrepared() && playing) {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0) { // Set initial value if position already set
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTimeText(TimeFormatter.formatTime(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (audioService.isPlaying()) { // If already playing, keep the progress updating
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        if (audioCacheService != null && item != null) {
          int progress = audioCacheService.getProgress(item.uri);
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.formatTime(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      // Only user drags act: they seek the service when it is on this episode, and they always
      // store the position in the cache. The moved bar also becomes the start position the next
      // startPlayback reads through getSeekPosition.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }
        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }
        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == currentTrack;
            if (playing) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.formatTime(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentFile(), progress);
            }
          }
        }
      });
      // The pause button shows only when the service is playing this very episode.
      updatePlayPauseButtons(audioService.isPlaying() && playing);
    }
  }


  /**
   * Keeps references to four items so updateMenuItems and updateGoToCurrentItem can toggle them
   * outside menu callbacks. Share is pinned to the action bar with an icon when shareEnabled is
   * set, and removed from the menu otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    goToCurrentItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);

    cancelDownloadItem = menu.findItem(R.id.cancel_download);

    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }


  /**
   * Go-to-current is shown when the service holds our playlist and the playlist's current index is
   * set and differs from the shown track. The cache items follow the same rules as
   * updateMenuItems, with QUEUED also counted for cancel and everything gated by canDownload.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (goToCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        goToCurrentItem.setVisible(loaded && currentIndex != -1 && currentIndex != currentTrack);
      } else {
        goToCurrentItem.setVisible(false);
      }
    }
    if (canDownload && audioCacheService != null && playlist != null) {
      String file = getCurrentFile();
      AudioItem item = playlist.getItem(currentTrack);
      boolean show = item != null && item.isRemote() && !audioCacheService.isAvailable(file);
      if (downloadItem != null) {
        downloadItem.setVisible(show && canDownloadFile(file));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(show && isQueuedOrDownloading(file));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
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
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.preferences:

        Intent settingsActivity = new Intent(this, PodcastPreferences.class);
        startActivity(settingsActivity);
        return true;

      // Builds "title (artist, album, date) uri", with each part included only when present, so a
      // known artist and date with no album give "title (artist, date) uri". Without a playlist
      // the activity title is shared, and the text is wrapped in the listening_to string.
      case R.id.share:
        // Creates the intent needed to show the share dialog

        String shareText = "";
        String uri = getTitle().toString();
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(currentTrack);
          if (trackItem != null) {
            String title = trackItem.title;
            String artist = trackItem.author;
            String album = trackItem.album;
            String date = trackItem.date;
            boolean showArtist = artist != null && artist.length() > 0;
            boolean showAlbum = album != null && album.length() > 0;
            boolean showDate = date != null && date.length() > 0;
            if (showArtist || showAlbum || showDate) {
              title += " (";
              if (showArtist) {
                title += artist;
                if (showAlbum) {
                  title += ", " + album;
                }
                if (showDate) {
                  Date myDate = DateParser.parse(date);
                  if (myDate != null) {
                    title += ", " + DateUtils.formatDateTime(this, myDate.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (showAlbum) {
                title += album;
                if (showDate) {
                  Date myDate = DateParser.parse(date);
                  if (myDate != null) {
                    title += ", " + DateUtils.formatDateTime(this, myDate.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (showDate) {
                Date myDate = DateParser.parse(date);
                if (myDate != null) {
                  title += DateUtils.formatDateTime(this, myDate.getTime(),
                          DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              title += ")";
            }
            shareText = title + " " + trackItem.uri;
          }
          uri = shareText;
        }


        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, uri));
        startActivity(share);
        return true;

      // Shows the track the playlist marks as current. It toasts error_no_playlist when there is
      // no playlist and no_current_track when the index is -1.
      case R.id.goto_current_track:
        int messageId = R.string.error_no_playlist;

        if (playlist != null) {
          int trackToBeShown = playlist.getCurrentIndex();
          if (trackToBeShown != -1) {
            showTrack(trackToBeShown);
            return true;
          } else {
            messageId = R.string.no_current_track;
          }
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

        return true;

      // Seeks the service to 0 and clears the saved progress of the playlist's current item. The
      // seek bar is reset only if the service is on the shown episode.
      case R.id.rewind:
        if (isPlaylistLoaded()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      // Calls the cache directly when it is bound, or else starts it with a DOWNLOAD intent
      // carrying the uri and autoplay false.
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        return true;

      // Cancel works only while the cache is bound, which is also the only case in which its menu
      // item is shown.
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;

      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteDownload(getCurrentFile());
        } else {
          Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
          startService(cacheIntent);
        }
        return true;

      // STOP is sent only when the service holds our playlist, so it cannot stop another playlist.
      case R.id.stop:
        if (isPlaylistLoaded()) {
          Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                  getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }


  /**
   * Shows exactly one of play or pause, and points the surrounding buttons view at the matching
   * listener, so a tap anywhere on it does the action its icon shows.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
    }
  }


  /**
   * Restores the episode, binds both services, registers the receivers, then refreshes playback.
   * The services are still unbound at this point, so the cache- and service-dependent parts of
   * showTrack and refreshPlayback do little here, and the connection callbacks repeat them.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast14266_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      int track = -1;
      // A track kept from before a stop takes precedence over the intent's TRACK_INDEX.
      if (currentTrack != -1) {
        track = currentTrack;
        showTrack(track);
      } else {
        Intent intent = getIntent();

        if (intent != null) {
          track = intent.getIntExtra("TRACK_INDEX", -1);
          if (track != -1) {
            showTrack(track);
          }
        }
      }
    }

    playerType = PodcastPreferences.getPlayMode(this);

    // The audio service is only bound here, not started, so it is created if needed; playback
    // starts it later through startAndBindAudio.
    if (!audioBound && !audioBinding) {
      audioBinding = true;

      Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(),
              AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // The cache service is both started and bound, with BIND_IMPORTANT; if it is already bound,
    // only the cache files are selected again.
    if (!cacheBound && !cacheStarted) {
      cacheStarted = true;

      Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
              getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast14266_cache.dat");
    }

    // Each receiver is registered only while its field is null, and onStop nulls the fields after
    // unregistering, so every onStart registers each receiver once.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (fileDownloadReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloadReceiver = new FileDownloaderReceiver();
      if (fileDownloadReceiver != null) localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
    }

    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
    }

    refreshPlayback();
  }


  /**
   * Asks the cache to save before unbinding, while the service reference is still set. It then
   * resets the bind flags so onStart binds again, unregisters the receivers, and drops the cached
   * status text and seek bar references.
   */
  @Override
  public void onStop() {
    super.onStop();

    AudioCacheService.requestCacheSave(this, audioCacheService);

    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarted = false;
      audioCacheService = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (fileDownloadReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
      fileDownloadReceiver = null;
    }
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    statusText = null;
    seekBar = null;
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
   * Stores currentTrack under "Track", which onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Save UI state changes to the savedInstanceState.
    savedInstanceState.putInt("Track", currentTrack);
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  /**
   * Switches to the playlist manager's current playlist when it has one, and then shows the
   * intent's TRACK_INDEX when present.
   */
  @Override
  public void onNewIntent(Intent intent) {

    if (intent != null) {
      setIntent(intent);

      // onCreate is only called once, so we need to additionally handle intents here:
      Playlist newPlaylist = Podcast14266_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }


  /**
   * Reports download progress, cancellation and errors for the shown episode's uri only;
   * broadcasts for other files are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
          // With a known total, shows "x of y" text and a progress bar; the bar hides once
          // progress reaches total. Without a total, only the bytes so far are shown.
          if (total > 0) {
            String text = TimeFormatter.formatProgress(context, progress, total,
                    context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusText(text);

            // Both values go through toProgressUnits before the int casts, so max and progress use
            // the same unit.
            progress = TimeFormatter.toProgressUnits(progress);
            total = TimeFormatter.toProgressUnits(total);

            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax((int) total);
              downloadProgress.setProgress((int) progress);
              downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
            }
          } else {
            String text = TimeFormatter.formatProgress(context, progress,
                    context.getString(R.string.downloading_x_bytesize));
            setStatusText(text);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          updateStatusText(CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
          // A broadcast message is shown in the error_message string; without one, the generic
          // ERROR label is used.
          if (message != null && message.length() > 0) {
            setStatusText(context.getString(R.string.error_message, message));
          } else {
            updateStatusText(CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }


  /**
   * Follows the cache service's broadcasts; most actions are filtered by the shown episode's uri,
   * and LOADED is filtered by cache file name.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
        // Reacts only to the two cache files this activity selects and preloads.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast14266_cache.dat"))) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          // A finished or already cached download hides the bar, refreshes the menu so delete
          // replaces download, and shows DOWNLOADED.
          hideDownloadProgress();
          updateMenuItems();
          updateStatusText(CacheStatus.DOWNLOADED);
          if (audioCacheService != null && playlist != null) {
            // The service's current position is stored with the DOWNLOADED status, so the
            // downloaded copy resumes where streaming was. Without a service on this track, -1
            // marks that no position exists and only the status is set.
            int seekPosition = isTrackPlaying() ? audioService.getPosition() : -1;
            if (seekPosition != -1) {
              audioCacheService.updateProgress(uri, seekPosition, CacheStatus.DOWNLOADED);
            } else {
              audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
            }
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          // Shows a deleted notice for 4500 ms, then restores the status from the service when it
          // plays or is paused, or otherwise from the cache, and refreshes the menu.
          setStatusText(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public final void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    updateStatusText(CacheStatus.PAUSED);
                  } else if (audioCacheService != null) {
                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                  }
                } else if (audioCacheService != null) {
                  updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast14266_Episode.this, context.getString(R.string.downloaded_file_deleted),
            Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          updateStatusText(CacheStatus.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This action carries the uri in the FILE extra, not FROM_URI.
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
          if (status != null) {
            // The STATUS extra must be the exact name of a CacheStatus constant, since valueOf
            // throws for any other string.
            CacheStatus cacheStatus = CacheStatus.valueOf(status);
            updateStatusText(cacheStatus);
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
          String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            setStatusText(context.getString(R.string.error_message, message));
          } else {
            updateStatusText(CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      }
    }
  }


  /**
   * Follows the audio service's broadcasts for errors, track changes, positions and state changes.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
        // Errors are shown only while the service is bound, and with no uri check.
        if (audioService != null) {
          updateStatusText(CacheStatus.ERROR);
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
        int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
        // Follows the service to a new track only when it holds our playlist and the track differs
        // from the shown one.
        if (trackIndex != currentTrack && isPlaylistLoaded()) {
          showTrack(trackIndex);
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        // Positions are applied only for the shown episode's uri, and they are also stored in the
        // cache as its saved progress.
        if (file != null && isCurrentFile(file)) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(file, seekPosition);
          }
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
        String rawState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
        // The broadcast concerns this episode when it has player type 2, the playlist's current
        // index is the shown track, and the item is the playlist's current item.
        boolean playing = playerType == 2 && playlist != null && currentItem != null &&
                playlist.getCurrentIndex() == currentTrack &&
                currentItem.isSameAs(playlist.getCurrentItem());
        if (playing) {
          // The STATE extra must name a PlaybackState constant, since valueOf throws otherwise.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(rawState);
          updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing) {
            refreshPlayback();
            startBlink();
            updateStatusText(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
          } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            updateStatusText(CacheStatus.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            updateStatusText(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
          } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(currentTrack);
              if (item != null) {
                if (item.isRemote()) {
                  if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
                    setStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
          }
          // Once playback runs, go-to-current is recomputed, since the playlist's current index
          // may have moved.
          if (state == AudioService.PlaybackState.Playing) {
            updateGoToCurrentItem();
          }
        } else {
          // For another episode or player, the controls show this episode's saved position, the
          // play button and a blinking time.
          resetSeekBar();
          restoreProgress(getCurrentFile());
          updatePlayPauseButtons(false);
          startBlink();
        }
      }
    }
  }


  /**
   * Invalidates the menu only when the visibility actually changes.
   */
  private void updateGoToCurrentItem() {
    if (goToCurrentItem != null) {
      boolean visible = goToCurrentItem.isVisible();
      boolean show = audioService != null && currentTrack != -1 && isPlaylistLoaded() &&
              !isCurrentTrack();
      if (visible != show) {
        goToCurrentItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }


  /**
   * Sets the shown track as the playlist's current index and does nothing if setCurrentIndex
   * refuses it. It hands the playlist to a bound service, then plays a local or asset item, a
   * cached remote copy, or a stream in STREAM mode, or else downloads first with autoplay.
   */
  private void startPlayback(PlayerType playerType) {
    if (playlist != null && playlist.setCurrentIndex(currentTrack)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        if (item.isLocal() || item.isAsset()) {
          Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
          // The start position comes from the seek bar and is also saved as the episode's progress
          // in the cache.
          int seekPosition = getSeekPosition();
          intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, seekPosition);
          }
          updateStatusText(CacheStatus.PLAYING);
          startAndBindAudio(intent);
        } else if (!item.type.isLiveStream() && item.isRemote()) {
          if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          } else if (audioCacheService.isAvailable(item.uri)) {
            // Already cached, play the downloaded file
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            // The status reads STREAMING when the service is already streaming this file, and
            // PLAYING otherwise.
            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming();
            updateStatusText(streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAndBindAudio(intent);
          } else if (playerType == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            boolean playingFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingFromCache();
            updateStatusText(playingFile ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAndBindAudio(intent);
          } else if (canDownloadFile(item.uri)) {
            // Download first, playback starts once the download is done
            String uri = item.uri;
            // The position is saved before the download starts, so playback begins there once the
            // download finishes; a false result from download is reported with a toast.
            if (uri != null && uri.length() > 0) {
              if (StorageUtils.isExternalStorageAvailable()) {
                audioCacheService.setProgress(item.uri, getSeekPosition());
                if (!audioCacheService.download(uri, true)) {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Inflates the controls, wires play and pause clicks and context menus, restores currentTrack,
   * loads the banner and routes volume keys to music. When playlist is not yet set, the showTrack
   * calls here are skipped and onStart shows the restored track.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast14266_activity_title);

    // The controls layout is inflated into the stub. An inflated id of View.NO_ID keeps the id that the
    // layout itself gives the view.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      // With View.NO_ID, the inflated root keeps the id its layout gives it, which
      // applyToolbarColor and the button lookups below rely on.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playListener);
      Podcast14266_Episode.this.registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseListener);
      Podcast14266_Episode.this.registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = (View) findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      Podcast14266_Episode.this.registerForContextMenu(buttonsView);
    }

    if (analyticsId == -1) {
      analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast14266");
    }

    // The activity is being created
    if (savedInstanceState != null) {
      // getInt returns 0 when the key is missing.
      currentTrack = savedInstanceState.getInt("Track");
      if (playlist != null && currentTrack != -1) {
        showTrack(currentTrack);
      }
    }

    if (playlist != null && currentTrack == -1) {
      Intent intent = getIntent();

      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast14266_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);

    // Makes the hardware volume keys adjust music volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    applyToolbarColor(-1); // Update the toolbar colors
  }


  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }


  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor(){
    return false;
  }


  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast14266_activity_title);
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }


  /**
   * Empty or null names never match, so a broadcast without a file is ignored.
   */
  private boolean isCurrentFile(String file) {
    return file != null && file.length() > 0 && file.equals(getCurrentFile());
  }


  @Override
  protected boolean isDetailActivity() {
    return true;
  }


  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A backColor of -1 leaves the control and header backgrounds as they are; the text color still
   * goes to applyToolbarColor, where -1 selects the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int backColor, int textColor) {
    if (backColor != -1) {
      toolbarColor = backColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
      layout = (LinearLayout) findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }



  /**
   * Loads the banner into the same layout that onCreate uses.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }


  /**
   * Rebuilt each time the menu opens; nothing is added without a bound cache and a playlist. A
   * remote episode that is not cached gets download, cancel, stream, pause and stop entries as
   * they apply; any other episode gets play, pause and stop. Rewind and delete can be added in
   * both cases.
   */
  @Override
  public void onCreateContextMenu(
          ContextMenu menu,
          View v,
          ContextMenu.ContextMenuInfo menuInfo) {

    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFile())) {
        if (canDownload && canDownloadFile(getCurrentFile())) {
          addMenuItem(menu, DOWNLOAD_AND_PLAY_MENU_ITEM_ID, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, DOWNLOAD_MENU_ITEM_ID, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFile())) {
          addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ITEM_ID, R.string.audio_context_menu_cancel_download);
        }
        String file = getCurrentFile();
        CacheStatus status;
        // status is assigned inside the condition; stream is offered unless the cache reports
        // streaming, downloading, downloaded, playing or paused.
        boolean canStream = audioCacheService != null &&
                (status = audioCacheService.getStatus(file)) != CacheStatus.STREAMING &&
                status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
        if (canStream) {
          addMenuItem(menu, STREAM_MENU_ITEM_ID, R.string.audio_context_menu_stream);
        }
        if (isTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, PAUSE_MENU_ITEM_ID, R.string.audio_context_menu_pause);
        }
        if (isTrackPlaying() &&
                (audioService.isPlaying() || audioService.isPaused())) {

          addMenuItem(menu, STOP_MENU_ITEM_ID, R.string.audio_context_menu_stop);
        }
      } else {
        // With no service, isTrackPlaying is false, so the short-circuit adds Play without
        // touching the service.
        if (audioService == null) {
          if (!isTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, PLAY_MENU_ITEM_ID, R.string.audio_context_menu_play);
          }
        } else {
          if (!isTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, PLAY_MENU_ITEM_ID, R.string.audio_context_menu_play);
          }
          if (isTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, PAUSE_MENU_ITEM_ID, R.string.audio_context_menu_pause);
          }
          if (isTrackPlaying() &&
                  (audioService.isPlaying() || audioService.isPaused())) {

            addMenuItem(menu, STOP_MENU_ITEM_ID, R.string.audio_context_menu_stop);
          }
        }
      }
      // Rewind is offered only when the bar is past 0.
      if ((seekBar != null && seekBar.getProgress() > 0)) {
        addMenuItem(menu, REWIND_MENU_ITEM_ID, R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.isAvailable(getCurrentFile())) {
        addMenuItem(menu, DELETE_MENU_ITEM_ID, R.string.audio_context_menu_delete);
      }
    }
  }


  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    Intent intent;

    switch (aItem.getItemId()) {
      case DOWNLOAD_AND_PLAY_MENU_ITEM_ID:
        if (playlist != null) {
          AudioItem item = playlist.getItem(currentTrack);
          if (item != null) {
            // A request code from RequestCodes.next is passed to createPlayIntent along with the
            // playlist and track, and the resulting PendingIntent starts playback once the
            // download completes.
            final int requestCode = RequestCodes.next();
            PendingIntent playIntent = Podcast14266.createPlayIntent(this, playlist, currentTrack, item.title, requestCode);
            if (audioCacheService != null) {
              // Start downloading and add playIntent to autoPlayIntent so it starts playing after done
              audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
              cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
              startService(cacheIntent);
            }
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14266");
          }
        }
        return true;

      case DOWNLOAD_MENU_ITEM_ID:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false); // Autoplay false
        } else {
          Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        return true;

      case CANCEL_DOWNLOAD_MENU_ITEM_ID:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;

      // Streams regardless of the preferred play mode.
      case STREAM_MENU_ITEM_ID:
        startPlayback(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast14266");
        return true;

      case PLAY_MENU_ITEM_ID:
        startPlayback(playerType);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast14266");
        return true;

      case PAUSE_MENU_ITEM_ID:
        if (isTrackPlaying()) {
          pausePlayback();
        }
        return true;

      case STOP_MENU_ITEM_ID:
        if (isPlaylistLoaded()) {
          intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(),
                  AudioService.class);
          startService(intent);
        }
        return true;

      // Same steps as the rewind options item: seek to 0, clear the saved progress of the
      // playlist's current item, and reset the bar only when the service is on this episode.
      case REWIND_MENU_ITEM_ID:
        if (isPlaylistLoaded()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
              audioCacheService.setProgress(item.uri, 0);
            }
          }
          if (getSeekBar() != null && isTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      case DELETE_MENU_ITEM_ID:
        if (audioCacheService != null) {
          audioCacheService.deleteDownload(getCurrentFile());
        } else {
          Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
          startService(cacheIntent);
        }
        return true;

      default:
        return super.onContextItemSelected(aItem);
    }
  }



}
