/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an in-process local broadcast. Every status change goes both into a
 * volatile field and into shared preferences, so other components can poll progress through the
 * static helpers without binding. The playlist last loaded or expanded lives in a static field;
 * expand and save read it, and a successful load or expand replaces it just before announcing it.
 * Cancel intents are acted on in onStartCommand on the main thread, so they reach the loader or
 * expander that a queued request is still using.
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

public class Podcast12441_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share this prefix, but extras use their own prefix without the
     * Podcast12441 segment, so receivers must use the EXTRA_ constants rather than building keys
     * from this one.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast12441.PlaylistManager.";

    /**
     * Private preferences file whose STATUS key holds the name of the latest PlaylistStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast12441.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives the service instance, which IntentService destroys once its queue is
     * empty; expand and save take their input from here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; the broadcasts read this rather than the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Podcast12441_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        String key = PREF_STATUS;
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(key))
        {
            return PlaylistStatus.valueOf(preferences.getString(key, defaultStatus.name()));
        }

        return defaultStatus;
    }

    /**
     * commit writes synchronously, so a getStatus call made right after setStatus already sees the
     * new value; its boolean result is ignored.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field used by the broadcasts and the persisted copy in step; every status change
     * in this class goes through here.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Podcast12441_PlaylistManager()
    {
        super("Podcast12441_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a file loaded through this intent
     * is accepted however old it is; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader field holds the saving loader, so it is left
        // alone; otherwise a pending or running load is marked cancelled. A pending or running
        // expansion is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, which lets
        // cancellation reach the loader or expander the worker is busy with; super still queues
        // the cancel intent, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set first, so every exit from this branch overwrites it with a final
                // status, except a cancelled read, which the check below turns into
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used when the intent carries no
                // max-age extra.
                final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename ends the request with ERROR_LOADING; the error
                // broadcast then omits the filename if it was null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because the flags can be set on the main thread during the
                // load; a playlist returned despite a cancel is dropped and never becomes current.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastNotLoaded(filename);
                }

                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Work on a snapshot, the current playlist may be replaced meanwhile
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = sourcePlaylist.id;
                // Missing extras give resource id 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply all four ids.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename still lets it run, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // addTracks is running; the source playlist's metadata is copied onto it
                        // before building.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.description = sourcePlaylist.description;
                            expander.link = sourcePlaylist.link;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Tested before the result, so an expansion cancelled part way reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    // Order: EXPANDED is recorded, AudioService is told, broadcastExpanded makes
                    // the playlist current and announces it, and only then is it saved, which
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    broadcastExpanded(playlist);

                    if (saveAfter)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; a null playlist or filename ends in ERROR_SAVING
                // through savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. Status is set to FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, except after a cancelled header read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the field so a cancel arriving on the main thread can mark this loader
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }
        try
        {
            // The clock is read before loading, so the age is measured from when the request
            // started rather than from when the load finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load leaves the status at LOADING, and onHandleIntent then sets
            // CANCELLED_LOADING; only a failure sets ERROR_LOADING here.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: with the one-day limit of 86,400,000 ms and a timestamp two hours old, the
            // age is 7,200,000 ms and the playlist is fresh. A timestamp in the future gives a
            // negative age and counts as stale unless maxAgeMillis is 0 or less.
            long ageInMillis = now - loader.timestamp;
            if (maxAgeMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis))
            {
                // The playlist is read only after it passes the age check, and AudioService hears
                // about it before it becomes current in broadcastPlaylistLoaded.
                Playlist playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

            setStatus(PlaylistStatus.STALE);
            return null;
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean playlistSaved = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set again here because a save after an expansion arrives with the status
            // at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field also tells onDestroy which loader to leave uncancelled while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                // Lets the compiler accept the IOException handler below
                if (false)
                {
                    throw (IOException) null;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                playlistSaved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Invalid arguments and an IOException both end here, with ERROR_SAVING and an error
        // broadcast that carries the filename when one was given.
        if (!playlistSaved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Receivers compare EXTRA_STATUS against PlaylistStatus names to tell a stale file from a
     * missing or unreadable one.
     */
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing; the id extra lets receivers match the announcement to the
     * playlist they asked for.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            // The loaded playlist becomes the current one before it is announced
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            // The expanded playlist becomes the current one before it is announced
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Null arguments are left out, so load and save errors carry the filename, expand errors carry
     * the playlist id, and an expansion with no current playlist carries only the status.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
