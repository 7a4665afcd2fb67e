/*
 * Lists podcast episodes from a Playlist in a RecyclerView and controls their playback, downloads
 * and ringtone use through background services. onStart binds AudioService and AudioCacheService
 * and registers four local broadcast receivers. onStop saves an expandable playlist, cancels
 * CacheSyncTask, unbinds both services and unregisters the receivers, so the audioService and
 * audioCacheService fields are mostly set between those two calls. The playlist either arrives
 * from Podcast12445_PlaylistManager through LOAD and EXPAND intents answered in
 * PlaylistManagerReceiver, or is built from resource arrays in onCreate, and refreshAdapter then
 * shows it. Service callbacks match this playlist with the one being played and run CacheSyncTask
 * to correct cache statuses, while track details go through dialog 3 (progress) and dialog 2
 * (details).
 */
package com.mivorio.dev430593.app476307;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast12445 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  // Parameters passed through the Intent
  private static final String INTENT_PARAM_AUTOPLAY_TRACK = "AutoPlayTrack";

  /**
   * Shared by all instances; in onCreateItemContextMenu it decides whether the download entries
   * (groups 11 and 12) are offered for remote items not yet in the cache.
   */
  private static boolean offlineCacheEnabled;
  /**
   * One checker for all instances, used by isParentReachable with the "material" key.
   */
  private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
  /**
   * -1 means the theme color is not resolved yet; onCreate fills it once, and it is passed to
   * AppUtils.getAppName when share text falls back to the app name.
   */
  int themeColor = -1;
  /**
   * Ringtone request kept across the write-settings screen, the permission rationale dialog and
   * the permission callback: 1 ringtone, 2 notification, 3 alarm, -1 none. The same value is the
   * permission request code, so onRequestPermissionsResult can map it back.
   */
  private int pendingRingtoneType = -1;
  /**
   * Playlist index of the item the pending ringtone request applies to; -1 when no request is
   * pending. It is reset together with pendingRingtoneType.
   */
  private int pendingItemId = -1;
  private int toolbarColor;
  /**
   * Refreshed from PodcastPreferences at each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by the connection callback and cleared by onStop or on disconnect.
   */
  private boolean audioServiceBound = false;
  /**
   * Marks a bind already requested but not yet connected, so onStart and playTrackAt do not call
   * bindService twice before onServiceConnected runs.
   */
  private boolean audioServiceStarted = false;
  /**
   * Same pairing as the audio flags: cacheServiceStarting blocks a second start and bind while the
   * first is still pending, and onStop resets both.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceStarting;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private Toast toast = null;
  private int textColor = -536870913;
  private int subtextColor = -536870913;
  /**
   * Holds the most recent sync task so onStop can cancel it; each new run replaces the reference.
   */
  private CacheSyncTask cacheSyncTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Request to play the first track once both the playlist and the audio service exist;
   * refreshAdapter or the audio connection callback clears it, whichever gets there first.
   */
  private boolean autoPlayPending;
  /**
   * Index to play once both playlist and service exist; reset to -1 by whichever of refreshAdapter
   * or onServiceConnected uses it.
   */
  private int autoPlayTrack = -1;
  /**
   * Whether the refresh menu item is kept; only expandable playlists need it.
   */
  private boolean refreshActionNeeded;
  /**
   * The refresh action item from the current options menu, or null when the menu has none; start
   * and stop of the refresh animation go through it.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
   * starts it then, and the value is also saved across recreation.
   */
  private boolean refreshInProgress;
  /**
   * Whether the playlist is loaded and expanded through the playlist manager rather than built
   * directly; this decides saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private Playlist playlist;
  private boolean shareMenuEnabled = false;
  private boolean shareIconEnabled = false;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSource pendingInfoTask;
  /**
   * These three flags gate context menu groups 1, 2 and 3; with a flag false the matching choice
   * does nothing.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean timeVisible = false;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Last text given to setStatusText, kept so it can be saved and put back into the title view
   * after recreation.
   */
  private String statusText;
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int screenRotation = -1;
  /**
   * Created with the activity on its thread, so track info callbacks that may come from task
   * threads post their dialog and toast work here.
   */
  private final Handler handler = new Handler();

  /**
   * Item whose details are being fetched while dialog 3 shows; saved in onSaveInstanceState, and a
   * restored value makes onCreate skip the load max age.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task, kept so cancelling the progress dialog or onDestroy can cancel it.
   */
  TrackInfoTask pendingTrackTask;
  /**
   * Vertical scroll of the info dialog, captured in onSaveInstanceState and restored in
   * onPrepareDialog after the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * These strings feed the sections of dialog 2; an empty or null one hides its heading, line and
   * text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 should show content; the dialog's OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  /**
   * Live stream uri compared by isNewTrackHtml before querying the stream again; volatile so a
   * write on one thread is seen on another.
   */
  volatile String lastBadHtml;
  /**
   * Root view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
   * onSaveInstanceState.
   */
  View trackInfoView;

  /**
   * Background pass that checks every playlist item's cache entry against the files on storage
   * and, when the audio service is known, against what it is playing. doInBackground returns
   * whether any entry was changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    public CacheSyncTask() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean didWork = false;

      // The cache service is copied to a local so the pass keeps one reference even if onStop
      // clears the activity field mid-run.
      Playlist aPlaylist = playlist;
      AudioCacheService audioCacheService = Podcast12445.this.audioCacheService;
      if (aPlaylist != null && audioCacheService != null) {
        // Both storage checks are done once per pass, not per item.
        boolean canCacheStream = StorageUtils.isStorageAvailable();
        boolean canDownloadQueuedItems = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          // When the service is playing another playlist, nowPlayingItem is empty and
          // isSamePlaylist is false, so the status update for the current track at the end of the
          // loop is skipped.
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem nowPlayingItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            // Checked per item so cancel(true) from onStop ends the pass early; a cancelled
            // AsyncTask does not run onPostExecute.
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean isNowPlaying = item.isSameAs(nowPlayingItem);
              if (audioCacheService.hasItem(key)) {
                CacheItem ci = audioCacheService.getItem(key);
                // A kept entry loses keep when storage is unavailable or its file name is empty or
                // the file is gone; a present file leaves the entry untouched.
                if (ci.keep) {
                  // Item is in cache and kept for later listening.
                  // Verify that the file is still present.
                  if (!canCacheStream
                      || audioCacheService == null
                      || ci.fileName == null
                      || ci.fileName.length() == 0
                      || !new File(audioCacheService.getFilePath(ci.fileName)).exists()) {
                    audioCacheService.setKeep(key, false);
                    didWork = true;
                  }
                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // Downloaded but we are not keeping it.  Still valid?
                  if (canCacheStream
                      && audioCacheService != null
                      && ci.fileName != null
                      && ci.fileName.length() > 0
                      && new File(audioCacheService.getFilePath(ci.fileName)).exists()) {
                    audioCacheService.setKeep(key, true);
                  } else {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                  }
                  didWork = true;
                }
                CacheItem.CacheStatus status = ci.status;
                // A QUEUED remote item that is not a live stream is handed to download when
                // downloads are allowed. A PLAYING or STREAMING mark on anything other than the
                // current track of this playlist is set to STOPPED, clearing marks left from
                // earlier playback.
                if (canDownloadQueuedItems && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                  if (!isSamePlaylist || !isNowPlaying) {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                    didWork = true;
                  }
                }
              }
              // The current track mirrors the service: STREAMING while streaming, PLAYING while
              // playing otherwise, PAUSED while paused; in other states it is left as is. This
              // runs whether or not the item already has a cache entry.
              if (isSamePlaylist && isNowPlaying) {
                // Update the status of the currently playing track
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                  } else {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                  }
                  didWork = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                  didWork = true;
                }
              }
            }
          }
        } else {
          // The audio service is not running, so only the cached files are checked.
          int count = playlist.size();
          // Same file checks as above; without a bound audio service there is no playing status to
          // copy.
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (audioCacheService.hasItem(key)) {
                CacheItem ci = audioCacheService.getItem(key);
                if (ci.keep) {
                  // Item is in cache and kept for later listening.
                  // Verify that the file is still present.
                  if (!canCacheStream
                      || audioCacheService == null
                      || ci.fileName == null
                      || ci.fileName.length() == 0
                      || !new File(audioCacheService.getFilePath(ci.fileName)).exists()) {
                    audioCacheService.setKeep(key, false);
                    didWork = true;
                  }
                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // Downloaded but we are not keeping it.  Still valid?
                  if (canCacheStream
                      && audioCacheService != null
                      && ci.fileName != null
                      && ci.fileName.length() > 0
                      && new File(audioCacheService.getFilePath(ci.fileName)).exists()) {
                    audioCacheService.setKeep(key, true);
                  } else {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                  }
                  didWork = true;
                }
              }
            }
          }
        }
      }

      return (didWork);
    }

    @Override
    protected void onPostExecute(Boolean didWork) {
      // A pass that changed nothing leaves the adapter alone, avoiding a full redraw.
      if (!isCancelled() && didWork.booleanValue()) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

  }

  // Alternates the visibility of the current time view.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each run shows or hides the time text and flips timeVisible, so repeated runs make it
      // blink; nothing happens before the view is found.
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Moves the seek bar and time text to the service position, showing "0:00" when the position
      // is -1. It posts itself again after 1000 ms on the seek bar only while the service is
      // playing, so stopping or pausing ends the loop.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText(TimeFormatter.formatTime(position));
            }
          } else {
            seekBar.setProgress(position);
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Every PendingIntent for the audio service shares one action and component, and extras do not
   * count when the platform matches intents. Two requests with the same request code therefore map
   * to the same PendingIntent, and flag 0 keeps the first one's extras. Callers pass a fresh code
   * from RequestCodes.next() so each track keeps its own play intent.
   */
  static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    return (PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0));
  }

  /**
   * Builds the PLAY intent for AudioService with track index, player type 2, the playlist id when
   * a playlist is given, the manager's action prefix and a non-empty title. It also nests a
   * PendingIntent that asks the playlist manager to load Podcast12445_playlist.json, so the play
   * intent carries a way to reload the saved list.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
    }
    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12445_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
    }
    Intent playInfoServiceIntent = Podcast12445_PlaylistManager.createLoadIntent(context, "Podcast12445_playlist.json");
    // The nested PendingIntent gets its own fresh request code, for the same matching reason given
    // for buildPendingPlayIntent.
    PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), playInfoServiceIntent, 0);
    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pi);
    return (playIntent);
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder holds a reference to the service; the cast assumes this connection is only used
      // to bind AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      if (playlist != null && audioService != null) {
        // If the audio service is already playing a playlist we might not have reloaded
        // it.  Use it instead of the one we just reloaded.  If none is playing, we can set
        // it now.
        Playlist apl = audioService.getPlaylist();
        // An empty service takes this playlist. If the service already holds the same playlist,
        // the activity adopts the service's instance and gives it to the adapter, so current index
        // and state match. A different playlist is left playing untouched.
        if (apl == null || apl.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        } else if (playlist.isSamePlaylist(apl)) {
          playlist = apl;
          audioService.playerType = 2;
          audioService.setActive(true);
          PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (plAdapter != null) {
            plAdapter.setPlaylist(apl);
          }
        }
        // Cache statuses are checked again now that the playing item is known.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }
        // A pending autoplay is used here when the playlist was ready before the service
        // connected; unlike refreshAdapter, no stopped or paused check is made.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the menu so onPrepareOptionsMenu can decide again whether "go to current track"
      // is visible.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The shared cache file is made current and the podcast-specific file is preloaded; when a
      // load completes, AudioCacheServiceReceiver gets LOADED and runs another sync.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast12445_cache.dat");
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }
      // The adapter reads download status from the cache service, so it is attached here and
      // detached on disconnect and in onStop.
      PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (plAdapter != null) {
        plAdapter.setCacheSource(audioCacheService);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // pendingInfoTask is dropped and the adapter stops reading from the service.
      cacheServiceBound = false;
      pendingInfoTask = null;
      PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (plAdapter != null) {
        plAdapter.setCacheSource(null);
      }
    }
  };

  /**
   * Builds "title (artist, album, date) uri" inside the listening_to string, leaving out empty
   * parts. Example: title "Ep 1", album "Show", no artist and no date give "Ep 1 (Show) uri".
   * Without a title only the uri is used; a null item gives empty text.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasDate = (date != null && date.length() > 0);
        if (hasArtist || hasAlbum || hasDate) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasDate) {
              details = details + ", " + formatTrackDate(date);
            }
          } else if (!hasAlbum) {
            if (hasDate) {
              details = details + formatTrackDate(date);
            }
          } else {
            details = details + album;
            if (hasDate) {
              details = details + ", " + formatTrackDate(date);
            }
          }
          title = details + ")";
        }
        // The title is non-empty here, so a space always separates it from the uri.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return (getString(R.string.listening_to, text));
  }

  /**
   * Parses the stored date string and formats it as a date with abbreviated month and weekday
   * names.
   */
  private String formatTrackDate(String date) {
    Date parsed = DateParser.parse(date);
    return (DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
  }

  /**
   * Remembers the request, then checks storage write permission. Without it the system dialog is
   * shown, preceded by a rationale dialog when the platform asks for one, and the request code
   * equals requestType. With permission already granted the ringtone is set at once and the
   * pending fields are cleared.
   */
  private void requestStoragePermission(int requestType, int itemId) {
    pendingRingtoneType = requestType;
    pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  // The positive button reads pendingRingtoneType at click time, so the result
                  // comes back under the stored ringtone type.
                  case DialogInterface.BUTTON_POSITIVE: {
                    // We can request the permission now
                    ActivityCompat.requestPermissions(Podcast12445.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRingtoneType = -1;
                    pendingItemId = -1;
                    break;
                  }
                  default: {
                    pendingRingtoneType = -1;
                    pendingItemId = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemId = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    } else {
      switch (requestType) {
        case 1: {
          setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRingtoneType = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file if it is not older than
   * maxRetentionMillis; the reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
   * leads to expandPlaylist.
   */
  private void loadPlaylist(long maxRetentionMillis) {
    Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.action.LOAD", null, this, Podcast12445_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12445_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRetentionMillis);
    startService(intent);
  }

  /**
   * May be called from an info task's thread, so the pending fields are cleared at once and all
   * dialog work is posted to the handler.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    pendingTrackTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the details dialog opens.
          removeDialog(3);
          // With real stream info, the title gets the current song after two line breaks, and a
          // block of status, listener counts and bitrate is built one line each; status 0 shows as
          // offline.
          if (info != null && info != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(eol);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = sb.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream info has no artist, album or year, so these are emptied and their sections hide
          // in onPrepareDialog; the description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackHtml(item.uri);
        }
      });
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the button argument; the cancel
   * listener covers back and outside touches.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
   * non-null uri counts as new.
   */
  private boolean isNewTrackHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Explains the write-settings need, then on OK opens the system write-settings screen for this
   * package with request code 50. onActivityResult checks that code and, if writing is allowed,
   * continues with requestStoragePermission using the stored type and item; negative or cancel
   * clears them.
   */
  private void requestWriteSettingsPermission(int requestType, int itemId) {
    pendingRingtoneType = requestType;
    pendingItemId = itemId;
    showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Let the user grant the permission in the system settings
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                settingsIntent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                startActivityForResult(settingsIntent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRingtoneType = -1;
                pendingItemId = -1;
                break;
              }
              default: {
                pendingRingtoneType = -1;
                pendingItemId = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemId = -1;
          }
        });
  }

  // Makes the new playlist continue where the audio service currently is.
  private void syncWithAudioService(Playlist newList) {
    // If the service's playlist equals the activity field, only state is copied. A service playing
    // another playlist is left alone. Otherwise the current index is carried over: the service's
    // index is kept when newList has the playing item at it, else the item is searched by
    // identity, then by uri.
    if (audioService != null && newList != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.ensureInitialized();
        if (!current.isEqualTo(playlist)) {
          if (!current.isSamePlaylist(newList)) {
            return;
          }
          int index = current.getCurrentIndex();
          // Example: the service is at index 3 playing episode X and the reloaded list has a new
          // episode at the top, so X is at 4; getItem(3) differs, indexOf finds 4 and
          // newList.setCurrentIndex(4) runs.
          if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              index = newList.indexOf(nowPlaying);
              if (index == -1) {
                index = newList.indexOfUri(nowPlaying.uri);
              }
            } else {
              index = -1;
            }
          }
          // An item not found leaves -1, which is not a valid index, so the list keeps its own
          // index.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        newList.state = audioService.getState();
      }
      // Also reached when the service had no playlist, so a fresh service simply gets newList.
      audioService.setPlaylist(newList);
      audioService.playerType = 2;
    }
  }

  /**
   * The view lookup is cached; playTrackAt and onStop reset it so the next call finds the view
   * again.
   */
  private void setStatusText(String str) {
    statusText = str;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(str);
    }
  }

  /**
   * Makes trackIndex current and, when the adapter returns an item and the service exists, gives
   * the playlist to the service and starts a PLAY intent. A saved cache progress of 0 or more is
   * sent as SEEK_TO so playback resumes there.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (plAdapter != null) {
      item = (AudioItem) plAdapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        int seekTo = audioCacheService.getProgress(item.uri);
        if (seekTo >= 0) {
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
        }
      }
      startService(playIntent);
      trackTitleView = null;
      // Binding with the same play intent reconnects a service that disconnected;
      // audioServiceStarted stops onStart from binding again before the callback.
      if (!audioServiceBound) {
        audioServiceStarted = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
   * the ringtone type a phone radio; each failure shows its own toast. Otherwise
   * SetRingtoneService gets the item, folder and type, and its reply arrives at
   * SetRingtoneReceiver.
   */
  private void setAsRingtone(int itemId, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem ai = null;
        if (playlist.isValidIndex(itemId)) {
          ai = playlist.getItem(itemId);
        }

        if (ai != null) {
          if (ai.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", ai);
            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names for messages; any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
    }
    return (name);
  }

  /**
   * Yields "podcast_event": "Podcast" in lower case plus the suffix.
   */
  private static String buildEventName() {
    return ("Podcast".toLowerCase() + "_event");
  }

  /**
   * Stores an empty playlist shell with name, source, shuffle order, repeat OFF and item class as
   * the manager's current playlist, then sends EXPAND with the track resource arrays and a request
   * to save afterwards. The reply is PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
   * animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12445_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Podcast12445/podcast_playlist_36";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12445_Episode";
    Podcast12445_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12445_track_files);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12445_track_titles);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12445_track_descriptions);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12445_track_types);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12445_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter the first time and afterwards only swaps in the playlist and cache source.
   * Auto-play fires only while the service is stopped, or paused on another playlist, so current
   * playback is not interrupted.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12445));
    } else {
      PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (plAdapter != null) {
        plAdapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          plAdapter.setCacheSource(audioCacheService);
        }
      }
    }

    // Scroll position saved in preferences is applied after every refresh, so a rebuilt list
    // returns to the same row.
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      // Example: autoPlayTrack 5 while the service is paused on another playlist plays track 5;
      // while it plays anything, or is paused on this playlist, nothing starts but the request is
      // still cleared.
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending request the method returns before clearing autoPlayPending.
        if (!autoPlayPending) {
          return;
        }
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Takes the shuffle mode from the playlist, then from the service, and falls back to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return (mode);
  }

  /**
   * Reads listIndex from this activity's private preferences, 0 when never saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible such as an empty list,
   * plus the playlist's state name and current index; commit writes synchronously so refresh can
   * rely on it.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds the same playlist; gates the service receiver and whether
   * prev and next go to the service.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Write-settings permission is checked at run time from API 23 on; earlier versions report true.
   */
  private boolean canWriteSettings() {
    boolean retVal;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retVal = Settings.System.canWrite(this);
    } else {
      retVal = true;
    }
    return (retVal);
  }

  /**
   * Counts as having a phone radio unless the phone type is NONE; it also reports true when no
   * TelephonyManager is returned.
   */
  private boolean hasCellularRadio() {
    boolean hasCellular = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int type = tm.getPhoneType();
      if (type == TelephonyManager.PHONE_TYPE_NONE) {
        hasCellular = false;
      }
    }
    return (hasCellular);
  }

  /**
   * Only MEDIA_MOUNTED counts; a read-only mount returns false.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  /**
   * With the menu item present the action view expands now; otherwise refreshInProgress asks
   * onCreateOptionsMenu to start it later.
   */
  private void startRefreshAnimation() {
    boolean startNeeded;
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      startNeeded = false;
    } else {
      startNeeded = true;
    }
    refreshInProgress = startNeeded;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }
    refreshInProgress = false;
  }

  /**
   * The SAVE intent carries only a file name, so the playlist is handed over through the manager's
   * static current playlist first.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.action.SAVE", null, this, Podcast12445_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12445_playlist.json");
    Podcast12445_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onItemClick(int index) {
    // Negative indexes, such as a row without a position, are ignored.
    if (index < 0) {
      return;
    }
    // CLEAR_TOP reuses an existing episode screen; the playlist travels through the manager's
    // static field, and the launch waits for an interstitial through AdLoader.
    Intent intent = new Intent(this, Podcast12445_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast12445_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Group ids encode the action and the item id carries the playlist index, which
   * onContextItemSelected reads back. Cache and playback entries appear only while the cache
   * service is bound; share (group 4) depends only on shareMenuEnabled.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        boolean isCurrent = true;
        // Remote items not yet available in the cache get download, cancel and stream entries;
        // local or already cached items take the else branch with play, pause, stop, rewind and
        // delete.
        if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
          if (offlineCacheEnabled) {
            boolean download = false;
            if (audioCacheService != null) {
              CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
              // Download is offered unless the item is queued, downloading, downloaded or playing;
              // download-and-play is also hidden while it streams.
              download = status != CacheItem.CacheStatus.QUEUED
                  && status != CacheItem.CacheStatus.DOWNLOADING
                  && status != CacheItem.CacheStatus.DOWNLOADED
                  && status != CacheItem.CacheStatus.PLAYING;
            }
            if (download) {
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
              }
              contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            }
          }
          if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
          }
          boolean stream = false;
          if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
            // Stream is offered unless the item is streaming, downloading, downloaded or playing.
            stream = status != CacheItem.CacheStatus.STREAMING
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
          }
          if (stream) {
            contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
          }
          // An item is current only when the service holds this playlist and the index is its
          // current one; a null service makes it not current, so the service calls below are not
          // reached.
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
            isCurrent = false;
          }
          if (isCurrent && audioService.isPlaying()) {
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.uri) > 0) {
            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
            isCurrent = false;
          }
          // This branch reads the playlist's stored state rather than asking the service: play
          // unless current and Playing, pause while Playing or Preparing, stop unless Stopped.
          AudioService.PlaybackState state = playlist.state;
          if (!isCurrent || state != AudioService.PlaybackState.Playing) {
            contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.uri) > 0) {
            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only for items whose file the cache reports available.
          if (item != null && audioCacheService.isAvailable(item.uri)) {
            contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareMenuEnabled) {
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return (getString(R.string.Podcast12445_activity_title));
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ("Podcast");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return (false);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isDetailActivity() {
    return (false);
  }

  @Override
  protected boolean isParentReachable() {
    return (navigationChecker.isReachable(this, "material"));
  }

  @Override
  protected boolean isToolbarEnabled() {
    return (true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes from the write-settings screen. The result code is not consulted;
    // canWriteSettings is checked again, and if allowed a pending request continues with the
    // storage permission step, else it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingItemId != -1) {
          requestStoragePermission(pendingRingtoneType, pendingItemId);
        }
      } else {
        pendingRingtoneType = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and starts its current index, or 0 with no
      // playlist; pause and stop need only the service.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          buildEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast12445");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist, prev and next go to the service; otherwise only
        // the local current index moves and the list redraws.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder; only the playlist is
        // changed, and the toast appears even without one.
        Playlist.ShuffleMode shuffleMode;
        if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
        }
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat mode
        // counts as OFF.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Applies the mode to the service and playlist, then stores its name under REPEAT_MODE in the
   * shared preferences file named for SoundBoardActivity.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        // One toast is reused so rapid taps replace its text instead of queuing toasts; a null or
        // empty message, as sent from the options menu, shows none.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An id of -1 carries no playlist index, so the item is left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 only records the item and opens dialog 3; onPrepareDialog then starts the info task.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return (true);
    }
    Intent audioIntent = null;
    boolean reportPlayEvent = false;
    switch (groupId) {
      // Groups 1 to 3 ask for write-settings permission first when needed, then storage
      // permission; the final step is setAsRingtone.
      case 1: {
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      }
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      }
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      }
      case 4: {
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem nowPlaying = playlist.getItem(itemId);
            if (nowPlaying != null) {
              // The share text is describeTrack of the chosen item, with the app name used when it
              // is empty.
              String shareText = describeTrack(nowPlaying);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // Download-and-play needs a fresh request code so this track's PendingIntent is not
            // merged with another one. With the cache service bound the download starts directly;
            // otherwise a DOWNLOAD intent with the autoplay PendingIntent is sent after the
            // switch.
            int autoPlayId = RequestCodes.next();
            PendingIntent autoPlayIntent = buildPendingPlayIntent(this, playlist, itemId, audioItem.title, autoPlayId);
            if (autoPlayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent);
                audioIntent = downloadIntent;
              }
              reportPlayEvent = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          // Download only: a direct call when the service is bound, else a DOWNLOAD intent with
          // AUTOPLAY false.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
              audioIntent = downloadIntent;
            } else {
              audioCacheService.download(audioItem.uri, false);
            }
          }
        }
        break;
      }
      case 13: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Stream and play share one path; playTrackAt lets the service decide how to play.
      case 14:
      case 15: {
        playTrackAt(itemId);
        reportPlayEvent = true;
        break;
      }
      case 16: {
        // Pause and stop act only on the current item of the playlist the service holds; otherwise
        // nothing is sent.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        }
        break;
      }
      case 18: {
        if (audioService != null && playlist != null) {
          boolean rewound = false;
          // For the current item the service seeks to 0 and saved progress is reset; for other
          // items only saved progress is reset, which needs the cache service. The list redraws
          // only when something was rewound.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            rewound = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            rewound = true;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Deletion goes to the bound service directly, else through a DELETE intent.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
              audioIntent = deleteIntent;
            } else {
              audioCacheService.deleteDownload(audioItem.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // Any intent built above is started once here; the play event is reported for play, stream and
    // download-and-play.
    if (audioIntent != null) {
      startService(audioIntent);
    }
    if (reportPlayEvent) {
      buildEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Play", "Podcast12445");
    }
    return (true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Views are looked up after super.onCreate, which sets the content view through
    // setContentView().
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast12445_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppUtils.getThemeColor(this);
    }

    boolean replayOnStart = false;
    // Restores dialog and refresh state saved in onSaveInstanceState; the keys must match the ones
    // written there.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending info item means dialog 3 was open, which also sets load max age to 0
      // below.
      if (pendingTrackItem != null) {
        replayOnStart = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Autoplay is taken from the intent only on a fresh start, so recreation after a
      // configuration change does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(INTENT_PARAM_AUTOPLAY_TRACK, -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded from file, with max age 0 when
    // the info dialog is being restored and 86400000 otherwise; a plain playlist is built at once.
    // When the manager is busy, its pending broadcast will deliver the list.
    if (!Podcast12445_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12445_track_types, R.array.Podcast12445_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        long maxAge = 0L;
        if (!showingTrackInfo && !replayOnStart) {
          maxAge = 86400000L;
        }
        loadPlaylist(maxAge);
      } else {
        // The playlist is built directly from the resource arrays.
        Playlist.PlaylistExpander plb = new Playlist.PlaylistExpander(this);
        plb.name = "Podcast12445/podcast_playlist_36";
        plb = plb.addTracks(this, R.array.Podcast12445_track_files, R.array.Podcast12445_track_titles, R.array.Podcast12445_track_descriptions, R.array.Podcast12445_track_types);
        plb.source = Playlist.PlaylistSource.MANUAL;
        plb.shuffleMode = getPlayOrder();
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.itemClassName = "com.mivorio.dev430593.app476307.Podcast12445_Episode";
        playlist = plb.build();
        refreshAdapter();
      }
    } else {
      // Flags are recomputed only on a fresh start, since saved state already holds them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12445_track_types, R.array.Podcast12445_track_files);
        refreshActionNeeded = playlistExpandable;
      }
      if (Podcast12445_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int type) {
    Dialog dialog = null;
    switch (type) {
      // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it; OK and
      // cancel clear showingTrackInfo.
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case 3: {
        // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running task and
        // removes the dialog so the next showDialog(3) builds it again.
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTrackTask != null) {
              pendingTrackTask.cancel(true);
              pendingTrackTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(type);
      }
    }
    return (dialog);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share item is shown as an icon only when shareIconEnabled, otherwise removed from the
    // menu.
    if (shareIconEnabled) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only when needed; a refresh requested before the menu existed starts
    // its animation now.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The info task is cancelled and service references dropped so callbacks after destroy find
    // nothing to use.
    if (pendingTrackTask != null) {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // Same test as onPrepareOptionsMenu; a toast covers the case where the item was still
      // visible.
      case R.id.goto_current_track: {
        boolean validEpisode = false;
        if (playlist != null && audioService != null) {
          boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          if (isSameList && currentIndex != -1) {
            validEpisode = true;
          }
        }
        if (validEpisode) {
          int currentIndex = playlist.getCurrentIndex();
          Intent intent = new Intent(this, Podcast12445_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast12445_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      }
      // List position and current track are saved first so the rebuilt adapter can restore them,
      // then the playlist is expanded again.
      case R.id.refresh: {
        // Update the list position and current track so we can restore them when the adapter is
        // rebuilt.
        saveListState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast12445");
        break;
      }
      // The repeat items need a playlist; without one handled stays false and the superclass gets
      // the item.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.share: {
        String shareText = "";
        // Uses the service's now-playing text unless it is the no_track placeholder, then appends
        // the uri of the current item. Example: text "Ep 2" and uri "u" give the listening_to
        // string for "Ep 2", then " u". Without a service track, describeTrack of the playlist's
        // current item is used, and the app name as a last resort.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null
              && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeTrack(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      default:
        handled = false;
    }
    // Items not handled here go to the superclass.
    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving in onPause keeps the scroll position even if the activity is killed later.
    saveListState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int type, Dialog dialog) {
    super.onPrepareDialog(type, dialog);
    switch (type) {
      case 2: {
        // Fills dialog 2 only while showingTrackInfo; the title falls back to track_has_no_title.
        // Each section (artist, album, year, the trackInfoShoutcast block, description) is shown
        // with its heading and line only when its text is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String nowPlaying = trackInfoTitle;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
              nowPlaying = getString(R.string.track_has_no_title);
            }
            titleView.setText(nowPlaying);
          }
          View heading;
          View line;
          TextView textView;
          boolean validField = false;
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          validField = (trackInfoArtist != null && trackInfoArtist.length() > 0);
          if (validField) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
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
          validField = false;
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          validField = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
          if (validField) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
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
          validField = false;
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          validField = (trackInfoYear != null && trackInfoYear.length() > 0);
          if (validField) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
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
          validField = false;
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          validField = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
          if (validField) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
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
          validField = false;
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          validField = (trackInfoDescription != null && trackInfoDescription.length() > 0);
          if (validField) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Restore the previous scroll position of the info dialog
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Scrolling is posted so it runs after the text is laid out; otherwise the view
                // could not scroll to the saved position.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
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
        }
        break;
      }
      case 3: {
        // Starts the info fetch for pendingTrackItem. A live stream uses StreamInfoTask unless its
        // uri equals lastBadHtml, in which case empty info is shown directly. Assets use
        // AssetInfoTask and everything else RemoteInfoTask, both telling the file's tags to
        // Podcast12445_TrackInfoListener. Every outcome removes dialog 3.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          TrackInfoTask.Listener listener;
          if (item.type.isLiveStream()) {
            if (isNewTrackHtml(item.uri)) {
              // The task goes into pendingTrackTask so the progress dialog's cancel and onDestroy
              // can stop it; its listener clears both pending fields and removes dialog 3 on the
              // handler.
              pendingTrackItem = item;
              listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(StreamInfo info) {
                  showTrackInfo(item, info);
                }

                public void cancelled() {
                  pendingTrackTask = null;
                  pendingTrackItem = null;
                  // Listener callbacks may run off the main thread, so dialog removal and the
                  // error toast are posted to the handler.
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                      }
                    });
                  }
                }

                public void error(final String message) {
                  pendingTrackTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast12445.this, message, Toast.LENGTH_LONG).show();
                      }
                    });
                  }
                }
              };
              StreamInfoTask task = new StreamInfoTask(listener);
              pendingTrackTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            // Assets and remote files share one listener, which gets the file's tags.
            pendingTrackItem = item;
            TrackInfoListener fileListener = new Podcast12445_TrackInfoListener(this, item);
            if (item.isAsset()) {
              AssetInfoTask aTask = new AssetInfoTask(fileListener);
              pendingTrackTask = aTask;
              try {
                String assetPath = item.uri;
                // The asset path is prefixed by the playlist folder, or by "Podcast12445" when
                // there is no playlist; an empty folder leaves the bare uri.
                String folder = (playlist != null ? playlist.folder : "Podcast12445");
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + item.uri;
                }
                // openFd throws IOException for a missing asset or one stored compressed; the
                // catch below then shows the episode's title and description alone (Podcast12445_ShowTrackInfoRunnable).
                aTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              } catch (IOException e) {
                e.printStackTrace();
                pendingTrackTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Podcast12445_ShowTrackInfoRunnable(this, item));
                }
              }
            } else {
              RemoteInfoTask rTask = new RemoteInfoTask(fileListener);
              pendingTrackTask = rTask;
              rTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // Without a pending item there is nothing to fetch, so the progress dialog is removed
          // again.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // "Go to current episode" is only shown when the current track belongs to this playlist.
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    // Visible only when the service holds this playlist and it has a current index.
    if (gotoItem != null) {
      boolean show = false;
      if (playlist != null && audioService != null) {
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (isSameList && currentIndex != -1) {
          show = true;
        }
      }
      gotoItem.setVisible(show);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    // The request code is the ringtone type used in requestStoragePermission; with the permission
    // granted the stored item is set as that sound type. The pending fields are cleared on every
    // path, including codes passed to the superclass.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRingtoneType = -1;
    pendingItemId = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart: the list is expanded again when the
    // manager's status is EXPANDED and reloaded with max age 86400000 when SAVED; other statuses
    // do nothing.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast12445_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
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
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is keeping the instance; onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The pending item is saved only while an info fetch runs, which makes onCreate know the
    // progress dialog was open.
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Scroll position is read from the live view only while dialog 2 shows; otherwise no scroll
    // value is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Play mode is read again on each start so preference changes apply.
    playerMode = PodcastPreferences.getPlayMode(this);
    // The audio service is bound with a START intent; BIND_AUTO_CREATE creates it if needed.
    if (!audioServiceBound && !audioServiceStarted) {
      audioServiceStarted = true;
      Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started and bound with BIND_ABOVE_CLIENT; if it is still bound from
    // earlier, only its files are pointed at this screen's caches again.
    if (!cacheServiceBound && !cacheServiceStarting) {
      cacheServiceStarting = true;
      Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    } else if (cacheServiceBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast12445_cache.dat");
    }
    // Each receiver is registered once on the local broadcast manager, so only broadcasts from
    // this app arrive; onStop unregisters them and nulls the fields so the next onStart registers
    // them again.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is busy saving or expanding.
    if (playlistExpandable && !Podcast12445_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both flags are reset so the next onStart binds again.
    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarted = false;
    }
    // The adapter is detached from the cache service before the cache is saved and unbound, so
    // rows do not read from a released service.
    PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (plAdapter != null) {
      plAdapter.setCacheSource(null);
    }
    AudioCacheService.requestCacheSave(this, audioCacheService);
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceStarting = false;
      // audioCacheService becomes null here, which the sync task and menu code check before use.
      audioCacheService = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped; setStatusText and the receivers look them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int mainColor, int accentColor) {
    // A swatch color of -1 is ignored and the previous toolbar color kept.
    if (mainColor != -1) {
      toolbarColor = mainColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the ringtone service's replies; both known actions are accepted without further
   * action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // playlistPlaying is computed against the old playlist before it is replaced; it is also
      // true when the service holds no playlist. The shuffle order is likewise read from the old
      // playlist, so it carries over to the loaded one while repeat resets to OFF.
      if ("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playlistPlaying = true;
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistPlaying = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayOrder();

        Playlist loadedList = Podcast12445_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The loaded list is matched with the service, shown, then saved back before being
          // handed to the service.
          syncWithAudioService(playlist);
          refreshAdapter();
          savePlaylist();
          if (playlistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so the playlist is built from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistPlaying = true;
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistPlaying = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayOrder();

        Playlist loadedList = Podcast12445_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Same steps as for a loaded list, except no save, since expandPlaylist already asked
          // the manager to save after expanding; the refresh animation stops here.
          syncWithAudioService(playlist);
          refreshAdapter();
          if (playlistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
      } else if ("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do when the list is saved.
      } else if ("com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stringStatus = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");

        if (stringStatus != null) {
          // The status extra must be a PlaylistStatus constant name, else valueOf throws; only
          // ERROR_EXPANDING needs work, stopping the refresh animation.
          PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A status change redraws every row so download indicators follow the cache.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(fromUri);
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            // Deletions of files that do not belong to this playlist are not reported.
            if (playlist.indexOfUri(fromUri) != -1) {
              Toast.makeText(Podcast12445.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
        if (fileName != null) {
          // When either cache file this screen uses finishes loading, statuses are synced again
          // and the list redraws.
          if (fileName.equals("audio_cache.dat")
              || fileName.equals("Podcast12445_cache.dat")) {
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
              cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
        // Cache errors with a non-empty message are shown as a toast.
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast12445.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar and time text follow the position from the broadcast; nothing is done when
        // the seek bar is absent.
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(progress));
          }
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
        // Playback errors replace the track title text through setStatusText, which also keeps the
        // message for saved state.
        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }
}
