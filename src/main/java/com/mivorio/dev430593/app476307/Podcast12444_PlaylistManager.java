/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports progress through a status value that is held in memory, persisted in private shared
 * preferences and sent in local broadcasts. LOAD reads a named file through a PlaylistLoader and
 * can reject old data. A successful LOAD sets the static currentPlaylist. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and can then
 * save it. SAVE writes currentPlaylist to a file. The static status helpers read preferences
 * rather than the instance field, so callers need only a ContextWrapper. CANCEL is handled in
 * onStartCommand on the main thread, and the worker checks the cancel flags after each long step.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12444_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives the service instance. LOAD, EXPAND and setPlaylist write it; SAVE and
   * EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on the
   * main thread to cancel work.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value written by setStatus; sendErrorBroadcast and the not-loaded broadcast
   * report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast12444_PlaylistManager()
  {
    super("Podcast12444_PlaylistManager");
  }
  
  /**
   * A max age of 0 disables the staleness check in loadPlaylist, because only a positive value
   * applies it. An intent without this extra gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.LOAD", null, context, Podcast12444_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the load finishes without cancel or failure and passes the age
   * check; otherwise it returns null after setting a status. For example, with a max age of
   * 86400000 and a file stamped 90000000 ms before now, the age exceeds the limit, so the status
   * becomes STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistLoader = this.loader;
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before the load, so time spent loading does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive max age rejects saved playlists that are too old (or dated in the future)
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // read is called only after the age check passes, so a stale file is rejected without
          // reading it.
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent stores it in
          // currentPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the loader reports cancellation or an error after the header, this returns null. An
        // error sets ERROR_LOADING; a cancellation leaves the status at LOADING for the caller.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass; a missing file gets its own NOT_FOUND status.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text is not an enum constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * Returns the same string used as the shared-preferences file name and as the start of the
   * action and broadcast names.
   */
  public static String getPrefix()
  {
    return "com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.";
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException all reach the shared
   * ERROR_SAVING path, which broadcasts the file name. Only a completed save sends the saved
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }
  
  /**
   * commit writes synchronously, so the static getters see the new status at once. This blocking
   * write runs on the service's worker thread for the onHandleIntent paths.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatusPreference("STATUS", newStatus);
  }
  
  private void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
    // broadcastManager is assigned in onCreate, so every broadcast sender depends on onCreate
    // having run first.
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatusPreference(String key, PlaylistStatus value)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status name tells receivers which failure occurred. The file name and playlist id are
   * added only when non-null.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * This reads the persisted status, so it works from any context without a reference to the
   * running service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running loader is cancelled unless the status is SAVING, which leaves a save in progress
    // uninterrupted. A pending or running expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted before the file name is checked, so isLoadingOrExpanding reports true
      // as soon as work starts.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
      // Without the extra, files older than 86400000 ms (one day) are rejected as STALE.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // A cancellation seen after the load wins over the result: a playlist that did load is
      // dropped, and CANCELLED_LOADING replaces the LOADING status left by loadPlaylist.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast is sent, so receivers calling getPlaylist
          // see the new playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, and it tells
      // receivers why nothing loaded.
      notLoadedIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs a playlist from an earlier LOAD, EXPAND or setPlaylist, because its id,
      // name and metadata seed the expander.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // Each resource id defaults to 0. getStringArray throws Resources.NotFoundException for an
      // id that is not found, so callers must supply all four ids.
      int filesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // "".equals(null) is false, so a null file name passes this check; savePlaylist then reports
      // ERROR_SAVING for it.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      // A cancel that arrived before expansion starts skips the resource work entirely.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, sourcePlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            // The new playlist takes its artist, image URL and album from the source playlist,
            // while the id and name went to the constructor.
            playlistExpander.artist = sourcePlaylist.artist;
            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
            playlistExpander.album = sourcePlaylist.album;
            // The four arrays are passed to addTracks in the order files, titles, descriptions,
            // track types.
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A cancel during expansion discards even a playlist that was already built, and
      // currentPlaylist keeps the source playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // EXPANDED is set before any save, which then moves the status on to SAVED or
        // ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // As with loading, currentPlaylist is replaced before the broadcast so receivers see the
          // expanded playlist.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
      return;
    }
    if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.SAVE".equals(action))
    {
      // If currentPlaylist is still null, savePlaylist turns this SAVING into ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
    "com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread even while the worker is busy, so CANCEL takes effect
    // at once instead of waiting behind queued intents. The intent still goes to super, so it is
    // also queued and later reaches onHandleIntent, where it does nothing.
    if ((intent != null) && ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
