/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, rewind, stream,
 * download, cancel, delete and share it. Between onStart and onStop the activity binds to
 * AudioService for playback and to AudioCacheService for downloads and saved positions, and it
 * listens to three kinds of local broadcasts from the player, the file downloader and the cache.
 * The field trackIndex names the episode on screen, and most checks compare it and the playlist
 * with the service's playlist and currentTrackIndex to decide whether the player's state belongs
 * to this episode. User actions call a bound service directly, or fall back to starting the
 * service with an action Intent when no binding is available.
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

public class Podcast18279_Episode extends MivorioActivity 
{
  /**
   * Stays -1 until onCreate looks up this activity's index once. showTrack passes it to
   * AppUtils.getActivityName to build the analytics type string.
   */
  int analyticsId = -1;
  /**
   * Index into playlist of the episode on screen. It is -1 until showTrack accepts an index that
   * has an item. It is saved and restored under the "Track" key, and most service checks compare
   * it with the service's currentTrackIndex.
   */
  private int trackIndex = -1;
  /**
   * onCreateOptionsMenu keeps and pins the share item only when this is true, and removes the
   * share item otherwise.
   */
  private boolean shareEnabled = false;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private AudioCacheService audioCacheService;
  /**
   * cacheBound turns true in cacheConnection's callback. cacheBindRequested is set before
   * bindService so that a repeated onStart before the callback does not bind twice. onStop clears
   * both after unbinding.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Static, so its value is shared by every instance. While it is false, the options menu hides
   * download, cancel and delete, and the context menu offers no download entries.
   */
  private static boolean downloadsEnabled;
  /**
   * Toolbar swatch color, kept only when onToolbarSwatchReady receives a value other than -1.
   */
  private int swatchColor;
  /**
   * These four menu item references are captured in onCreateOptionsMenu and are null until the
   * menu is first built, so every user null-checks them before toggling visibility.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Looked up lazily by hideDownloadProgress and setDownloadProgress, then cached.
   */
  private ProgressBar downloadProgress;

  /**
   * Looks up the seek bar only when the cached field is null. Callers test the result and then use
   * the seekBar field directly. onStop clears the field, so the first call after a restart looks
   * it up again.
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
   * Returns the cache's status for filename unless it is NONE, and otherwise returns defValue.
   * With the cache unbound the status counts as NONE. For example, a DOWNLOADED file with defValue
   * PLAYING yields DOWNLOADED, while an unbound cache yields PLAYING.
   */
  private CacheStatus cacheStatusOr(String filename, CacheStatus defValue) {
    CacheStatus status;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(filename);
    } else {
      status = CacheStatus.NONE;
    }
    if (status != CacheStatus.NONE) {
      return status;
    }
    return defValue;
  }

  protected String getActivityTitleForAnalytics() 
  {
    return getString(R.string.Podcast18279_activity_title);
  }

  protected String getActivityTypeForAnalytics() 
  {
    return "Podcast Episode";
  }

  /**
   * One static checker shared by all instances, used by isParentReachable.
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

  public String[] getParentClassNamesArray() 
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared ParentChecker, passing "material" as its second argument.
   */
  protected boolean isParentReachable() 
  {
    return activityHelper.isReachable(this, "material");
  }

  protected boolean isDetailActivity() 
  {
    return true;
  }

  protected boolean isToolbarEnabled() 
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() 
  {
    return false;
  }

  /**
   * A swatchColor of -1 leaves the controls and header with their layout background. textColor is
   * always passed on, and applyTintColor treats -1 as a request to resolve the color from the
   * toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) 
  {
    if (swatchColor != -1) 
    {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(this.swatchColor);
      LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeader != null) episodeHeader.setBackgroundColor(this.swatchColor);
    }
    applyTintColor(textColor);
  }

  /**
   * Picks the tint, then applies it to the play and pause icons and to the time, status, track and
   * date labels, skipping any view the layout lacks. With -1 it resolves the toolbar_theme
   * attribute and reads that theme's text color. If the attribute resolves to 0, the field keeps
   * its previous value, which starts as the initial default.
   */
  private void applyTintColor(int tintColor) 
  {
    if (tintColor == -1) 
    {
      int tintThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (tintThemeResId != 0) 
      {
        Context tintContext = ThemeUtils.createThemedContext(this, tintThemeResId);
        tintColor = ThemeUtils.getTextColor(tintContext);
        this.tintColor = tintColor;
      }
    } 
    else 
    {
      this.tintColor = tintColor;
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      // SRC_IN keeps the icon's shape from its alpha channel and fills it with the tint color.
      play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView current = (TextView) findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(this.tintColor);
    }
    TextView status = (TextView) findViewById(R.id.status_text);
    if (status != null) 
    {
      status.setTextColor(this.tintColor);
    }
    TextView total = (TextView) findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(this.tintColor);
    }
    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(this.tintColor);
    }
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(this.tintColor);
    }
  }

  protected void setContentView() 
  {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    // The base onCreate runs first, so the layout is in place before the lookups below.
    super.onCreate(savedInstanceState);

    // The broadcast manager must exist before onStart registers the three receivers and before
    // onStop unregisters them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast18279_activity_title);


  // Replaces the stub with the episode_controls layout. A null result from inflate hides the stub
  // instead.
  ViewStub viewStubControls = (ViewStub)findViewById(R.id.music_controls);
  if (viewStubControls != null)
  {
    viewStubControls.setLayoutResource(R.layout.episode_controls);
    // View.NO_ID leaves the inflated root with its own id from the layout.
    viewStubControls.setInflatedId(View.NO_ID);
    View viewControls = viewStubControls.inflate();
    if (viewControls == null)
    {
      viewStubControls.setVisibility(View.GONE);
    }
  }

  // Each button is looked up only if not already cached. Registering the play button, the pause
  // button and the buttons row for a context menu makes a long press on any of them open
  // onCreateContextMenu.
  if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
  if (playButton != null)
  {
    playButton.setOnClickListener(playClickListener);
    registerForContextMenu(playButton);
  }

  if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
  if (pauseButton != null)
  {
    pauseButton.setOnClickListener(pauseClickListener);
    registerForContextMenu(pauseButton);
  }

  if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
  if (buttonsView != null)
  {
    registerForContextMenu(buttonsView);
  }

    // The analytics index is resolved once per instance, because -1 marks it as not yet looked up.
    if (analyticsId == -1)
    {
      analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast18279");
    }

    if (savedInstanceState != null) 
    {
      // The restored index stays in the field, so onStart, which loads the playlist, shows that
      // track rather than the one named in the launching Intent.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) 
      {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) 
    {
      // Check if we have an Intent that contains the index of the item to load
      Intent thisIntent = getIntent();
      if (thisIntent != null) 
      {
        int trackIndex = thisIntent.getIntExtra("TRACK_INDEX", -1);
        // Retrieve the loaded playlist
        playlist = Podcast18279_PlaylistManager.getLoadedPlaylist();
        showTrack(trackIndex);
      }
    }

    // Load a banner ad
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // Loads the banner into contentAdLayout. onDelayedAdLoad repeats this call into the same
    // layout.
    AdLoader.loadBanner(this, adLayout);

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Applies a theme-derived tint before any toolbar swatch arrives, so the controls are not left
    // with the default color.
    applyTintColor(-1);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) 
  {
    super.onRestoreInstanceState(savedInstanceState);

  }

  public void onSaveInstanceState(Bundle savedInstanceState) 
  {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);

    // Read back in onCreate, so a recreated activity returns to the same episode.
    savedInstanceState.putInt("Track", trackIndex);
  }

  public void onStart() 
  {
    super.onStart();

    // Takes the playlist held by Podcast18279_PlaylistManager. If that is also null, no track is
    // shown and later playlist checks fail quietly.
    if (playlist == null) 
    {
      // Retrieve the loaded playlist
      playlist = Podcast18279_PlaylistManager.getLoadedPlaylist();
    }

    if (playlist != null) 
    {
      int trackIndex;
      // An index already in the field, from saved state or an earlier showTrack, takes priority
      // over the Intent's TRACK_INDEX extra. An extra of -1 shows nothing.
      if (this.trackIndex != -1) 
      {
        trackIndex = this.trackIndex;
        showTrack(trackIndex);
      } 
      else 
      {
        // Check if we have an Intent that contains the index of the item to load
        Intent thisIntent = getIntent();
        if (thisIntent != null) 
        {
          trackIndex = thisIntent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) 
          {
            showTrack(trackIndex);
          }
        }
      }
    }

    // The preferred play mode decides what the play button does for an uncached remote episode:
    // stream it, or download it first.
    playSource = PodcastPreferences.getPlayMode(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBinding) 
    {
      serviceBinding = true;
      Intent audioIntent = new Intent(
              "com.mivorio.dev430593.app476307.audio.action.START", null,
              getApplicationContext(),
              AudioService.class);
      // Player type 2 is the same value that the state receiver and the service connection test
      // for when they decide whether the service is serving this screen.
      audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) 
    {
      cacheBindRequested = true;

      Intent cacheIntent = new Intent(
              "com.mivorio.dev430593.app476307.AudioCache.action.START",
              null, getApplicationContext(),
              AudioCacheService.class);

      // Starting the cache service as well as binding to it keeps it running after onStop unbinds,
      // so a download can continue after this screen stops.
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
      else if (cacheBound && audioCacheService != null) 
      {
      // Already bound, so the connection callback will not run again. The same cache files are
      // selected here as in that callback.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast18279_cache.dat");
    }

    // Each receiver is registered only while its field is null. onStop unregisters it and nulls
    // the field, so each start and stop pair registers exactly once.
    if (audioServiceReceiver == null) 
    {
      // Register the Broadcast Receivers
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) 
      {
        broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);

      }
    }

    if (fileDownloaderReceiver == null) 
    {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) 
      {
        broadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
      }
    }

    if (audioCacheServiceReceiver == null) 
    {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
      broadcastFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        broadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
      }
    }

    // If the audio service is not yet bound, this only re-looks up the seek bar. The connection
    // callback calls it again once the service arrives.
    updateSeekBar();
  }

  @Override
  public void onResume() 
  {
    super.onResume();
  }

  public void onPause() 
  {
    super.onPause();
  }

  @Override
  public void onBackPressed() 
  {
    // Finishes the activity explicitly before the default back handling runs.
    finish();
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() 
  {
    super.onDelayedAdLoad();
    // Retries the banner after a delayed ad load, into the same layout that onCreate used.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() 
  {
    super.onStop();

    // Asks for the cache to be saved while the reference is still held, before the unbinding below
    // sets it to null.
    AudioCacheService.requestCacheSave(this, audioCacheService);

    // Unbinding only when bound. The service fields are reset so that the next onStart binds again
    // and nothing calls into a released service.
    if (serviceBound) 
    {
      // Unbind from the service
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
      audioService = null;
    }

    if (cacheBound) 
    {
      // Unbind from the service
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    // Unregisters all three receivers, so no broadcast reaches the views while the activity is
    // stopped.
    if (audioServiceReceiver != null) 
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) 
    {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheServiceReceiver != null) 
    {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // The cached views are cleared so the next lookups fetch them fresh from the current layout.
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
    if (intent != null) 
    {
      // Set this as the current Intent since we use the getIntent method for some things
      setIntent(intent);

      // A newly loaded playlist replaces the current one. If the manager has none, the old
      // playlist stays.
      Playlist newPlaylist = Podcast18279_PlaylistManager.getLoadedPlaylist();
      if (newPlaylist != null) 
      {
        playlist = newPlaylist;
      }

      // Only an index present in the Intent switches the shown episode. An extra of -1 keeps the
      // current one.
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) 
      {
        showTrack(trackIndex);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    // The references taken here let updateMenuItems and updateGotoMenuItem toggle visibility later
    // without searching the menu again.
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
        if (shareItem != null) {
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

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoCurrentTrackItem != null) 
    {
      if (playlist != null && audioService != null) 
      {
        // The goto item appears only when the service plays this playlist, the playlist has a
        // current index, and that index is not the one shown. For example, with episode 2 shown
        // and the service on 5, it is visible.
        boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(playlistActive && currentTrackIndex != -1 &&
                currentTrackIndex != trackIndex);
      } 
      else 
      {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    // Show the appropriate download / cancel download button
    if (downloadsEnabled && audioCacheService != null && playlist != null) 
    {
      String currentUri = getCurrentUri();
      AudioItem currentItem = playlist.getItem(trackIndex);
      boolean itemIsStreamable = currentItem != null && currentItem.isRemote();
      boolean itemIsAvailable = audioCacheService.isAvailable(currentUri);
      boolean itemNotInCache = itemIsStreamable && !itemIsAvailable;
      if (downloadItem != null) {
        downloadItem.setVisible(itemNotInCache && isDownloadable(currentUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(itemNotInCache && isQueuedOrDownloading(currentUri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(itemIsAvailable);
      }
    } 
    else 
    {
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

  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    switch (item.getItemId())
    {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      case R.id.rewind:
        // Rewind acts only when the service plays this playlist. The saved position reset belongs
        // to the playlist's current item, which is the service's track, and the seek bar is zeroed
        // only when that track is the one shown.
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
            // Update the UI
            if (isPlayingCurrentTrack()) 
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;

      case R.id.goto_current_track:
        int messageId;
        if (playlist != null) 
        {
          // Jumps to the playlist's current episode if it has one. Otherwise a toast says there is
          // no current track, or no playlist at all.
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) 
          {
            // Show current track
            showTrack(currentTrackIndex);
            return true;
          }
          messageId = R.string.no_current_track;
        }
        else
        {
          messageId = R.string.error_no_playlist;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        return true;

      case R.id.stop:
        if (isPlaylistActive()) 
        {
          // Stopping goes through a STOP action Intent to the service rather than a direct call on
          // the bound instance.
          Intent audioIntent = new Intent(
                  "com.mivorio.dev430593.app476307.audio.action.STOP", null,
                  getApplicationContext(),
                  AudioService.class);
          startService(audioIntent);
        }
        return true;


      case R.id.download:
        // Uses the bound cache service when available. Otherwise it starts the cache service with
        // a DOWNLOAD action, the episode URI and AUTOPLAY false, so the download runs without
        // starting playback.
        if (audioCacheService != null) 
        {
          audioCacheService.download(getCurrentUri(), false);
        } 
        else 
        {
          Intent cacheIntent = new Intent(
                  "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        return true;

      case R.id.cancel_download:
        // Cancelling only works through a bound cache service. With no binding the item does
        // nothing.
        if (audioCacheService != null) 
        {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;

      case R.id.delete:
        // Deleting calls the bound cache service, or otherwise sends a DELETE action carrying the
        // episode URI.
        if (audioCacheService != null) 
        {
          audioCacheService.deleteDownload(getCurrentUri());
        } 
        else 
        {
          Intent cacheIntent = new Intent(
                  "com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
          cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          startService(cacheIntent);
        }
        return true;

      case R.id.share:
        // Share the current episode as text
        String shareBody = "";
        String shareText = getTitle().toString();
        // The activity title remains the share text only when there is no playlist. With a
        // playlist but no item at trackIndex, the text becomes empty.
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) 
          {
            String podcastTitle = currentItem.title;
            String artist = currentItem.artist;
            String album = currentItem.album;
            String date = currentItem.date;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);
            if (hasArtist || hasAlbum || hasDate)
            {
              podcastTitle += " (";
              if (hasArtist) 
              {
                podcastTitle += artist;
                if (hasAlbum) 
                {
                  podcastTitle += ", " + album;
                }
                if (hasDate) 
                {
                  Date dateObject = DateParser.parse(date);
                  if (dateObject != null) {
                    podcastTitle += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } 
              else if (hasAlbum) 
              {
                podcastTitle += album;
                if (hasDate) 
                {
                  Date dateObject = DateParser.parse(date);
                  if (dateObject != null) {
                    podcastTitle += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasDate) 
              {
                // When only a date is present and it cannot be parsed, the brackets stay empty, so
                // "Ep 5" shares as "Ep 5 () uri".
                Date dateObject = DateParser.parse(date);
                if (dateObject != null) {
                  podcastTitle += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              podcastTitle += ")";
            }
            podcastTitle += ' ';
            podcastTitle += currentItem.uri;
            shareBody = podcastTitle;
          }
          shareText = shareBody;
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The built text is passed as the argument of the listening_to string resource, and the
        // result goes out as a plain-text ACTION_SEND.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
        startActivity(intent);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Adds nothing beyond the header unless the cache service is bound and a playlist exists. The
    // numeric ids 11 to 19 are the ones onContextItemSelected handles.
    if (menu == null) 
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);


    String currentUri = getCurrentUri();

    if (audioCacheService != null && playlist != null) 
    {
      AudioItem currentItem = playlist.getItem(trackIndex);
      boolean itemIsStreamable = currentItem != null && currentItem.isRemote();
      boolean itemIsAvailable = audioCacheService.isAvailable(getCurrentUri());

      // A local episode or a cached one gets play, pause and stop entries. A remote, uncached
      // episode gets download, cancel and stream entries instead.
      if (!itemIsStreamable || itemIsAvailable) {
        // With no audio service, isPlayingCurrentTrack is false, so the play entry is always added
        // and the service is never dereferenced.
        if (audioService == null) 
        {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) 
          {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        } 
        else 
        {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          // Pause is offered only while this exact track plays. Stop is offered while it plays or
          // is paused.
          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      } 
      else {
        // Download and download-and-play both need downloads enabled and a status that
        // isDownloadable accepts. Cancel appears while the episode is QUEUED or DOWNLOADING.
        if (downloadsEnabled && isDownloadable(currentUri))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(currentUri)) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        CacheStatus cacheStatus = getCacheStatus(currentUri);
        // Stream is offered unless the episode is already streaming, downloading, downloaded,
        // playing or paused.
        boolean showStream = cacheStatus != CacheStatus.STREAMING &&
                cacheStatus != CacheStatus.DOWNLOADING &&
                cacheStatus != CacheStatus.DOWNLOADED &&
                cacheStatus != CacheStatus.PLAYING &&
                cacheStatus != CacheStatus.PAUSED;
        if (showStream) 
        {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }

        // Both tests start with isPlayingCurrentTrack, which fails when the service is null, so
        // audioService is only dereferenced once it is known to be bound.
        if (isPlayingCurrentTrack() && audioService.isPlaying()) 
        {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) 
        {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }

      // Reads the cached seekBar field, which is null after onStop until something looks it up
      // again. A null field means no rewind entry.
      if (seekBar != null && seekBar.getProgress() > 0) 
      {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.isAvailable(getCurrentUri())) 
      {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Starts playback using the source chosen in preferences and records an analytics Play event.
   */
  final class PlayClickListener implements View.OnClickListener 
  {
    @Override
    public void onClick(View view) 
    {
      playWithSource(playSource);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast18279");
    }
  }

  /**
   * Both listeners exist from construction. updatePlayPauseButtons swaps the buttons row's click
   * listener between them to match the shown state.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  final class PauseClickListener implements View.OnClickListener 
  {
    @Override
    public void onClick(View view) 
    {
      // pausePlayback acts only when the service is on this playlist and track.
      pausePlayback();
    }
  }

  /**
   * The ids match the ones added by onCreateContextMenu. Any other id goes to the base class.
   */
  public boolean onContextItemSelected(MenuItem item) 
  {
    Intent intent;
    switch (item.getItemId()) 
    {
      case 14: // stream
        // Forces streaming, whatever the preferred play source.
        playWithSource(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18279");
        return true;

      case 15: // play
        playWithSource(playSource);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18279");
        return true;

      case 16: // pause
        if (isPlayingCurrentTrack()) 
        {
          pausePlayback();
        }
        return true;

      case 17: // stop
        if (isPlaylistActive()) 
        {
          intent = new Intent(
                  "com.mivorio.dev430593.app476307.audio.action.STOP", null,
                  getApplicationContext(),
                  AudioService.class);
          startService(intent);
        }
        return true;

      case 18: // rewind
        // Same rewind steps as the options menu: seek the service to 0, zero the saved position of
        // the playlist's current item, and zero the bar only for the shown track.
        if (isPlaylistActive()) 
        {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null) 
          {
            // Update the UI
            if (isPlayingCurrentTrack()) 
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;

      case 19: // delete
        if (audioCacheService != null) 
        {
          audioCacheService.deleteDownload(getCurrentUri());
        } 
        else 
        {
          intent = new Intent(
                  "com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;

      case 12: // download
        if (audioCacheService != null) 
        {
          audioCacheService.download(getCurrentUri(), false);
        } 
        else 
        {
          intent = new Intent(
                  "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case 13: // cancel download
        if (audioCacheService != null) 
        {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;

      case 11: // download and play
        if (playlist != null) 
        {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            // A fresh request code from RequestCodes.next keeps this PendingIntent distinct from
            // earlier ones, so one with an equal request code does not replace or get reused for
            // it.
            int id = RequestCodes.next();
            PendingIntent pendingIntent = Podcast18279.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, id);
            if (audioCacheService != null) 
            {
              // Passes the play PendingIntent to the cache service so the shown track can be
              // launched when the download completes. The unbound path sends the same request as a
              // DOWNLOAD action with AUTOPLAY true.
              audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
            } 
            else 
            {
              intent = new Intent(
                      "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
              intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18279");
          }
        }
        return true;

    }

    return super.onContextItemSelected(item);
  }

  /**
   * Receives the player's state, position, track and error broadcasts, and updates only the parts
   * that concern the episode on screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) 
      {
        String sPlaybackState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
        // Check if this is the podcast player and if it's for the track shown in the activity
        boolean validCurrentItem = playlist != null &&
                currentItem != null &&
                playlist.getCurrentIndex() == trackIndex &&
                currentItem.isSameAs(playlist.getCurrentItem());
        if (playerType == 2 &&
                playlist != null && validCurrentItem) 
        {
          // valueOf throws if the STATE extra is missing or names no PlaybackState constant, so
          // the service must send a constant's exact name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);
          updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
          if (playbackState == AudioService.PlaybackState.Playing) 
          {
            updateSeekBar();
            startBlinking();
            // While playing, the cache status is shown when the cache knows one, such as
            // DOWNLOADED, and PLAYING is shown otherwise.
            CacheStatus status = cacheStatusOr(Podcast18279_Episode.this.getCurrentUri(), CacheStatus.PLAYING);
            showStatus(status);
          } 
          else if (playbackState == AudioService.PlaybackState.Paused) 
          {
            stopBlinking();
            showStatus(CacheStatus.PAUSED);
          } 
          else if (playbackState == AudioService.PlaybackState.Stopped) 
          {
            resetProgress();
            startBlinking();
            CacheStatus status = cacheStatusOr(Podcast18279_Episode.this.getCurrentUri(), CacheStatus.STOPPED);
            showStatus(status);
          } 
          else if (playbackState == AudioService.PlaybackState.Preparing)
          {
            startBlinking();

            AudioItem currentPlaylistItem = null;
            if (playlist != null) {
              currentPlaylistItem = playlist.getItem(trackIndex);
            }
            // Buffering text is shown only for a remote episode that is not in the cache, since a
            // local or cached file has nothing to buffer.
            if (currentPlaylistItem != null &&
                    currentPlaylistItem.isRemote() &&
                    (audioCacheService == null || !audioCacheService.isAvailable(currentPlaylistItem.uri))) {
              setStatusText(getString(R.string.buffering));
            }
          }

          if (AudioService.PlaybackState.valueOf(sPlaybackState) == AudioService.PlaybackState.Playing)
          {
            // Show the goto current track item if the playing track isn't the one shown
            updateGotoMenuItem();
          }
        } 
        else 
        {
          // The broadcast belongs to another player or another track, so this screen returns to
          // its idle play state at this track's saved position.
          resetProgress();
          // The saved position is restored after resetProgress, so a track with no saved position
          // reads 0:00 rather than another track's time.
          restoreDownloadProgress(getCurrentUri());
          updatePlayPauseButtons(false);
          startBlinking();
        }

      } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {


        // The audio player has advanced to a new time position
        // Save the data point in the cache
        String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        // Only positions for the shown episode's URI move the bar. The same position is also
        // stored in the cache, so showTrack and updateSeekBar can restore it later.
        if (isCurrentItem(cacheFilename)) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);

            // Show simple time progress
            String timeText = TimeFormatter.formatTime(seekPosition);
            setCurrentTime(timeText);
          }

          if (audioCacheService != null) {
            audioCacheService.setProgress(cacheFilename, seekPosition);
          }
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
        // If the track index has changed to the current UI, re-show it
        int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
        // Follows the service to its new track only while it plays this playlist. showTrack
        // ignores an index that has no item.
        if (newTrackIndex != trackIndex && isPlaylistActive()) {
          showTrack(newTrackIndex);
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
        // Shows the error status only while the audio service is bound.
        if (audioService != null) {
          showStatus(CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Tracks download progress, cancellation and errors for the shown episode and keeps the progress
   * bar and menu items in step.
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
        // getCurrentUri returns an empty string when nothing is shown, so an empty FROM_URI would
        // match it. The length test rejects that case.
        if (fromUri == null || !fromUri.equals(getCurrentUri()) || fromUri.length() == 0) 
        {
          return;
        }
        long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
        long max = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
        // With a known total it shows an "x of y" text and moves the progress bar, using values
        // converted by toProgressUnits. With an unknown total of 0, only the byte count is shown
        // and the bar is left as it is.
        if (max > 0) 
        {
          String responsePrefix = context.getString(R.string.downloading_x_of_y_bytesize);
          String sizeStatus = TimeFormatter.formatProgress(context, progress, max, responsePrefix);
          setStatusText(sizeStatus);

          // Update the progress bar
          setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(max));
        } 
        else
        {
          String responsePrefix = context.getString(R.string.downloading_x_bytesize);
          String sizeStatus = TimeFormatter.formatProgress(context, progress, responsePrefix);
          setStatusText(sizeStatus);
        }
        // Refreshes menu visibility, so cancel appears as soon as bytes start arriving.
        updateMenuItems();
      } 
      else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri == null || !fromUri.equals(getCurrentUri()) || fromUri.length() == 0) 
        {
          return;
        }
        showStatus(CacheStatus.CANCELLED);
        hideDownloadProgress();
        updateMenuItems();
      } 
      else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) 
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (fromUri == null || !fromUri.equals(getCurrentUri()) || fromUri.length() == 0)
        {
          return;
        }
        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
        // A non-empty message from the broadcast is shown inside the error_message string.
        // Otherwise the generic ERROR status label is used.
        if (errorMessage != null && errorMessage.length() > 0) {
          setStatusText(context.getString(R.string.error_message, errorMessage));
        } 
        else
        {
          showStatus(CacheStatus.ERROR);
        }
        hideDownloadProgress();
        updateMenuItems();
      }
    }
  }

  /**
   * Reacts to cache events for the shown episode: downloads starting, finishing, being cancelled,
   * failing or being deleted, status changes, and cache files finishing loading.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String cacheFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        // Only the menu is refreshed here, so cancel becomes visible. The status text is left to
        // STATUS_CHANGE and the progress broadcasts.
        if (cacheFromUri != null && cacheFromUri.length() > 0) 
        {
          if (cacheFromUri.equals(getCurrentUri())) 
          {
            updateMenuItems();
          }
        }
      } 
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
      {
        String cacheFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (cacheFromUri != null && cacheFromUri.length() > 0) 
        {
          if (cacheFromUri.equals(getCurrentUri())) 
          {
            hideDownloadProgress();
            updateMenuItems();
            showStatus(CacheStatus.DOWNLOADED);

            // Record the downloaded status in the cache
            if (audioCacheService != null && playlist != null) {
              // The value named percent holds the player's position. -1 means no audio service is
              // on this track, and then only the DOWNLOADED status is recorded.
              int percent;
              if (audioService != null && isPlayingCurrentTrack()) {
                percent = audioService.getPosition();
              } else {
                percent = -1;
              }

              if (percent != -1) {
                // updateProgress stores the player's position along with the DOWNLOADED status.
                // setStatus changes only the status and leaves any saved position untouched.
                audioCacheService.updateProgress(cacheFromUri, percent, CacheStatus.DOWNLOADED);
              } else {
                audioCacheService.setStatus(cacheFromUri, CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      } 
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) 
      {
        String cacheFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (cacheFromUri != null && cacheFromUri.length() > 0) 
        {
          if (!cacheFromUri.equals(getCurrentUri())) {
            return;
          }
          // The deleted text stays for 4500 milliseconds, and then the runnable replaces it with
          // the current status.
          String deletedText = context.getString(R.string.status_deleted);
          setStatusText(deletedText);

          if (handler != null) 
          {
            // The runnable reads the player and cache state when it runs, not when it is posted.
            // If the user has moved to another episode by then, that episode's status is shown.
            Runnable reset = new Runnable() {
              @Override
              public void run() 
              {
                if (audioService != null) 
                {
                  if (audioService.isPlaying()) 
                  {
                    showStatus(CacheStatus.PLAYING);
                  } 
                  else if (audioService.isPaused()) 
                  {
                    showStatus(CacheStatus.PAUSED);
                  } 
                  else
                  {
                    if (audioCacheService != null)
                    {
                      showStatus(audioCacheService.getStatus(getCurrentUri()));
                    }
                  }
                } 
                else
                {
                  if (audioCacheService != null) 
                  {
                    showStatus(audioCacheService.getStatus(getCurrentUri()));
                  }
                }
                updateMenuItems();
              }
            };

            handler.postDelayed(reset, 4500l);
          }

          Toast.makeText(Podcast18279_Episode.this,
                  context.getString(R.string.downloaded_file_deleted),
                  Toast.LENGTH_LONG).show();
        }
      } 
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) 
      {
        String cacheFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (cacheFromUri == null || cacheFromUri.length() == 0) 
        {
          return;
        }

        // Only cancellations of the shown episode change the status and menu.
        if (!cacheFromUri.equals(getCurrentUri())) {
          return;
        }
        showStatus(CacheStatus.CANCELLED);
        updateMenuItems();
      }
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
      {
        String cacheFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (cacheFromUri == null || cacheFromUri.length() == 0)
        {
          return;
        }
        if (!cacheFromUri.equals(getCurrentUri()))
        {
          return;
        }
        // Same message rule as the downloader's error branch: a non-empty message is shown inside
        // error_message, otherwise the generic ERROR label.
        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0)
        {
          setStatusText(context.getString(R.string.error_message, errorMessage));
        }
        else
        {
          showStatus(CacheStatus.ERROR);
        }
        updateMenuItems();
      }
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
      {
        // Status changes name the file in the FILE extra rather than FROM_URI. valueOf throws if
        // STATUS is not a CacheStatus constant name.
        String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        if (fileName != null && fileName.length() > 0)
        {
          // Check this is the current item
          if (fileName.equals(getCurrentUri())) 
          {
            String sStatus = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
            if (sStatus != null) {
              CacheStatus status = CacheStatus.valueOf(sStatus);
              showStatus(status);
              updateMenuItems();
            }
          }
        }
      } 
      else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
      {
        // The cache has finished its loading of the data
        // Check if one of our files just finished loading
        String cacheFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
        // Reacts only to the two cache files that the cache connection selects and preloads. Their
        // loading changes what isAvailable reports, so the menu is recomputed.
        if (cacheFileName != null &&
                (cacheFileName.equals("audio_cache.dat") ||
                        cacheFileName.equals("Podcast18279_cache.dat"))) 
        {
          updateMenuItems();
        }
      }
    }
  }

  /**
   * serviceBinding marks a bind in flight. serviceBound turns true only once the connection
   * delivers a non-null service.
   */
  private boolean serviceBinding;
  private boolean serviceBound;
  /**
   * May be replaced by the service's own Playlist object when both describe the same playlist.
   * After that, current index and state read what the service holds.
   */
  private Playlist playlist;
  /**
   * STREAM until onStart reads the preferred play mode.
   */
  private PlayerType playSource = PlayerType.STREAM;
  /**
   * Created with the activity, so the delayed status reset after a deletion runs on the thread
   * that built it.
   */
  private final Handler handler = new Handler();
  /**
   * Tint used when neither a swatch text color nor a theme text color is available.
   */
  private int tintColor = 0xDFFFFFFF;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView totalTimeView;
  private LocalBroadcastManager broadcastManager;


  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // We've bound to LocalService, cast the IBinder and get LocalService instance
      ServiceBinder binder = (ServiceBinder) service;
      // If the reference yields no service, the connection is ignored and serviceBound stays
      // false.
      audioService = (AudioService) binder.serviceReference.get();
      if (audioService == null) {
        return;
      }
      serviceBound = true;

      // Set the seek bar (if it's applicable to the currently active item)
      updateSeekBar();

      // Three outcomes: the same playlist as the service means the service's object is adopted. A
      // different playlist is handed to the service only when it is not preparing, playing or
      // paused, so active playback of another playlist is not interrupted. A service with no
      // playlist receives this one.
      if (playlist != null) {
        // Check if the player is playing our playlist
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            // From here on the activity holds the service's own Playlist object, so
            // getCurrentIndex and state read what the service holds.
            playlist = audioServicePlaylist;
          } else {
            if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing &&
                    audioServicePlaylist.state != AudioService.PlaybackState.Playing &&
                    audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        } else {
          // The service has no playlist yet; hand ours over
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // Rebuilds the options menu so the goto item reflects the service now bound.
        supportInvalidateOptionsMenu();

        // Reflect a paused state of the shown track
        if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                audioService.state == AudioService.PlaybackState.Paused) {
          AudioItem currentItem = playlist.getCurrentItem();
          // Check whether this is the currently playing item
          if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
            stopBlinking();
          }
        }

      } else {
        // Check if an external playlist was launched
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
          String activityClassName = Podcast18279_Episode.this.getClass().getName();
          // The service's playlist is adopted only when its player type is 2 and it names this
          // activity, either by exact class name or by classNameFragment inside the class name.
          // The service's current track is then shown.
          if ((audioService.getPlayerType() == 2) &&
                  (activityClassName.equals(audioServicePlaylist.activityClassName) ||
                          activityClassName.contains(audioServicePlaylist.classNameFragment))) {
            // Load the playlist
            playlist = audioServicePlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Dropping the service reference stops every check from treating stale state as current.
      serviceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // We've bound to LocalService, cast the IBinder and get LocalService instance
      ServiceBinder binder = (ServiceBinder) service;
      // cacheBound turns true even when the reference yields no service. All later uses check
      // audioCacheService for null instead.
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;

      if (audioCacheService != null) {
        // Selects the shared cache file and preloads this podcast's file. The LOADED broadcast for
        // either one later triggers a menu refresh.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast18279_cache.dat");

        if (playlist != null) {
          // Update the UI with the cache states
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            updateCacheStatus(currentItem.uri);

            boolean useAudioServiceProgress = false;
            if (audioService != null) {
              Playlist audioServicePlaylist = audioService.getPlaylist();
              // The service drives the bar itself when it plays this same playlist at the shown
              // index, through updateSeekBar and the progress updater.
              useAudioServiceProgress = playlist.isSamePlaylist(audioServicePlaylist) && audioService.currentTrackIndex == trackIndex;
            }
            // Restore the saved position unless the service is on this track
            if (!useAudioServiceProgress) {
              restoreDownloadProgress(currentItem.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Each time the Blinker runs this task, the current time label flips between visible and
   * invisible. statusVisible holds the state to apply next, and nothing happens while the label
   * has not been looked up.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    public void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
        statusVisible = !statusVisible;
      }
    }
  });

  private boolean statusVisible;
  private TextView statusText;
  /**
   * Refreshes the bar from the service's position while it plays or is paused, but moves the bar
   * only when the service is on the shown track. It reposts itself every 1000 ms only while
   * playing, so a pause ends the loop after one more tick.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
      {
        boolean fromPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean validCurrentItem = fromPlaylist && audioService.currentTrackIndex == trackIndex;

        if (validCurrentItem)
        {
          int currentPosition = audioService.getPosition();
          // A position of 0 or less shows the bar at 0 with the time 0:00.
          if (currentPosition > 0)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.formatTime(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * An empty filename is rejected, because getCurrentUri returns an empty string when no episode
   * is shown and the two would otherwise match.
   */
  private boolean isCurrentItem(String filename)
  {
    return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
  }

  /**
   * Nothing happens unless the playlist accepts trackIndex as its current index. The bound service
   * then receives the playlist before any PLAY Intent is sent. The start position comes from the
   * seek bar, so playback resumes where the bar stands. For example, a bar at 90000 sends SEEK_TO
   * 90000 and stores 90000 as the saved position.
   */
  private void playWithSource(PlayerType playerType)
  {
    // Plays the track that's set on the UI
    if (playlist != null)
    {
      if (playlist.setCurrentIndex(trackIndex))
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null)
        {
          int percent;
          // Local and asset episodes play directly through the service. Remote episodes that are
          // not live streams go through the cache checks below. Live streams and other types start
          // nothing.
          if (currentItem.isLocal() || currentItem.isAsset())
          {
            // Start the music service
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app476307.audio.action.PLAY",
                    null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            percent = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", percent);

            if (audioCacheService != null)
            {
              audioCacheService.setProgress(currentItem.uri, percent);
            }
            showStatus(CacheStatus.PLAYING);

            startAudioService(intent);
          }
          else if (!currentItem.type.isLiveStream() && currentItem.isRemote())
          {
            // Play the item from the cache, stream it or download it
            if (audioCacheService == null)
            {
              // Remote playback depends on the cache service to find a cached copy, so without it
              // the user sees a toast and nothing starts.
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
              return;
            }

            boolean isCached = audioCacheService.isAvailable(currentItem.uri);

            // Check if the file is cached
            if (isCached)
            {
              Intent intent = new Intent(
                      "com.mivorio.dev430593.app476307.audio.action.PLAY",
                      null, getApplicationContext(),
                      AudioService.class);

              intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
              percent = getSeekPosition();
              intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", percent);

              audioCacheService.setProgress(currentItem.uri, percent);
              // Shows STREAMING when the service's current item is this episode and it is
              // streaming, and PLAYING otherwise.
              showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);

              startAudioService(intent);
            }
            else
            {
              // An uncached episode streams when STREAM is the requested source. Otherwise it is
              // downloaded, provided its status allows a download.
              if (playerType == PlayerType.STREAM)
              {
                Intent intent = new Intent(
                        "com.mivorio.dev430593.app476307.audio.action.PLAY",
                        null, getApplicationContext(),
                        AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                percent = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", percent);

                audioCacheService.setProgress(currentItem.uri, percent);
                showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);

                startAudioService(intent);
              }
              else if (isDownloadable(currentItem.uri))
              {
                String cacheUri = currentItem.uri;
                if (cacheUri != null && cacheUri.length() > 0)
                {
                  if (StorageUtils.isExternalStorageAvailable())
                  {
                    // Set the starting position before the download starts
                    audioCacheService.setProgress(currentItem.uri, getSeekPosition());

                    // The second argument is true here, while the plain download menu item passes
                    // false. A false result means the cache service did not start the download.
                    boolean result = audioCacheService.download(cacheUri, true);
                    if (!result) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  }
                  else
                  {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
   * Keeps exactly one of the play and pause buttons visible, and points the buttons row's click at
   * the matching action. Missing views are looked up each time and skipped if absent.
   */
  private void updatePlayPauseButtons(boolean shouldShowPause)
  {
    // Activates the play/pause button, depending on the isPlaying status
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(shouldShowPause ? pauseClickListener : playClickListener);
    }
    if (playButton != null)
    {
      playButton.setVisibility(shouldShowPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(shouldShowPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False while the cache is unbound. Otherwise every status except QUEUED, DOWNLOADING,
   * DOWNLOADED and PLAYING allows a download, including NONE, CANCELLED and ERROR.
   */
  private boolean isDownloadable(String uri)
  {
    if (audioCacheService == null)
    {
      return false;
    }

    CacheStatus status = audioCacheService.getStatus(uri);

    return status != CacheStatus.QUEUED &&
            status != CacheStatus.DOWNLOADING &&
            status != CacheStatus.DOWNLOADED &&
            status != CacheStatus.PLAYING;
  }

  /**
   * Skips an id already in the menu, so an entry is never added twice.
   */
  private static void addMenuItem(ContextMenu menu, int id, int stringId)
  {
    MenuItem item = menu.findItem(id);
    if (item == null)
    {
      menu.add(Menu.NONE, id, Menu.NONE, stringId);
    }
  }

  private void showStatus(CacheStatus cacheStatus)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      // STOPPED and READY clear the text rather than showing a label. Every other status shows its
      // label from getLabel.
      if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
      {
        statusText.setText("");
      }
      else
      {
        statusText.setText(cacheStatus.getLabel(this));
      }
    }
  }

  private void setCurrentTime(String time)
  {
    if (this.timeCurrentView == null)
    {
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null)
    {
      this.timeCurrentView.setText(time);
    }
  }

  private void setStatusText(String text)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      statusText.setText(text);
    }
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex, for example -1
   * before any track is shown. URI comparisons elsewhere reject empty strings because of this.
   */
  private String getCurrentUri()
  {
    if (playlist != null)
    {
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null)
      {
        return currentItem.uri;
      }
    }
    return "";
  }

  private void updateCacheStatus(String uri)
  {
    // With the cache unbound, the status text is left unchanged.
    if (audioCacheService != null)
    {
      CacheStatus status = audioCacheService.getStatus(uri);
      showStatus(status);
    }
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    if (downloadProgress != null)
    {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  private void restoreDownloadProgress(String filename)
  {
    if (audioCacheService != null) {
      // Only a saved position above 0 moves the bar. A position of 0 leaves the bar as it is,
      // which is why callers run resetProgress first.
      int percent = audioCacheService.getProgress(filename);
      if (percent > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(percent);
          String currentTime = TimeFormatter.formatTime(percent);
          setCurrentTime(currentTime);
        }
      }
    }
  }

  private void updateGotoMenuItem()
  {
    if (gotoCurrentTrackItem != null)
    {
      boolean isVisible = gotoCurrentTrackItem.isVisible();
      // The item should show when the service plays this playlist and its current index differs
      // from the shown track. The menu is rebuilt only when visibility actually changes.
      boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackIndex();
      if (isVisible != shouldShow)
      {
        gotoCurrentTrackItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Applies the same visibility rules as onPrepareOptionsMenu, except that cancel shows only while
   * DOWNLOADING. It invalidates the menu only when some item's visibility changed, so frequent
   * progress broadcasts do not rebuild the menu every time.
   */
  private void updateMenuItems()
  {
    boolean invalidateMenu = false;
    if (audioCacheService != null && playlist != null) {
      String currentUri = getCurrentUri();
      AudioItem currentItem = playlist.getItem(trackIndex);

      boolean itemIsStreamable = currentItem != null && currentItem.isRemote();
      boolean itemCurrentlyAvailable = audioCacheService.isAvailable(currentUri);
      boolean itemNotInCache = itemIsStreamable && !itemCurrentlyAvailable;

      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean shouldShow = itemNotInCache && isDownloadable(currentUri);
        if (visible != shouldShow) {
          downloadItem.setVisible(shouldShow);
          invalidateMenu = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean shouldShow = itemNotInCache && isDownloading(currentUri);
        if (visible != shouldShow) {
          cancelDownloadItem.setVisible(shouldShow);
          invalidateMenu = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean shouldShow = itemCurrentlyAvailable;
        if (visible != shouldShow) {
          deleteItem.setVisible(shouldShow);
          invalidateMenu = true;
        }
      }
    } else {
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          invalidateMenu = true;
        }
      }
      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          invalidateMenu = true;
        }
      }
      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          invalidateMenu = true;
        }
      }
    }
    if (invalidateMenu) {
      supportInvalidateOptionsMenu();
    }
  }

  private boolean isDownloading(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }

    CacheStatus status = audioCacheService.getStatus(uri);
    // Only an active download counts here. A queued one does not.
    return status == CacheStatus.DOWNLOADING;
  }

  private boolean isQueuedOrDownloading(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }

    CacheStatus status = audioCacheService.getStatus(uri);
    // Used for the cancel entries in onPrepareOptionsMenu and in the context menu, where a queued
    // download can be cancelled too.
    return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
  }

  /**
   * Returns 0 when no seek bar is found, so playback then starts from the beginning.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null)
    {
      return seekBar.getProgress();
    }
    return 0;
  }

  private void pausePlayback()
  {
    // Pauses only when the service is on this playlist and this track. The cache status is set to
    // PAUSED before the PAUSE action is sent to the service.
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
    {
      if (audioCacheService != null)
      {
        audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
      }

      Intent intent = new Intent(
              "com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
              getApplicationContext(),
              AudioService.class);
      startService(intent);
    }
  }

  private CacheStatus getCacheStatus(String uri)
  {
    if (audioCacheService != null)
    {
      return audioCacheService.getStatus(uri);
    }

    // NONE when the cache is unbound, which callers such as onCreateContextMenu treat as "no known
    // state".
    return CacheStatus.NONE;
  }

  private boolean isCurrentTrackIndex()
  {
    // Compares with the playlist's current index. Once the service's playlist has been adopted,
    // that index is the service's.
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  private boolean isPlayingCurrentTrack()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * An index with no item in the playlist is ignored and trackIndex stays unchanged. Otherwise the
   * episode's text, status, duration and saved position are shown, menus and playback state are
   * synced, and a Show Track analytics event is recorded.
   */
  private void showTrack(int trackIndex)
  {
    if (playlist != null)
    {
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null)
      {
        this.trackIndex = trackIndex;
        String title = currentItem.title;
        String description = currentItem.description;
        String postDate = "";
        if (currentItem.date != null && currentItem.date.length() > 0)
        {
          // A parsable date becomes a relative span with minute resolution, measured against the
          // current time. An unparsable one is shown as the raw string from the item.
          Date dateObject = DateParser.parse(currentItem.date);
          Date now = new Date();
          if (dateObject != null)
          {
            postDate = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), now.getTime(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else
          {
            postDate = currentItem.date;
          }
        }
        String artist = "";
        String album = "";

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null)
        {
          // The position is shown one-based. Index 0 in a 12-episode playlist passes 1 and 12 to
          // the x_of_y string.
          String trackTotal = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
          if (trackText != null)
          {
            trackText.setText(trackTotal);
            trackText.setVisibility(View.VISIBLE);
          }
        }
        else if (trackText != null)
        {
          trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (postDate != null && postDate.length() > 0)
        {
          if (dateText != null)
          {
            dateText.setText(postDate);
            dateText.setVisibility(View.VISIBLE);
          }
        }
        else if (dateText != null)
        {
          dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
        {
          // A null description falls back to the no_description string, while an empty description
          // is shown as it is.
          if (description == null)
          {
            description = getString(R.string.no_description);
          }
          descriptionText.setText(description);
        }

        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (artist.length() > 0)
        {
          if (artistHeader != null)
          {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(album);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeader != null)
          {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        // The cache status is shown first. The progress bar is then hidden unless this episode is
        // currently downloading, so another episode's progress does not linger.
        updateCacheStatus(currentItem.uri);
        // Hide the download progress unless this item is downloading
        if (getCacheStatus(currentItem.uri) != CacheStatus.DOWNLOADING)
        {
          hideDownloadProgress();
        }
        if (currentItem.duration > 0)
        {
          String total = TimeFormatter.formatDuration(currentItem.duration);
          setTotalTime(total);

          if (getSeekBar() != null)
          {
            // duration is multiplied by 1000 so the seek bar range matches the positions shown
            // through formatTime. For example, 90 becomes a maximum of 90000.
            seekBar.setMax(currentItem.duration * 1000);
          }
        }

        // Restore the saved playback position of this item
        resetProgress();
        restoreDownloadProgress(currentItem.uri);

        updateGotoMenuItem();
        updateMenuItems();

        // Syncs the buttons, status and time label with the service for the newly shown track.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The analytics type wraps the activity name in brackets, giving "Podcast (" + name + ")".
        String type = "Podcast (";
        type += AppUtils.getActivityName(this, analyticsId);
        type += ")";

        Analytics.trackEvent(type, "Show Track", title);
      }
    }
  }

  /**
   * Starts the service with the given action Intent. If no binding exists yet, it also binds with
   * the same Intent, and the connection callback then updates the bar. If already bound, the bar
   * is refreshed at once.
   */
  private void startAudioService(Intent intent)
  {
    startService(intent);

    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateSeekBar();
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * The bar hides itself once progress reaches max. For example, 50 of 100 shows it, while 100 of
   * 100 hides it.
   */
  private void setDownloadProgress(int progress, int max)
  {
    if (downloadProgress == null)
    {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null)
    {
      downloadProgress.setMax(max);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Updates the seek bar and time labels
   */
  private void updateSeekBar()
  {
    // The seek bar is always looked up again. Nothing else happens while the audio service is
    // unbound.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null)
    {
      // Check if the player is playing our playlist
      boolean fromPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      // Check if we're playing the right track in the right playlist
      boolean validCurrentItem = fromPlaylist && audioService.currentTrackIndex == trackIndex;

      // When the service is not prepared or is on another track, the bar shows this episode's
      // saved cache position. Otherwise the live position is shown, and the service's duration
      // replaces the maximum that showTrack set.
      if (!audioService.isPrepared() || !validCurrentItem)
      {
        AudioItem currentItem = null;
        if (playlist != null)
        {
          currentItem = playlist.getItem(trackIndex);
        }
        if (audioCacheService != null && currentItem != null)
        {
          // Jump to a previously saved position for this file
          int percent = audioCacheService.getProgress(currentItem.uri);
          if (percent > 0)
          {
            seekBar.setProgress(percent);
            // Show progress in simple form
            String currentTime = TimeFormatter.formatTime(percent);
            setCurrentTime(currentTime);
          }
          else
          {
            seekBar.setProgress(0);
            // Show progress in simple form
            setCurrentTime("0:00");
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
      }
      else
      {
        // Set it to match the current position and set it to update every second
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0)
        {
          seekBar.setProgress(position);
          // Show progress in simple form
          String currentTime = TimeFormatter.formatTime(position);
          setCurrentTime(currentTime);
        }
        else
        {
          seekBar.setProgress(0);
          // Show progress in simple form
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration > 0)
        {
          // Show progress in simple form
          String totalDuration = TimeFormatter.formatTime(duration);
          setTotalTime(totalDuration);
        }
        else
        {
          // Show progress in simple form
          setTotalTime("0:00");
        }

        // Starts the one-second progress loop only while playing. progressUpdater keeps reposting
        // itself from then on.
        if (audioService.isPlaying())
        {
          // Start progress tracking again
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }

      // Set a seek bar listener to activate the time changer
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags act. The service seeks only if it is on this track, but the label and
          // saved position always follow the drag, so a later play starts from there through
          // getSeekPosition.
          if (fromUser && audioService != null)
          {
            // Check if the player is playing our playlist
            boolean fromPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            // Check if we're playing the right track in the right playlist
            boolean validCurrentItem = fromPlaylist && audioService.currentTrackIndex == trackIndex;

            if (validCurrentItem)
            {
              audioService.seekTo(progress);
            }

            // Show progress in simple form
            String currentTime = TimeFormatter.formatTime(progress);
            setCurrentTime(currentTime);

            if (audioCacheService != null)
            {
              audioCacheService.setProgress(getCurrentUri(), progress);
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

      // Show the pause button only if this track is playing
      boolean hasProgress = audioService.isPlaying() && validCurrentItem;
      updatePlayPauseButtons(hasProgress);
    }
  }

  /**
   * Updates the UI to indicate a new playback state
   */
  private void syncPlaybackState()
  {
    // Applies the current service state to the shown track, like the state receiver but reading
    // the state directly from the service. Nothing changes while the service is unbound.
    if (audioService != null)
    {
      if (!isPlayingCurrentTrack())
      {
        // The service is on another track; this one shows as not playing.
        updatePlayPauseButtons(false);
        // The shown track is not the service's, so it is presented as not playing.
        startBlinking();
        return;
      }
      updatePlayPauseButtons(audioService.isPlaying());

      AudioService.PlaybackState playbackState = audioService.getState();
      if (playbackState == AudioService.PlaybackState.Playing) 
      {
        updateSeekBar();
        startBlinking();
        CacheStatus status = cacheStatusOr(Podcast18279_Episode.this.getCurrentUri(), CacheStatus.PLAYING);
        showStatus(status);
      }
      else if (playbackState == AudioService.PlaybackState.Paused)
      {
        stopBlinking();
        showStatus(CacheStatus.PAUSED);
      }
      else if (playbackState == AudioService.PlaybackState.Stopped){
        resetProgress();
        startBlinking();
        CacheStatus status = cacheStatusOr(Podcast18279_Episode.this.getCurrentUri(), CacheStatus.STOPPED);
        showStatus(status);
      }
      else if (playbackState == AudioService.PlaybackState.Preparing)
      {
        startBlinking();

        AudioItem currentItem = null;
        if (playlist != null) 
        {
          currentItem = playlist.getItem(trackIndex);
        }
        if (currentItem != null && currentItem.isRemote() &&
                (audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))) 
        {
          setStatusText(getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Zeros the bar, if it can be found, and sets the time label to 0:00.
   */
  private void resetProgress()
  {
    // Clear the progress changes
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void stopBlinking()
  {
    // Called where the shown track is paused. It runs the blinker, which flips the time label's
    // visibility on each tick.
    if (blinker != null)
    {
      blinker.start();
    }
  }

  private void startBlinking()
  {
    // Halts the blinker and forces the time label visible, but only once the label has been looked
    // up. Before that it does nothing.
    if (blinker != null)
    {
      if (timeCurrentView != null)
      {
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

}
