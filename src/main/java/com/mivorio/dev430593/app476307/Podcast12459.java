/*
 * Shows a podcast episode list and drives playback, downloads, sharing and ringtone setting for
 * its items, through a bound audio service and a bound cache service. The playlist either comes
 * straight from resource arrays in onCreate or, when it is expandable, from the playlist manager
 * service. That service's LOADED, NOT_LOADED and EXPANDED broadcasts reach
 * PlaylistManagerReceiver, which adopts the new playlist, reconciles it with whatever the audio
 * service is playing and redraws the RecyclerView. onStart binds both services and registers four
 * local receivers, and onStop undoes each of these steps after saving the playlist and cache
 * state. CacheSyncTask runs after each service connects and after cache files load, aligning every
 * item's cache status with the files on storage and with current playback. Track details use two
 * managed dialogs: id 3 shows progress while a background task fetches info, and its listener
 * calls showTrackInfo, which fills shared fields and shows id 2.
 */
package com.mivorio.dev430593.app476307;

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

public class Podcast12459
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so it is shared by every instance of this screen. While it is false,
   * onCreateItemContextMenu adds neither download entry (groups 11 and 12) for remote, uncached
   * items.
   */
  private static boolean downloadsEnabled;
  /**
   * Shared helper that isParentReachable asks, with the "material" argument, whether the parent
   * screen can be navigated to.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  /**
   * -1 means not yet resolved; onCreate replaces it with AppUtils.getThemeColor only while it
   * is still -1.
   */
  int defaultSourceId = -1;
  /**
   * Stays -1 until onCreate reads the default display's rotation.
   */
  private int displayRotation;
  /**
   * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it
   * from the live view, onCreate restores it, and onPrepareDialog reapplies it after layout.
   * showTrackInfo resets it to 0 for each new item.
   */
  int trackInfoScrollY;
  /**
   * The following strings hold the track-info dialog text. showTrackInfo fills them,
   * onPrepareDialog(2) reads them, and they are saved and restored under matching bundle keys so
   * an open dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. It is set before showDialog(3), read by
   * onPrepareDialog(3), and cleared once results arrive or the fetch is cancelled. If it is
   * non-null when state is saved, onCreate treats a fetch as pending.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Compared against an item's uri by isTrackInfoChanged and saved and restored under the key
   * "LastBad7Html". Being volatile, a write on one thread is visible to reads on another.
   */
  volatile String lastTrackInfoHtml;
  /**
   * True while dialog 2 is meant to be open. Its OK button and its cancel listener clear it, and
   * onPrepareDialog fills nothing while it is false.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Set when the audio service connects and nulled in onDestroy. Nearly every use checks it for
   * null, because callbacks can arrive before binding completes.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * The playlist shown in the list. It is replaced by the manager's broadcasts, or by the
   * service's own instance on connect when both are the same playlist, so the two then share index
   * and state.
   */
  private Playlist playlist;
  /**
   * When true, the playlist is loaded or expanded through the manager service and written back to
   * file in onStop. The value is also kept in the saved state.
   */
  private boolean playlistExpandable;
  private CacheSource loaderTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  /**
   * These two flags together keep onStart from binding twice. Starting is set at the moment
   * bindService is called and stays set until onStop unbinds and clears both.
   */
  private boolean audioServiceBound;
  private boolean audioServiceStarting;
  /**
   * All three start false in the constructor. While a flag is false, the matching context group
   * (1, 2 or 3) in onContextItemSelected does nothing.
   */
  private boolean canSetRingtone;
  private boolean canSetNotification;
  private boolean canSetAlarm;
  /**
   * shareEnabled controls the per-item share context entry (group 4); shareMenuVisible controls
   * whether the toolbar share action is kept in onCreateOptionsMenu.
   */
  private boolean shareEnabled;
  private boolean shareMenuVisible;
  private TextView titleView;
  private TextView currentTimeView;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Toolbar refresh item, captured in onCreateOptionsMenu only when refreshActionNeeded is set;
   * otherwise it is null.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshActionNeeded;
  /**
   * Records that refresh progress should show even though the menu item did not exist yet.
   * onCreateOptionsMenu replays it, and it is carried across recreation in the saved state.
   */
  private boolean refreshAnimating;
  TrackInfoTask trackInfoTask;
  /**
   * Ringtone type (this class's own codes 1 to 3) and track index, kept across the permission
   * dialog and the system settings screen. -1 in either field means no request is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneTrack = -1;
  /**
   * Blink phase for statusBlinker. Each run shows the time view when this is true and hides it
   * when false, then flips it.
   */
  private boolean blinkOn;
  /**
   * Refreshed from PodcastPreferences every time onStart runs.
   */
  private PlayerType streamMode;
  private CacheSyncTask cacheSyncTask;
  private boolean cacheServiceBound;
  private boolean cacheServiceStarting;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever runs first
   * with both a playlist and a service, the audio connection or refreshPlaylistView, consumes it
   * and resets it to -1.
   */
  private int autoPlayTrack;
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  private int toolbarColor;
  private String statusText;
  /**
   * A single Toast reused by setRepeatMode, so repeated taps replace its text instead of queueing
   * new toasts.
   */
  private Toast toast;
  private int initialFlags;
  private int lastWindowFlags;
  /**
   * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
   * and onPrepareDialog use it to move dialog work onto that thread.
   */
  private final Handler handler;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  /**
   * Blinker around a runnable that toggles the current-time view.
   */
  private Blinker statusBlinker;
  /**
   * Copies the service position into the seek bar and time label, then reposts itself to the seek
   * bar every second while audio plays.
   */
  private Runnable progressUpdater;

  /**
   * Sets default flags and builds the callbacks that lifecycle methods later pass to bindService
   * and to views. The Handler is created here so it is tied to the constructing thread's looper.
   */
  public Podcast12459()
  {
    this.initialFlags = -536870913;
    this.lastWindowFlags = initialFlags;
    this.audioServiceBound = false;
    this.audioServiceStarting = false;
    this.canSetRingtone = false;
    this.canSetNotification = false;
    this.canSetAlarm = false;
    this.shareEnabled = true;
    this.shareMenuVisible = true;
    this.blinkOn = false;
    this.streamMode = PlayerType.STREAM;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.audioServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName cn, IBinder service)
      {
        // The binder exposes the service through serviceReference, and get() can yield null. The
        // null check below guards against that case.
        Podcast12459.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        Podcast12459.this.audioServiceBound = true;
        // Nothing is reconciled until a playlist exists. A playlist that arrives later is handed
        // over by PlaylistManagerReceiver instead.
        if ((Podcast12459.this.playlist != null) && (Podcast12459.this.audioService != null))
        {
          Playlist playlist = Podcast12459.this.audioService.getPlaylist();
          // Three cases. If the service holds a non-empty playlist that is the same as this one,
          // the activity adopts the service's instance. If it holds a different non-empty
          // playlist, nothing changes and that playlist keeps playing. If it holds none or an
          // empty one, it receives this playlist.
          if ((playlist != null) && (playlist.size() != 0))
          {
            if (Podcast12459.this.playlist.isSamePlaylist(playlist))
            {
              Podcast12459.this.playlist = playlist;
              // Player type 2 is the same value this class sends as the PLAYER_TYPE extra in its
              // play and start intents.
              Podcast12459.this.audioService.playerType = 2;
              Podcast12459.this.audioService.setActive(true);
              // The adapter must show the adopted instance, so rows reflect the service's current
              // index and state.
              PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast12459.this.recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
              }
            }
          }
          else
          {
            Podcast12459.this.audioService.setPlaylist(Podcast12459.this.playlist);
            Podcast12459.this.audioService.playerType = 2;
            Podcast12459.this.audioService.setActive(true);
          }
          // A sync now lets row statuses pick up the service's playing, streaming or paused state.
          Podcast12459.this.cacheSyncTask = new CacheSyncTask();
          if (Podcast12459.this.cacheSyncTask != null) {
            Podcast12459.this.cacheSyncTask.execute(new Void[0]);
          }
          // An explicit track wins over the plain autoplay flag, and both are cleared so
          // refreshPlaylistView cannot start playback a second time. For example, a launch with
          // AutoPlayTrack 3 plays index 3 here and resets the field to -1.
          if (Podcast12459.this.autoPlayTrack >= 0)
          {
            Podcast12459.this.playTrack(Podcast12459.this.autoPlayTrack);
            Podcast12459.this.autoPlayTrack = -1;
            Podcast12459.this.pendingAutoPlay = false;
          }
          else if (Podcast12459.this.pendingAutoPlay)
          {
            Podcast12459.this.playTrack(0);
            Podcast12459.this.pendingAutoPlay = false;
          }
        }
        // Invalidating the menu makes onPrepareOptionsMenu recompute whether "go to current track"
        // is visible, now that a service exists.
        Podcast12459.this.supportInvalidateOptionsMenu();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName cn)
      {
        // Only the flag is cleared. The audioService reference stays until onDestroy.
        Podcast12459.this.audioServiceBound = false;
      }
    };
    this.cacheServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName cn, IBinder service)
      {
        // Reached through the same binder pattern as the audio service.
        Podcast12459.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        Podcast12459.this.cacheServiceBound = true;
        // Selects and preloads the two cache files. A LOADED broadcast naming either file makes
        // AudioCacheServiceReceiver run a sync and redraw.
        Podcast12459.this.audioCacheService.setCurrentFile("audio_cache.dat");
        Podcast12459.this.audioCacheService.preloadFile("Podcast12459_cache.dat");
        // The audio service is reactivated only when it plays this same playlist.
        if ((Podcast12459.this.audioService != null) && (Podcast12459.this.playlist != null) && (Podcast12459.this.playlist.isSamePlaylist(Podcast12459.this.audioService.getPlaylist()))) {
          Podcast12459.this.audioService.setActive(true);
        }
        // Hands the adapter the cache service so rows can query each item's cache status and
        // progress.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast12459.this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setCacheSource(Podcast12459.this.audioCacheService);
        }
        // Runs a sync now that the cache service can be read.
        Podcast12459.this.cacheSyncTask = new CacheSyncTask();
        if (Podcast12459.this.cacheSyncTask != null) {
          Podcast12459.this.cacheSyncTask.execute(new Void[0]);
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName cn)
      {
        // The loader reference and the adapter's cache source are dropped, so rows no longer query
        // a service that has gone away.
        Podcast12459.this.cacheServiceBound = false;
        Podcast12459.this.loaderTask = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast12459.this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setCacheSource(null);
        }
      }
    };
    this.statusBlinker = new Blinker(new Runnable()
    {
      @Override
      public final void run()
      {
        // The time view may not have been looked up yet, and in that case the run changes nothing,
        // not even the phase.
        if (Podcast12459.this.currentTimeView != null)
        {
          // Alternates visible and INVISIBLE on each run. INVISIBLE keeps the layout space, so
          // the time text blinks without shifting its neighbours.
          if (Podcast12459.this.blinkOn) {
            Podcast12459.this.currentTimeView.setVisibility(View.VISIBLE);
          } else {
            Podcast12459.this.currentTimeView.setVisibility(View.INVISIBLE);
          }
          Podcast12459.this.blinkOn = (!Podcast12459.this.blinkOn);
        }
      }
    });
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        // Without a service the chain ends here and is not rescheduled.
        if (Podcast12459.this.audioService == null) {
          return;
        }
        if (Podcast12459.this.seekBar != null)
        {
          int position = Podcast12459.this.audioService.getPosition();
          // getPosition returns -1 when there is no position. In that case the label shows "0:00"
          // instead of a formatted time.
          if (position != -1)
          {
            Podcast12459.this.seekBar.setProgress(position);
            // The time view is looked up lazily and cached, so later runs skip findViewById.
            if (Podcast12459.this.currentTimeView == null) {
              Podcast12459.this.currentTimeView = ((TextView)Podcast12459.this.findViewById(R.id.time_current));
            }
            if (Podcast12459.this.currentTimeView != null) {
              Podcast12459.this.currentTimeView.setText(TimeFormatter.formatTime(position));
            }
          }
          else
          {
            Podcast12459.this.seekBar.setProgress(position);
            if (Podcast12459.this.currentTimeView == null) {
              Podcast12459.this.currentTimeView = ((TextView)Podcast12459.this.findViewById(R.id.time_current));
            }
            if (Podcast12459.this.currentTimeView != null) {
              Podcast12459.this.currentTimeView.setText("0:00");
            }
          }
          // keep updating once a second while playing
          if (Podcast12459.this.audioService.isPlaying()) {
            Podcast12459.this.seekBar.postDelayed(Podcast12459.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  /**
   * Wraps createPlayIntent as a service PendingIntent. PendingIntent matching ignores extras, and
   * flags 0 return an existing match unchanged, so callers pass a fresh requestCode to keep each
   * track's extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
  }
  
  /**
   * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist id
   * when a playlist is given, the manager's action prefix, and the title when it is non-empty. It
   * also embeds a PendingIntent for the manager's load of Podcast12459_playlist.json, which the
   * receiver of this intent can fire.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    Intent iPlay = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
    iPlay.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
    iPlay.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      iPlay.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
    }
    iPlay.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12459_PlaylistManager.getActionPrefix());
    if ((title != null) && (!title.isEmpty())) {
      iPlay.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
    }
    Intent iLoadPlaylist = Podcast12459_PlaylistManager.createLoadIntent(context, "Podcast12459_playlist.json");
    iPlay.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), iLoadPlaylist, 0));
    return iPlay;
  }
  
  /**
   * Builds share text of the form "title (artist, album, date) uri", wrapped in the listening_to
   * string. For example, title "Intro", artist "Ann", album "Live" and no date give "Intro (Ann,
   * Live) " followed by the uri. With no title only the uri is used, and a null item yields
   * listening_to around an empty description.
   */
  private String describeTrack(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.date;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        // The parenthesised part appears only when at least one of artist, album or date is
        // present. Inside it, whichever field comes first gets no leading comma.
        if ((haveArtist) || (haveAlbum) || (haveYear))
        {
          title = title + " (";
          if (haveArtist)
          {
            title = title + artist;
            if (haveAlbum) {
              title = title + ", " + album;
            }
            if (haveYear)
            {
              // The item's date field is parsed and formatted for the device locale, as an
              // abbreviated date.
              Date date = DateParser.parse(year);
              title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (haveAlbum)
          {
            title = title + album;
            if (haveYear)
            {
              Date date = DateParser.parse(year);
              title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (haveYear)
          {
            Date date = DateParser.parse(year);
            // No comma here, because the date is the first thing inside the parentheses.
            title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          title = title + ")";
        }
        // The title is non-empty at this point (checked above and only appended to), so a single
        // space always separates it from the uri.
        if (title.length() > 0) {
          title = title + " ";
        }
        description = title + item.uri;
      }
      else
      {
        String filename = item.uri;
        if ((filename != null) && (filename.length() > 0)) {
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { description });
  }
  
  /**
   * Records the pending request, then either asks for storage permission or, when it is already
   * granted, acts at once. The ringtone type (1 to 3) doubles as the permission request code, so
   * onRequestPermissionsResult can map the answer back to a RingtoneManager type.
   */
  private void requestStoragePermissionThenSetRingtone(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingRingtoneTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any other dismissal clears the pending request the same way as "no".
            case DialogInterface.BUTTON_NEGATIVE: 
              Podcast12459.this.pendingRingtoneType = -1;
              Podcast12459.this.pendingRingtoneTrack = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE" };
              // Uses the stored type as the request code, matching the direct request below.
              ActivityCompat.requestPermissions(Podcast12459.this, perms, Podcast12459.this.pendingRingtoneType);
              break;
            default: 
              Podcast12459.this.pendingRingtoneType = -1;
              Podcast12459.this.pendingRingtoneTrack = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast12459.this.pendingRingtoneType = -1;
            Podcast12459.this.pendingRingtoneTrack = -1;
          }
        };
        showPermissionRationale(getString(R.string.file_save_permission_request), yesNoListener, cancelListener);
      }
      else
      {
        String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE" };
        ActivityCompat.requestPermissions(this, perms, ringtoneType);
      }
    }
    else
    {
      // Maps this class's codes to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
      // alarm. Any other code sets nothing and only clears the pending values.
      switch (ringtoneType)
      {
      case 1: 
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      // The request is finished, so the pending values return to -1 and a later settings or
      // permission result cannot replay it.
      this.pendingRingtoneType = -1;
      this.pendingRingtoneTrack = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
   * than maxAgeMillis. The answer comes back as a broadcast to PlaylistManagerReceiver, and a
   * NOT_LOADED answer makes it expand the playlist instead. 86400000 equals 24 × 60 × 60 × 1000,
   * one day.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent iLoad = new Intent("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.action.LOAD", null, this, Podcast12459_PlaylistManager.class);
    iLoad.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12459_playlist.json");
    iLoad.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(iLoad);
  }
  
  /**
   * Called by a track-info task's listener with the fetched details, or with StreamInfo.empty()
   * when none are available. The task and pending item are cleared at once; the dialog work is
   * posted to the handler's thread, which closes progress dialog 3 and opens dialog 2.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Podcast12459.this.removeDialog(3);
          String shoutcast = "";
          String lineSeparator = null;
          // empty() is compared by reference, so only the shared empty instance counts as "no
          // stream info".
          if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
          {
            lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
              // With a stream song title the dialog title becomes two lines apart. For example,
              // "Episode" with song "Tune" gives "Episode", a blank line, then "Tune".
              Podcast12459.this.trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle());
            } else {
              Podcast12459.this.trackInfoTitle = audioItem.title;
            }
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = Podcast12459.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Podcast12459.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners) }) + lineSeparator + Podcast12459.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.peakListeners) }) + lineSeparator + Podcast12459.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.maxListeners) }) + lineSeparator + Podcast12459.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.bitrate) });
          }
          else
          {
            Podcast12459.this.trackInfoTitle = audioItem.title;
          }
          Podcast12459.this.trackInfoShoutcast = shoutcast;
          // These three fields are blanked, so dialog 2 hides the artist, album and year sections
          // for info shown through this path.
          Podcast12459.this.trackInfoArtist = "";
          Podcast12459.this.trackInfoAlbum = "";
          Podcast12459.this.trackInfoYear = "";
          Podcast12459.this.trackInfoDescription = audioItem.description;
          // A new item's description starts scrolled to the top.
          Podcast12459.this.trackInfoScrollY = 0;
          Podcast12459.this.showingTrackInfo = true;
          Podcast12459.this.showDialog(2);
          Podcast12459.this.isTrackInfoChanged(audioItem.uri);
        }
      });
    }
  }
  
  /**
   * Applies the mode to both the service and the playlist, then persists its enum name under
   * "REPEAT_MODE" in a private preferences file. commit writes synchronously. The toast appears
   * only for a non-empty message, so the menu actions, which pass null, change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String temporaryMessage)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(newRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = newRepeatMode;
    }
    String key = "";
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (prefs != null)
    {
      editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key + "REPEAT_MODE", newRepeatMode.name());
        editor.commit();
      }
    }
    if ((temporaryMessage != null) && (temporaryMessage.length() > 0))
    {
      String showMsg = null;
      if ((temporaryMessage != null) && (temporaryMessage.length() > 0))
      {
        showMsg = temporaryMessage;
        if (this.toast == null) {
          this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
      }
      if (this.toast != null)
      {
        this.toast.setText(showMsg);
        this.toast.show();
      }
    }
  }
  
  /**
   * OK and Cancel share one listener, which tells them apart by the button constant it receives.
   * Dismissing by back or an outside tap reaches the cancel listener instead.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * True only when a cache service is given, the name is non-empty, and a file exists at the path
   * the service maps that name to. CacheSyncTask uses it to decide whether a cached entry is still
   * backed by a file.
   */
  private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * A null url counts as unchanged. In onPrepareDialog a false result skips the live-stream fetch
   * and shows empty stream info instead.
   */
  private boolean isTrackInfoChanged(String url)
  {
    return (url != null) && (!url.equals(this.lastTrackInfoHtml));
  }
  
  /**
   * The text is stored so onSaveInstanceState can carry it across recreation. The title view is
   * looked up again after playTrack or onStop have reset the cached reference to null.
   */
  private void setStatusText(String statusText)
  {
    this.statusText = statusText;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(statusText);
    }
  }
  
  /**
   * Records the pending request and explains why write-settings access is needed. OK opens the
   * system screen for this package with request code 50, and onActivityResult then resumes with
   * the storage-permission step.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingRingtoneTrack = trackIndex;
    DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          Podcast12459.this.pendingRingtoneType = -1;
          Podcast12459.this.pendingRingtoneTrack = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent iSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          iSettings.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
          Podcast12459.this.startActivityForResult(iSettings, 50);
          break;
        default: 
          Podcast12459.this.pendingRingtoneType = -1;
          Podcast12459.this.pendingRingtoneTrack = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast12459.this.pendingRingtoneType = -1;
        Podcast12459.this.pendingRingtoneTrack = -1;
      }
    };
    showPermissionRationale(getString(R.string.write_settings_permission_request), yesNoListener, cancelListener);
  }
  
  /**
   * Reconciles a newly loaded playlist with the one the service plays, so the service's position
   * carries over. If the service holds a different playlist altogether, it is left alone.
   * Otherwise the current index is mapped into the new list, the playback state is copied, and the
   * new list is handed to the service.
   */
  private void setCurrentPlaylistFromService(Playlist playlist)
  {
    if ((this.audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        // When the service already holds a playlist equal to this one, index mapping is skipped
        // and only the state is copied.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // find the service's current track in the new playlist
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is reused only if the new list has the same item there. Otherwise
          // the item is searched for, first by identity and then by uri. For example, if episode A
          // was at index 4 and a new episode was added at the top, getItem(4) differs, indexOf
          // finds A at 5, and the index becomes 5.
          if ((currentIndex == -1) || (!AudioItem.areSame(playlist.getItem(currentIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = playlist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = playlist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // When neither search finds the item, the index stays -1 and the new playlist keeps its
          // own current index.
          if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
          }
        }
        playlist.state = this.audioService.getState();
      }
      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 2;
    }
  }
  
  /**
   * Opens the episode screen for the tapped row; negative positions are ignored. The playlist is
   * stored as the manager's current playlist before launch, and the launch runs through AdLoader,
   * which is given an ActivityLauncher to start the intent.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast12459_Episode.class);
    // An existing episode screen is reused instead of stacked.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast12459_PlaylistManager.setCurrentPlaylist(this.playlist);
    ActivityLauncher al = new ActivityLauncher(this, intent);
    AdLoader.showInterstitial(this, al);
  }
  
  /**
   * Marks the track current, then, if the adapter yields an item and a service is bound, hands the
   * playlist to the service and sends its play action. When the cache service has a saved position
   * (0 or more) for the item's uri, it is passed as SEEK_TO so playback resumes there.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = null;
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (playlistAdapter != null) {
      item = (AudioItem)playlistAdapter.getItem(trackIndex);
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
      Intent iPlay = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      iPlay.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
      int resumePos = this.audioCacheService != null ? this.audioCacheService.getProgress(item.uri) : -1;
      if (resumePos >= 0) {
        iPlay.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", resumePos);
      }
      startService(iPlay);
      // Dropping the cached title view makes setStatusText look it up again next time.
      this.titleView = null;
      // Binding after startService attaches to the started service when no connection exists yet.
      // audioServiceStarting stops onStart from binding it a second time.
      if (!this.audioServiceBound)
      {
        this.audioServiceStarting = true;
        bindService(iPlay, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Builds the long-press menu for one row. Each entry's group id names the action and its item id
   * is the row position, which onContextItemSelected reads back. Groups: 4 share, 11 download and
   * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
   * delete. Without a cache service only share can appear.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (this.audioCacheService != null)
    {
      // Remote items that are not local and not yet cached get entries driven by cache status.
      // Local or cached items get entries driven by playback state.
      if ((item != null) && (item.isRemote()) && (!item.isLocal()) && (!this.audioCacheService.isAvailable(item.uri)))
      {
        if (downloadsEnabled)
        {
          CacheItem.CacheStatus downloadStatus = this.audioCacheService.getStatus(item.uri);
          // Download is offered unless the item is queued, downloading, downloaded or playing.
          // Download-and-play is also withheld while it streams. For example, status NONE offers
          // both, and STREAMING offers only plain download.
          boolean availableForDownload = (downloadStatus != CacheItem.CacheStatus.QUEUED) && (downloadStatus != CacheItem.CacheStatus.DOWNLOADING) && (downloadStatus != CacheItem.CacheStatus.DOWNLOADED) && (downloadStatus != CacheItem.CacheStatus.PLAYING);
          if (availableForDownload)
          {
            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }
        boolean isDownloading = this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
        if (isDownloading) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheStatus streamStatus = this.audioCacheService.getStatus(item.uri);
        // Streaming is offered unless the item is already streaming, downloading, downloaded or
        // playing.
        boolean availableForStreaming = (streamStatus != CacheItem.CacheStatus.STREAMING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADED) && (streamStatus != CacheItem.CacheStatus.PLAYING);
        if (availableForStreaming) {
          menu.add(14, position, 0, R.string.audio_context_menu_stream);
        }
        // "Current track playing" means the service holds this playlist and this row is its
        // current index, whatever the actual playback state.
        boolean currentTrackPlaying = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        if ((currentTrackPlaying) && (this.audioService.isPlaying())) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop appears while the current track plays or is paused, and rewind only once it has a
        // position past 0. A row that is not current gets rewind only when the cache service has
        // stored progress for it.
        if ((currentTrackPlaying) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
        {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (this.audioCacheService.getProgress(item.uri) > 0)
        {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        boolean currentTrackPlaying = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        // Uses the state that setCurrentPlaylistFromService copied into the playlist, not a fresh
        // query to the service.
        AudioService.PlaybackState currentPlaybackState = this.playlist.state;
        // Play is offered on every row except the current one while it is in the Playing state.
        if ((!currentTrackPlaying) || (currentPlaybackState != AudioService.PlaybackState.Playing)) {
          menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
        if (currentTrackPlaying)
        {
          if ((currentPlaybackState == AudioService.PlaybackState.Playing) || (currentPlaybackState == AudioService.PlaybackState.Preparing)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // Stop appears for the current row in any state except Stopped, which includes Paused
          // and Preparing.
          if (currentPlaybackState != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }
          if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (this.audioCacheService.getProgress(item.uri) > 0)
        {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Delete appears only for items the cache service reports as available.
        if ((item != null) && (this.audioCacheService.isAvailable(item.uri)))
        {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    if (this.shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast12459_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent screen class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
   * result code is ignored and the permission is checked again directly. If it is now allowed, the
   * storage step continues with the pending values; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int reqCode, int resultCode, Intent data)
  {
    if (reqCode == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingRingtoneTrack != -1)) {
          requestStoragePermissionThenSetRingtone(this.pendingRingtoneType, this.pendingRingtoneTrack);
        }
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingRingtoneTrack = -1;
      }
    }
    super.onActivityResult(reqCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop go
   * to the service as intents. Previous and next go to the service when it plays this playlist,
   * and otherwise move the local index and redraw the list.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        // The playlist is handed over before play, so the service starts from this list's current
        // index, or from index 0 when no playlist exists.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent iPlay = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        iPlay.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        iPlay.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        startService(iPlay);
        String actEvt = getAnalyticsEvent();
        String actTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast12459");
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent iPause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(iPause);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent iStop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(iStop);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays another playlist, or none, only the local index moves and nothing
      // is played.
      if (isPlaylistPlaying())
      {
        Intent iPrev = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(iPrev);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(i);
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      Playlist.ShuffleMode shuffleMode;
      // Toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes SEQUENTIAL. The new
      // mode is stored only on the local playlist.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
      }
      if (this.playlist != null) {
        this.playlist.shuffleMode = shuffleMode;
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for each step. Without
      // a playlist the mode reads as OFF, so the first tap selects ONE_TRACK, which setRepeatMode
      // still sends to the service and saves.
      switch ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
      {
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
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the playlist position set in onCreateItemContextMenu; -1 means an item not
    // created there.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    boolean contextUsed = true;
    // The group id selects the action, as assigned in onCreateItemContextMenu.
    int groupId = item.getGroupId();
    // group 6 shows the track info dialog
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          this.pendingTrackInfoItem = audioItem;
          // The fetch itself starts in onPrepareDialog(3), which reads pendingTrackInfoItem.
          showDialog(3);
        }
      }
      return contextUsed;
    }
    switch (groupId)
    {
    // Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings access is checked
    // first, and the storage-permission step runs only once it is allowed. For example, group 2
    // with settings allowed calls requestStoragePermissionThenSetRingtone(2, position), which ends
    // in TYPE_NOTIFICATION.
    case 1: 
      if (this.canSetRingtone) {
        if (canWriteSettings()) {
          requestStoragePermissionThenSetRingtone(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2: 
      if (this.canSetNotification) {
        if (canWriteSettings()) {
          requestStoragePermissionThenSetRingtone(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3: 
      if (this.canSetAlarm) {
        if (canWriteSettings()) {
          requestStoragePermissionThenSetRingtone(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    case 4: 
      if (!this.shareEnabled) {
        break;
      }
      Intent shareIntent = null;
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(position);
        if (selectedItem != null)
        {
          // Shares the row's description as plain text through the system chooser, falling back to
          // a "listening to" line built from the app name.
          String currentTrackDescription = describeTrack(selectedItem);
          if (currentTrackDescription.length() == 0) {
            currentTrackDescription = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.defaultSourceId) });
          }
          shareIntent = new Intent("android.intent.action.SEND");
          shareIntent.setType("text/plain");
          shareIntent.putExtra("android.intent.extra.TEXT", currentTrackDescription);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (shareIntent != null) {
        startActivity(shareIntent);
      }
      break;
    case 11: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        // Download-and-play applies only to remote items that are not live streams. The
        // PendingIntent lets the cache service start playback of this track after the download.
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          int requestCode = RequestCodes.next();
          PendingIntent autoPlayIntent = createPlayPendingIntent(this, this.playlist, position, audioItem.title, requestCode);
          if (autoPlayIntent != null)
          {
            // The bound service is called directly when available. Otherwise a DOWNLOAD intent
            // with the same uri and autoplay data starts the cache service.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
            }
            else
            {
              Intent iDownload = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              iDownload.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
              iDownload.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
              iDownload.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(iDownload);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast12459");
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            // Plain download uses the same direct-or-intent fallback, without autoplay.
            this.audioCacheService.download(audioItem.uri, false);
          }
          else
          {
            Intent iDownload = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            iDownload.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
            iDownload.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
            startService(iDownload);
          }
        }
      }
      break;
    case 13: 
      // Cancelling needs a bound cache service and has no intent fallback.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case 14: 
    // Stream and play both go through playTrack, and the service decides whether to stream or use
    // the cached file.
    case 15: 
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Play", "Podcast12459");
      break;
    case 16: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Pause and stop act only when this row is the service's current track in this playlist.
        // For any other row the selection is consumed and nothing happens.
        boolean currentTrackPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        if (currentTrackPlaying)
        {
          this.audioService.playerType = 2;
          this.audioService.setActive(true);
          Intent iPause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(iPause);
        }
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean currentTrackPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        if (currentTrackPlaying)
        {
          this.audioService.playerType = 2;
          this.audioService.setActive(true);
          Intent iStop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(iStop);
        }
      }
      break;
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Rewind seeks the playing track to 0 and zeroes its saved progress. For any other row it
        // only zeroes saved progress. The list is redrawn so progress indicators update.
        boolean currentTrackPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        boolean updated = false;
        if (currentTrackPlaying)
        {
          this.audioService.playerType = 2;
          this.audioService.setActive(true);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
          }
          updated = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
          updated = true;
        }
        if (updated)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          // Deletion goes to the bound service, or otherwise through a DELETE intent. A DELETED
          // broadcast later triggers the toast in AudioCacheServiceReceiver.
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteDownload(audioItem.uri);
          }
          else
          {
            Intent iDelete = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            iDelete.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
            startService(iDelete);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    // Every handled group reports the item as consumed, even when its conditions made it do
    // nothing.
    return contextUsed;
  }
  
  /**
   * Sets up the list, restores dialog and menu state from a saved bundle, and reads autoplay only
   * on a fresh start. It then decides where the playlist comes from: a manager load when
   * expandable, a playlist built directly from resource arrays otherwise, or, if the manager is
   * already loading, the broadcast that load will send.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast12459_activity_title);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.defaultSourceId == -1) {
      this.defaultSourceId = AppUtils.getThemeColor(this);
    }
    boolean pendingTrackInfo = false;
    if (bundle != null)
    {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastTrackInfoHtml = bundle.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        pendingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
      this.refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // On recreation (bundle present) the intent's track is ignored, so a rotation does not
      // restart playback.
      this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // If the manager is already loading, no second load is started; the result arrives through
    // PlaylistManagerReceiver once onStart registers it.
    if (!Podcast12459_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12459_track_types, R.array.Podcast12459_track_files);
      if (this.playlistExpandable)
      {
        this.refreshActionNeeded = true;
        // reload right away when restoring track info
        long maxAgeMillis = (!this.showingTrackInfo) && (!pendingTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // A non-expandable playlist is built in place from the four resource arrays and shown at
        // once, with no service round trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast12459/podcast_playlist_45";
        Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Podcast12459_track_files, R.array.Podcast12459_track_titles, R.array.Podcast12459_track_descriptions, R.array.Podcast12459_track_types);
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12459_Episode";
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (bundle == null) {
        // On a fresh start these flags are recomputed from the resources. After recreation the
        // values restored from the bundle are kept.
        this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12459_track_types, R.array.Podcast12459_track_files);
      }
      // Shows refresh progress at once when an expansion is already running.
      if (Podcast12459_PlaylistManager.isExpanding(this))
      {
        showRefreshMenuItem();
      }
    }
    // The hardware volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
    // Stores the default display's current rotation.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
  }
  
  /**
   * Creates the two managed dialogs. Id 2 inflates the track-info layout and keeps it in
   * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views. Id 3 is an
   * indeterminate progress dialog whose cancel stops the running info task; removing it makes the
   * next showDialog(3) build it again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, 
        null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Podcast12459.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Podcast12459.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Podcast12459.this.trackInfoTask != null)
          {
            Podcast12459.this.trackInfoTask.cancel(true);
            Podcast12459.this.trackInfoTask = null;
            Podcast12459.this.pendingTrackInfoItem = null;
            Podcast12459.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * Inflates the podcast options. The share action is pinned to the toolbar or removed, and the
   * refresh item is kept only when refreshActionNeeded is set. Progress recorded in
   * refreshAnimating before the item existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.refreshActionNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        showRefreshMenuItem();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Passes the inflater and menu on to the base class's three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    // Loads the banner again once the delayed ad load fires.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }
  
  @Override
  public void onDestroy()
  {
    // The info task is cancelled and the pending item dropped before the activity goes away.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Handles the toolbar options. Repeat and shuffle choices report "not handled" when no playlist
   * exists, so they fall through to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean processed = true;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      if ((this.playlist != null) && (this.audioService != null))
      {
        // The episode screen opens only when the service holds this playlist and a track is
        // current; otherwise a toast says there is none.
        boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentTrack = this.playlist.getCurrentIndex();
        if ((isPlaying) && (currentTrack != -1))
        {
          Intent intent = new Intent(this, Podcast12459_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrack);
          Podcast12459_PlaylistManager.setCurrentPlaylist(this.playlist);
          startActivity(intent);
          break;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.preferences: 
      startActivity(new Intent(this, PodcastPreferences.class));
      break;
    case R.id.refresh: 
      // The scroll position is saved first, so the list can return to it once the expanded
      // playlist is shown.
      saveScrollPosition();
      expandPlaylist();
      String actEvt = getAnalyticsEvent();
      String actTitle = getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Refresh", "Podcast12459");
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        processed = false;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        processed = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        processed = false;
      }
      break;
    case R.id.share: 
    {
      String description = "";
      // Share text comes from three sources in turn: the service's now-playing text plus the item
      // uri, then the playlist's current item through describeTrack, and finally a "listening to"
      // line with the app name.
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String playingText = this.audioService.getNowPlayingText();
        // The service's placeholder "no track" text is skipped rather than shared.
        if ((playingText != null) && (playingText.length() > 0) && (!playingText.equals(getString(R.string.no_track)))) {
          description = getString(R.string.listening_to, new Object[] { playingText });
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if (audioItem != null)
        {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        description = describeTrack(this.playlist.getCurrentItem());
      }
      if (description.length() == 0) {
        description = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.defaultSourceId) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", description);
      startActivity(shareIntent);
      break;
    }
    case R.id.shuffle_mode_off: 
    {
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (this.playlist != null) {
        this.playlist.shuffleMode = newMode;
      } else {
        processed = false;
      }
      break;
    }
    case R.id.shuffle_mode_on: 
    {
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
      if (this.playlist != null) {
        this.playlist.shuffleMode = newMode;
      } else {
        processed = false;
      }
      break;
    }
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent iStop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(iStop);
      }
      break;
    default: 
      processed = false;
    }
    return (processed) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Saving here stores the list position and playback state each time the screen loses focus.
    saveScrollPosition();
    this.retainingInstance = false;
  }
  
  /**
   * Dialog 2 is filled from the trackInfo fields. Each of the artist, album, year,
   * stream-statistics and description sections shows its heading, divider and text together when
   * the value is non-empty, and hides all three with GONE when it is empty. Dialog 3 starts the
   * fetch for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null) {
        // A missing or empty title shows the track_has_no_title string instead.
        titleTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(View.VISIBLE);
        }
        if (artistLineView != null) {
          artistLineView.setVisibility(View.VISIBLE);
        }
        if (artistTextView != null)
        {
          artistTextView.setText(this.trackInfoArtist);
          artistTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(View.GONE);
        }
        if (artistLineView != null) {
          artistLineView.setVisibility(View.GONE);
        }
        if (artistTextView != null) {
          artistTextView.setVisibility(View.GONE);
        }
      }
      View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(View.VISIBLE);
        }
        if (albumLineView != null) {
          albumLineView.setVisibility(View.VISIBLE);
        }
        if (albumTextView != null)
        {
          albumTextView.setText(this.trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(View.GONE);
        }
        if (albumLineView != null) {
          albumLineView.setVisibility(View.GONE);
        }
        if (albumTextView != null) {
          albumTextView.setVisibility(View.GONE);
        }
      }
      View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(View.VISIBLE);
        }
        if (yearLineView != null) {
          yearLineView.setVisibility(View.VISIBLE);
        }
        if (yearTextView != null)
        {
          yearTextView.setText(this.trackInfoYear);
          yearTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(View.GONE);
        }
        if (yearLineView != null) {
          yearLineView.setVisibility(View.GONE);
        }
        if (yearTextView != null) {
          yearTextView.setVisibility(View.GONE);
        }
      }
      View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.VISIBLE);
        }
        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.VISIBLE);
        }
        if (shoutcastTextView != null)
        {
          shoutcastTextView.setText(this.trackInfoShoutcast);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.GONE);
        }
        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.GONE);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setVisibility(View.GONE);
        }
      }
      View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
      final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.VISIBLE);
        }
        if (descriptionLineView != null) {
          descriptionLineView.setVisibility(View.VISIBLE);
        }
        if (descriptionTextView != null)
        {
          descriptionTextView.setText(this.trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted, so the saved offset is applied after the dialog lays out its text; scrolling
            // any earlier would have no content height to move within.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Podcast12459.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.GONE);
        }
        if (descriptionLineView != null) {
          descriptionLineView.setVisibility(View.GONE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null) {
        // Live streams are fetched only when their uri differs from lastTrackInfoHtml; otherwise
        // the dialog shows at once with empty stream info.
        if (item.type.isLiveStream())
        {
          if (isTrackInfoChanged(item.uri))
          {
            this.pendingTrackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              public final void onTrackInfo(StreamInfo streamInfo)
              {
                Podcast12459.this.showTrackInfo(item, streamInfo);
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            this.trackInfoTask = streamInfoTask;
            String[] DUMMY_PARAMS = { item.uri };
            streamInfoTask.execute(DUMMY_PARAMS);
          }
          else
          {
            showTrackInfo(item, StreamInfo.empty());
          }
        }
        else
        {
          this.pendingTrackInfoItem = item;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
          {
            public final void onTrackInfo(StreamInfo streamInfo)
            {
              Podcast12459.this.showTrackInfo(item, streamInfo);
            }
          };
          // Non-stream items use an asset reader for bundled files and a remote reader for
          // everything else. Both report through the same listener to showTrackInfo.
          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            this.trackInfoTask = assetInfoTask;
            try
            {
              String filepath = item.uri;
              // The asset path is the playlist folder, or "Podcast12459" when there is no
              // playlist, joined with the item uri. For example, folder "Podcast12459" and uri
              // "ep1.mp3" give "Podcast12459/ep1.mp3"; a missing or empty folder leaves the uri
              // unchanged.
              String folder = (this.playlist != null) ? this.playlist.folder : "Podcast12459";
              if ((folder != null) && (!"".equals(folder))) {
                filepath = folder + "/" + filepath;
              }
              AssetFileDescriptor fd = getAssets().openFd(filepath);
              AssetFileDescriptor[] DUMMY_PARAMS = { fd };
              assetInfoTask.execute(DUMMY_PARAMS);
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the dialog still shows basic info. The swap is
              // posted so it runs after the current prepare has finished.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Podcast12459.this.removeDialog(3);
                    Podcast12459.this.showTrackInfo(item, StreamInfo.empty());
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            this.trackInfoTask = remoteInfoTask;
            String[] DUMMY_PARAMS = { item.uri };
            remoteInfoTask.execute(DUMMY_PARAMS);
          }
        }
      } else if (this.handler != null) {
        // With no item to fetch, the progress dialog is removed on a later pass of the handler
        // rather than inside its own prepare call.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Podcast12459.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * "Go to current track" is visible only when the service holds this playlist and it has a
   * current index. Service connects and playlist loads invalidate the menu so this is recomputed.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
    if (gotoMenuItem != null)
    {
      boolean visible = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentTrack = this.playlist.getCurrentIndex();
        if ((isPlaying) && (currentTrack != -1)) {
          visible = true;
        }
      }
      gotoMenuItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the ringtone types passed by
    // requestStoragePermissionThenSetRingtone. A first grant result of 0 is PERMISSION_GRANTED.
    // Pending values are cleared after every result, including codes handed to the base class.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(this.pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(this.pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(this.pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRingtoneType = -1;
    this.pendingRingtoneTrack = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An EXPANDED status from the manager
    // re-runs the expansion, SAVED reloads the file with a one-day age limit, and any other status
    // leaves the playlist as it is.
    if (this.playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus playlistStatus = Podcast12459_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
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
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set just before a configuration-change teardown and cleared again in the next onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Keys match those read in onCreate. The scroll offset is read from the live dialog view only
    // while the dialog is showing; otherwise the last stored value is saved.
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Refreshes the play mode, binds the audio service, starts and binds the cache service, and
   * registers the four local receivers. Each step is skipped when already done, so a repeated
   * onStart without onStop does not bind or register twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.streamMode = PodcastPreferences.getPlayMode(this);
    if ((!this.audioServiceBound) && (!this.audioServiceStarting))
    {
      this.audioServiceStarting = true;
      Intent iStart = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
      iStart.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
      // The audio service is only bound, so it is created if
      // needed. Playback starts later through startService.
      bindService(iStart, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheServiceBound) && (!this.cacheServiceStarting))
    {
      this.cacheServiceStarting = true;
      Intent iStart = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // Starting before binding keeps the cache service alive after onStop unbinds, since a
      // started service runs until it is stopped. BIND_IMPORTANT raises its priority while bound.
      startService(iStart);
      bindService(iStart, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheServiceBound) && (this.audioCacheService != null))
    {
      // Already bound, so only the cache files are selected and preloaded again.
      this.audioCacheService.setCurrentFile("audio_cache.dat");
      this.audioCacheService.preloadFile("Podcast12459_cache.dat");
    }
    if (this.audioCacheReceiver == null)
    {
      // The receivers go through LocalBroadcastManager, so they only receive broadcasts sent
      // within this app's process.
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
  }
  
  /**
   * Releases everything onStart set up, in order: save the playlist, cancel the sync, unbind
   * audio, detach the adapter's cache source, ask for a cache save, unbind the cache service, then
   * unregister the receivers.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is written back only when it is expandable and the manager is not already
    // saving or expanding it.
    if ((this.playlistExpandable) && (!Podcast12459_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToFile();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound)
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceStarting = false;
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setCacheSource(null);
    }
    // The cache save request runs before the unbind below nulls audioCacheService, so it still
    // receives the service.
    AudioCacheService.requestCacheSave(this, this.audioCacheService);
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.cacheServiceStarting = false;
      this.audioCacheService = null;
    }
    if (this.audioCacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped and looked up again after the next start.
    this.titleView = null;
    this.seekBar = null;
    hideRefreshMenuItem();
  }
  
  /**
   * True when the service holds this same playlist, whatever its play, pause or stop state.
   * Previous and next, and AudioServiceReceiver, rely on this test.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int menuColor)
  {
    // A color of -1 is ignored and the previous toolbarColor kept.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
    }
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    // Provides the audio_main layout to the base class's content setup.
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Below Android M (API 23) writing system settings needs no runtime grant, so this returns true.
   * From M on, Settings.System.canWrite reports the user's choice.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      canWrite = true;
    } else {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * The mode is taken from the playlist first, then from the service, and defaults to SEQUENTIAL
   * when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Scrolls to the row index saved by saveScrollPosition in this activity's own preferences,
   * defaulting to 0.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null)
    {
      int listIndex = sp.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, or 0 when none is fully visible (-1). It also saves the
   * playlist's state name and current index under "playerState" and "currentTrack".
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null)
      {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Creates the adapter the first time, with this activity as its click and context-menu listener,
   * or gives the existing adapter the new playlist. It then restores the scroll position and
   * handles any pending autoplay.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12459));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (playlistAdapter != null)
      {
        playlistAdapter.setPlaylist(this.playlist);
        // A null cache service is not pushed, so an adapter that already has a source keeps it.
        if (this.audioCacheService != null) {
          playlistAdapter.setCacheSource(this.audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null)) {
      // Autoplay starts only when the service is stopped, or paused on a different playlist, so a
      // paused episode of this list is not replaced. In both cases the request is consumed. For
      // example, autoPlayTrack 2 with the service paused on this playlist plays nothing but resets
      // the field to -1.
      if (this.autoPlayTrack >= 0)
      {
        boolean pendingTrackIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!pendingTrackIsPlaying))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.pendingAutoPlay = false;
      }
      else if (this.pendingAutoPlay)
      {
        boolean pendingTrackIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!pendingTrackIsPlaying))) {
          playTrack(0);
        }
        this.pendingAutoPlay = false;
      }
    }
  }
  
  /**
   * Starts a new sync and keeps it in cacheSyncTask, so onStop can cancel it.
   */
  private void startCacheSyncTask()
  {
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.execute(new Void[0]);
    }
  }
  
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE rules out
    // setting a call ringtone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * When the refresh item exists, its action view is expanded to show progress. Otherwise
   * refreshAnimating records the request so onCreateOptionsMenu can replay it.
   */
  private void showRefreshMenuItem()
  {
    boolean animate = true;
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.expandActionView();
      animate = false;
    }
    this.refreshAnimating = animate;
  }
  
  private void hideRefreshMenuItem()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.collapseActionView();
    }
    this.refreshAnimating = false;
  }
  
  /**
   * Asks the playlist manager to build the playlist from the four track resource arrays and save
   * it to Podcast12459_playlist.json. A playlist carrying only the name, source, modes and item
   * class is stored as current beforehand. The result arrives as PLAYLIST_EXPANDED, and the
   * refresh item shows progress until then.
   */
  private void expandPlaylist()
  {
    Intent iExpand = new Intent("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12459_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Podcast12459/podcast_playlist_45";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12459_Episode";
    Podcast12459_PlaylistManager.setCurrentPlaylist(expander.build());
    iExpand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12459_track_files);
    iExpand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12459_track_titles);
    iExpand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12459_track_descriptions);
    iExpand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12459_track_types);
    iExpand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12459_playlist.json");
    iExpand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(iExpand);
    showRefreshMenuItem();
  }
  
  /**
   * The manager saves whatever is stored as its current playlist, so this playlist is stored just
   * before the SAVE intent is sent.
   */
  private void savePlaylistToFile()
  {
    Intent iSave = new Intent("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.action.SAVE", null, this, Podcast12459_PlaylistManager.class);
    iSave.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12459_playlist.json");
    Podcast12459_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(iSave);
  }
  
  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and the device has a phone type for call ringtones. Each failure shows
   * its own toast, and only when all pass does SetRingtoneService receive the item, folder and
   * type.
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          audioItem = this.playlist.getItem(trackIndex);
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            String cannotSetLiveMsg = getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeLabel(ringtoneType) });
            
            Toast.makeText(this, cannotSetLiveMsg, Toast.LENGTH_LONG).show();
          }
          else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
            setRingtoneService.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneService.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            setRingtoneService.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneService);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String noExternalStorageMsg = getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeLabel(ringtoneType) });
      
      Toast.makeText(this, noExternalStorageMsg, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Accepts only the three RingtoneManager types used by setRingtoneFromItem and throws
   * IllegalArgumentException for anything else.
   */
  private String ringtoneTypeLabel(int ringtoneType)
  {
    int resId = 0;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resId);
  }
  
  /**
   * Lowercases the tag and appends "_event", giving "podcast_event".
   */
  private static String getAnalyticsEvent()
  {
    String tag = "Podcast";
    String eventName = tag.toLowerCase() + "_event";
    return eventName;
  }
  
  /**
   * Keeps the list in step with the cache service. Status changes redraw rows, a DELETED broadcast
   * for a uri in this playlist shows a toast, and a LOADED broadcast for either cache file runs a
   * sync and a redraw. The ERROR check stands outside the else-if chain and shows any non-empty
   * message.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast12459.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if (("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (Podcast12459.this.playlist != null)) {
          Podcast12459.this.playlist.indexOfUri(fromUri);
        }
      }
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (Podcast12459.this.playlist != null) && (Podcast12459.this.playlist.indexOfUri(fromUri) != -1)) {
          Toast.makeText(Podcast12459.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
        if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast12459_cache.dat"))))
        {
          Podcast12459.this.startCacheSyncTask();
          RecyclerView.Adapter adapter = Podcast12459.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {}
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
      {
        String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
        if ((errorMsg != null) && (errorMsg.length() > 0)) {
          Toast.makeText(Podcast12459.this, errorMsg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  /**
   * Ignores every broadcast while the service is not holding this playlist. State changes redraw
   * rows, position changes move the seek bar and time label, and errors go to the title view
   * through setStatusText, so they survive recreation.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Podcast12459.this.isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
        intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast12459.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Podcast12459.this.seekBar != null)
          {
            // The position is applied only while a seek bar is set, since onStop clears it.
            int seekPos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
            Podcast12459.this.seekBar.setProgress(seekPos);
            if (Podcast12459.this.currentTimeView == null) {
              Podcast12459.this.currentTimeView = ((TextView)Podcast12459.this.findViewById(R.id.time_current));
            }
            if (Podcast12459.this.currentTimeView != null) {
              Podcast12459.this.currentTimeView.setText(TimeFormatter.formatTime(seekPos));
            }
          }
        }
        else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
        else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {}
        if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
        {
          String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
          if (errorMsg != null) {
            Podcast12459.this.setStatusText(errorMsg);
          }
        }
      }
    }
  }
  
  /**
   * Runs in the background, reconciling each playlist item's cache record with storage and with
   * playback, and returns whether anything changed. Every loop checks isCancelled before each
   * item, so onStop's cancel stops it between items.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    public CacheSyncTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean didUpdate = false;
      // The service is read once into a local, so the run keeps one reference even if onStop nulls
      // the field meanwhile.
      final AudioCacheService cacheService = Podcast12459.this.audioCacheService;
      if ((Podcast12459.this.playlist != null) && (cacheService != null))
      {
        boolean storageAvailable = StorageUtils.isStorageAvailable();
        boolean canDownload = StorageUtils.isDownloadAllowed();
        if (Podcast12459.this.audioService != null)
        {
          boolean isPlaying = Podcast12459.this.playlist.isSamePlaylist(Podcast12459.this.audioService.getPlaylist());
          AudioItem audioItem = isPlaying ? Podcast12459.this.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = Podcast12459.this.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem item = Podcast12459.this.playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              boolean isCurrent = item.isSameAs(audioItem);
              if (cacheService.hasItem(fromUri))
              {
                CacheItem cacheItem = cacheService.getItem(fromUri);
                // A kept entry whose file is gone loses its keep flag. A downloaded entry without
                // the flag gains it when its file exists, and drops to NONE when it does not. For
                // example, DOWNLOADED with the file present sets keep to true, and the next run
                // leaves it alone.
                if (cacheItem.keep)
                {
                  // drop the keep flag once the cached file is gone
                  if (!((storageAvailable) && (Podcast12459.this.isCachedFileAvailable(cacheService, cacheItem.fileName))))
                  {
                    cacheService.setKeep(fromUri, false);
                    didUpdate = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if ((storageAvailable) && (Podcast12459.this.isCachedFileAvailable(cacheService, cacheItem.fileName)))
                  {
                    cacheService.setKeep(fromUri, true);
                  }
                  else
                  {
                    CacheItem.CacheStatus downloadStatus = CacheItem.CacheStatus.NONE;
                    cacheService.setStatus(fromUri, downloadStatus);
                  }
                  didUpdate = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued items are downloaded only when downloading is allowed, and only for
                // remote items that are not live streams. Playing or streaming marks on rows that
                // are not the service's current track become STOPPED.
                if ((canDownload) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((item.isRemote()) && (!item.type.isLiveStream())) {
                    cacheService.download(item.uri, false);
                  }
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!isPlaying) || (!isCurrent)))
                {
                  CacheItem.CacheStatus downloadStatus = CacheItem.CacheStatus.STOPPED;
                  cacheService.setStatus(fromUri, downloadStatus);
                  didUpdate = true;
                }
              }
              // The current track gets STREAMING or PLAYING while audio plays and PAUSED while
              // paused; in any other state it is left alone.
              if ((isPlaying) && (isCurrent))
              {
                CacheItem.CacheStatus downloadStatus = null;
                if (Podcast12459.this.audioService.isPlaying())
                {
                  if (Podcast12459.this.audioService.isStreaming()) {
                    downloadStatus = CacheItem.CacheStatus.STREAMING;
                  } else {
                    downloadStatus = CacheItem.CacheStatus.PLAYING;
                  }
                }
                else if (Podcast12459.this.audioService.isPaused()) {
                  downloadStatus = CacheItem.CacheStatus.PAUSED;
                }
                if (downloadStatus != null)
                {
                  cacheService.setStatus(fromUri, downloadStatus);
                  didUpdate = true;
                }
              }
            }
          }
        }
        else
        {
          // With no audio service, only the keep flag and file checks run. continue skips rows
          // needing no change, so they do not count as updates.
          int numItems = Podcast12459.this.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem item = Podcast12459.this.playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              if (cacheService.hasItem(fromUri))
              {
                CacheItem cacheItem = cacheService.getItem(fromUri);
                if (cacheItem.keep)
                {
                  if ((storageAvailable) && (Podcast12459.this.isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                    continue;
                  }
                  cacheService.setKeep(fromUri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (Podcast12459.this.isCachedFileAvailable(cacheService, cacheItem.fileName)))
                  {
                    cacheService.setKeep(fromUri, true);
                  }
                  else
                  {
                    CacheItem.CacheStatus downloadStatus = CacheItem.CacheStatus.NONE;
                    cacheService.setStatus(fromUri, downloadStatus);
                  }
                }
                didUpdate = true;
              }
            }
          }
        }
      }
      else if (Podcast12459.this.playlist != null)
      {
        AudioCacheService audioCacheService = Podcast12459.this.audioCacheService;
      }
      return Boolean.valueOf(didUpdate);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean didUpdate = (Boolean)result;
      // Rows are redrawn only for an uncancelled run that changed something.
      if ((!isCancelled()) && (didUpdate.booleanValue()) && (Podcast12459.this.recyclerView != null))
      {
        RecyclerView.Adapter adapter = Podcast12459.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's current
   * playlist, set repeat to OFF, keep the previous shuffle mode, reconcile it with the service and
   * redraw. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops refresh
   * progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced, so it compares the service's playlist with the
        // old one. The service takes the new list only when it had none or was playing the old
        // list.
        boolean startPlaying = (Podcast12459.this.audioService != null) && ((Podcast12459.this.audioService.getPlaylist() == null) || (Podcast12459.this.audioService.getPlaylist().isSamePlaylist(Podcast12459.this.playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before replacement, so the shuffle mode carries over from the old playlist.
        Playlist.ShuffleMode shuffleMode = Podcast12459.this.getShuffleMode();
        Playlist newPlaylist = Podcast12459_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Podcast12459.this.playlist = newPlaylist;
          Podcast12459.this.playlist.repeatMode = repeatMode;
          Podcast12459.this.playlist.shuffleMode = shuffleMode;
          Podcast12459.this.setCurrentPlaylistFromService(Podcast12459.this.playlist);
          Podcast12459.this.refreshPlaylistView();
          // A loaded playlist is written back to file after adoption. The EXPANDED path skips this
          // because the expand intent already asked the manager to save.
          Podcast12459.this.savePlaylistToFile();
          if (startPlaying)
          {
            Podcast12459.this.audioService.setPlaylist(Podcast12459.this.playlist);
            Podcast12459.this.audioService.playerType = 2;
          }
          Podcast12459.this.supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Podcast12459.this.expandPlaylist();
      } else if ("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean startPlaying = (Podcast12459.this.audioService != null) && ((Podcast12459.this.audioService.getPlaylist() == null) || (Podcast12459.this.audioService.getPlaylist().isSamePlaylist(Podcast12459.this.playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast12459.this.getShuffleMode();
        Playlist newPlaylist = Podcast12459_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Podcast12459.this.playlist = newPlaylist;
          Podcast12459.this.playlist.repeatMode = repeatMode;
          Podcast12459.this.playlist.shuffleMode = shuffleMode;
          Podcast12459.this.setCurrentPlaylistFromService(Podcast12459.this.playlist);
          Podcast12459.this.refreshPlaylistView();
          if (startPlaying)
          {
            Podcast12459.this.audioService.setPlaylist(Podcast12459.this.playlist);
            Podcast12459.this.audioService.playerType = 2;
          }
          Podcast12459.this.supportInvalidateOptionsMenu();
        }
        // Progress stops whether or not a playlist came back.
        Podcast12459.this.hideRefreshMenuItem();
      }
      else if ("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      if ("com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusValue = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
        if (statusValue != null)
        {
          // Enum.valueOf throws IllegalArgumentException for a status name it does not know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Podcast12459.this.hideRefreshMenuItem();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Registered in onStart for the ringtone service's success and error broadcasts. onReceive reads
   * the action and compares it with both names.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
}
