/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the ACTION_ strings, and reports each outcome as a local broadcast carrying EXTRA_
 * values. Each step is recorded through setStatus, which keeps a volatile copy and writes the enum
 * name to shared preferences, so the static helpers such as isLoadingOrExpanding can answer from
 * any component. The loaded or expanded playlist is kept in a static field that ACTION_EXPAND and
 * ACTION_SAVE read, so those actions need an earlier load or a call to setCurrentPlaylist.
 * ACTION_CANCEL is handled in onStartCommand on the main thread, where it sets a flag and cancels
 * whichever loader or expander is active.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast20734_PlaylistManager extends IntentService
{
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.ERROR";
    /**
     * Holds PlaylistStatus.name() of the status at the moment an error or not-loaded broadcast is
     * sent, so receivers can tell NOT_FOUND, STALE, ERROR_LOADING and the cancel states apart.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or below turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent falls back to 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file and key under which setStatus stores the status name that readStatus
	 * reads back.
	 */
	static final String PREFS_FILE = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Instance of LocalBroadcastManager */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Used for both loading and saving; onDestroy checks status to avoid cancelling a save through
     * this same field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

     public Podcast20734_PlaylistManager()
     {
         super("Podcast20734_PlaylistManager");
     }

	/**
	 * Builds a load request with a max age of 0, so the file is read whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent ldr_intent = new Intent(Podcast20734_PlaylistManager.ACTION_LOAD, null, context, Podcast20734_PlaylistManager.class);
		ldr_intent.putExtra(Podcast20734_PlaylistManager.EXTRA_FILENAME, filename);
		ldr_intent.putExtra(Podcast20734_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return ldr_intent;
	}

	/** Loads the playlist from the given file.
    * 
    * @param filename the name of the file to load
    * @param old_is_stale_ms if > 0, a playlist last modified longer ago than this is reported as stale and not returned
    */
    private Playlist loadPlaylist(String filename, long old_is_stale_ms)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return pl;
        try
        {
	    	// Taken before the load, so the file's age is measured from when this request started.
	    	long now = System.currentTimeMillis();
	   		loader.load(this, filename);
            // A cancel returns null without touching status; onHandleIntent decides what to report.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return pl;
	   		if (old_is_stale_ms > 0)
	   		{
		    	// check if the playlist was last modified longer ago than old_is_stale_ms
	    		long elapsed = now - loader.timestamp;
		    	if (elapsed < 0 || elapsed > old_is_stale_ms)
		    	{
                    // too old: report it as stale
                    setStatus(PlaylistStatus.STALE);
		    		return pl;
		    	}
	   		}
	   		// Only reached for a successful, uncancelled and non-stale load; the result goes to
	   		// AudioService before onHandleIntent stores or broadcasts it.
	   		pl = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
	    	AudioService.onPlaylistLoaded(pl);
	   	}
	    catch (FileNotFoundException e)
	    {
            // A missing file gets its own status, so the not-loaded broadcast can tell it apart
            // from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e)
	    {
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
	   	}
	    return pl;
    }

    /**
     * Returns UNKNOWN until some status has been written. The stored string is turned back into an
     * enum with valueOf, so it has to match a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cxt)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cxt.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        //
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        //
        return status;
    }
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
	 * omit the Podcast20734 part.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.";
	}

	/**
	 * Static, so it is shared by every instance and outlives a single run of the service within
	 * the process.
	 */
	private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /** Saves the playlist and broadcasts what happened when it's done.
    * 
    * @param pl The playlist to save
    * @param filename The name of the file to create (will replace, if it exists).
    */

    private void savePlaylist(Playlist pl, String filename)
    {
        // A null or empty playlist or filename never reaches the loader; it is reported as
        // ERROR_SAVING with only the filename in the broadcast.
        if (pl == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // report failure to save
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader so the same file-writing code is used; the SAVING status
        // set just before this keeps onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // report failure to save
            broadcastError(filename, null);
        }
    }


    /** Keep track of status and save it in prefs.
     */

    private void setStatus(PlaylistStatus status)
    {
        // Each status change is written straight to preferences, so the static query helpers see
        // it before any broadcast that follows.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

	/** Sends an Intent to any Activities listening for the broadcast that the playlist has been saved.
     * @param filename The name of the file saved.
     */

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status_value_to_save)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs == null) return;
        //
        SharedPreferences.Editor prefs_editor = prefs.edit();
        if (prefs_editor == null) return;
        //
        prefs_editor.putString(key, status_value_to_save.name());
        // commit writes synchronously, so the stored status is in place before the caller goes on
        // to broadcast.
        prefs_editor.commit();
    }

    /** Sends an Intent to any Activities listening for the broadcast that an error occurred.
     * @param filename The name of the file being loaded or saved.
     * @param playlist_id The ID of the playlist being expanded.
     */

    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands when the error is reported, which callers set just before
        // calling here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the running service. A status such as LOADING stays stored until the next
     * setStatus call.
     */
    static boolean isExpanding(ContextWrapper cxt)
    {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cxt)
    {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cxt)
    {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


	@Override
	public void onCreate()
	{
		super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every outcome path sends
        // through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

   /** Cancels any loading or expanding that is still in progress.
    */

	@Override
	public void onDestroy()
	{
        // Cancels an unfinished load by setting the loader state directly, but not while saving,
        // because the loader field then holds the save.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
	}
		
   /** Handles the load, expand and save actions.
    */   

	@Override
	protected void onHandleIntent(Intent intent) 
	{
        // A null intent is ignored, so no status change is made and nothing is broadcast.
        if (intent == null) return;
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) 
        {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // being read.
            setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, which turns the age check off; other senders
            // get the one-day default unless they set the extra.
            long stale_limit_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // report failure to load
                broadcastError(filename, null);
                return;
            }
			Playlist pl = loadPlaylist(filename, stale_limit_ms);
            // The load counts as cancelled if the service flag, the loader or a leftover expander
            // shows a cancel; otherwise the result is reported as loaded or not loaded.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
                if (pl != null)
                {
                    if (pl != null)
                    {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(Podcast20734_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the one that later expand and save requests
                        // work on.
                        currentPlaylist = pl;
                        // report to any receivers that the playlist was loaded
                        broadcast_intent.putExtra(Podcast20734_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast_intent.putExtra(Podcast20734_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                }
                else
                {
                    // report to any receivers that the playlist was not loaded
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(Podcast20734_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is the reason loadPlaylist returned null, such as STALE or
                    // NOT_FOUND.
                    broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast_intent);
                }
            }
            else
            {
                // Replaces whatever status loadPlaylist set, so receivers see the cancel rather
                // than a partial outcome.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // report failure to load
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Expands the current playlist with track data from four string-array resources named
            // by the intent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = currentPlaylist;
            if (pl != null)
            {
                Playlist plx = null;
                String plx_id = pl.id;
                boolean save_as_pl = false;
                // All four ids default to 0, so the sender must supply every array resource id for
                // the getStringArray calls to find their arrays.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String save_as_filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so the save flag is still read; savePlaylist
                // then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(save_as_filename))
                    save_as_pl = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // report expand cancelled (via ACTION_CANCEL)
                    broadcastError(null, pl.id);
                    return;
                }
                else if (pl != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander starts from the current playlist's id and title, so the
                        // result keeps that id.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] tracktypes = res.getStringArray(track_types_res_id);
                            //
                            expander.author = pl.author;
                            expander.copyright = pl.copyright;
                            expander.description = pl.description;
                            expander.imageUrl = pl.imageUrl;
                            //
                            plx = expander.addTracks(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                // Checked after building, because a cancel from onStartCommand or onDestroy can
                // arrive while tracks are being added.
                if (expander != null && expander.isCancelled())
                // if the expander was cancelled, report failure due to cancel
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // report expand cancelled (via stopService)
                    broadcastError(null, plx_id);
                }
                else if (plx != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it replaces currentPlaylist
                    // and before receivers are told.
                    AudioService.onPlaylistExpanded(plx);
                    if (plx != null)
                    {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(Podcast20734_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, saves and further expands work on the expanded playlist.
                        currentPlaylist = plx;
                        broadcast_intent.putExtra(Podcast20734_PlaylistManager.EXTRA_PLAYLIST_ID, plx.id);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                    // The save runs only after the expand broadcast, so receivers see EXPANDED
                    // first and then the save outcome.
                    if (save_as_pl)
                        savePlaylist(plx, save_as_filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // report failure to expand
                    broadcastError(null, plx_id);
                }
            }
            else
            {
                // Nothing has been loaded or set, so there is no id to put in the error broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // no playlist to expand
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves the current playlist under the filename from the intent; a null playlist or
            // missing name ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    ///////////////////// Cancel running work when ACTION_CANCEL arrives //////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Runs on the main thread while the worker may still be busy, so the volatile flag
                // and the loader and expander states are what the worker sees.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which also cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
