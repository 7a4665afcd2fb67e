/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file through a Playlist.PlaylistLoader and checks its age. Expanding
 * builds a new playlist from the static current playlist plus string-array resources, and saving
 * writes the current playlist out. Status changes go through setStatus, which keeps the volatile
 * field and a private SharedPreferences entry in step so the static isLoading, isExpanding and
 * isSaving checks can read it from other components, while cancel intents are caught in
 * onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Podcast20733_PlaylistManager extends IntentService
{
    /** Private members */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save; it is replaced on each call and also touched from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander of the most recent expand request; the main thread may cancel it while the worker
     * thread is still adding tracks.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so any later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance: expand and save read it as their source, and
     * successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;

    public Podcast20733_PlaylistManager()
    {
        // The name labels the worker thread that runs onHandleIntent.
        super("Podcast20733_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast sent by this class
        // goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, a running loader is writing the file, so it is left to finish; only a load
        // in progress gets its state set to CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null &&
                    (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the status is.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Constructs an intent for loading a playlist.
     *
     * @param context The context to use to construct the intent.
     * @return The resulting intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this service class.
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Podcast20733_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so loads started here
        // never end as STALE; without this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist.
     *
     * @param filename           The filename of the playlist to load.
     * @param maxAgeMilliseconds The maximum age of the playlist (based on its
     *                           cached data), in milliseconds. The age is
     *                           defined as the difference between the current
     *                           system time and the time stamp stored with its
     *                           cached data.
     * @return The playlist. May be null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Stays null for cancelled, failed, stale or missing playlists; onHandleIntent treats null
        // as not loaded.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than when reading finished.
                long nowMilliseconds = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                // If the load is cancelled, the status stays LOADING and null is returned. If it
                // failed, the status becomes ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with the one-day default, a timestamp 25 hours old gives 90,000,000
                    // ms, which exceeds 86,400,000 ms, so the playlist is marked STALE and not
                    // read.
                    long ageMilliseconds =
                            nowMilliseconds - playlistLoader.timestamp;

                    // A negative age means the stored timestamp lies in the future; that case is
                    // marked stale too.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 ||
                            ageMilliseconds > maxAgeMilliseconds))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // Read only after the age check passes, so stale data never reaches
                        // AudioService.
                        playlist = playlistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException nfex)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass; it lets listeners tell NOT_FOUND apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist.
     *
     * @param playlist The playlist.
     * @param filename The filename of the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Any path that does not reach the end of the try block leaves this false and ends in
        // ERROR_SAVING.
        boolean saved = false;

        // A null playlist, null filename or empty filename skips saving and falls through to the
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the write starts, so onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel arriving now reaches this save loader rather than an
            // earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The filename lets listeners match the broadcast to their request.
                    broadcastPlaylistSaved(filename);
                    saved = true;
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            // Failures are reported here, so callers of savePlaylist need no result to check.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status.
     *
     * @param status The new playlist status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first for the worker thread's own later checks; the stored name is what
        // other components read.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        // Each broadcast carries CATEGORY_DEFAULT, so receiver filters that list categories must
        // include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the playlist status.
     *
     * @param ctx The context.
     * @return The playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // UNKNOWN is returned when no status has been stored yet, for example before the first
        // request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                ctx.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS))
        {
            String statusName =
                    preferences.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name());

            // The stored string comes from PlaylistStatus.name() in saveStatus, so valueOf maps it
            // back to the same constant.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences =
                getSharedPreferences(
                        Podcast20733_PlaylistManager.PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the handler moves on.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        // The status extra says which error or cancellation happened, so setStatus must be called
        // before this.
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Load errors pass a filename and expand errors a playlist id; absent values are left out
        // of the intent rather than stored as null.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Expand and save requests use whatever playlist is set here as their source.
        currentPlaylist = playlist;
    }

    /**
     * Returns whether the playlist expanding is underway.
     *
     * @param context The context to use to check the expanding status.
     * @return True if expanding is underway or false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status, so it works from any component without a reference to the
        // running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist loading is underway.
     *
     * @param context The context to use to check the loading status.
     * @return True if loading is underway or false otherwise.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // True for EXPANDING as well as LOADING; any other stored status, including UNKNOWN, gives
        // false.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist saving is underway.
     *
     * @param context The context to use to check the saving status.
     * @return True if saving is underway or false otherwise.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts here as well; an expansion can end with a save when the
        // save-after-expanding extra is set.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the action prefix.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix()
    {
        // Lets other classes build the action and broadcast names, which all start with this
        // prefix.
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty name still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built without this extra use the one-day default; createLoadIntent
                // passes 0 to turn the check off.
                long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliseconds);

                    // A cancel can arrive while loadPlaylist runs; any one of the three flags
                    // turns the outcome into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled &&
                            (playlistLoader == null ||
                                    !playlistLoader.isCancelled()) &&
                            (playlistExpander == null ||
                                    !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent
                                        .setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the source for later expand and save
                                // requests.
                                currentPlaylist = playlist;
                                broadcastIntent
                                        .putExtra(EXTRA_FILENAME,
                                                filename);
                                broadcastIntent
                                        .putExtra(EXTRA_PLAYLIST_ID,
                                                playlist.id);
                                broadcastManager
                                        .sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent
                                    .putExtra(EXTRA_STATUS,
                                            status.name());
                            broadcastIntent
                                    .putExtra(EXTRA_FILENAME, filename);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    }
                    else // cancelled
                    {
                        // Replaces whatever status loadPlaylist stored.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already set by a load, an earlier expansion or
                // setCurrentPlaylist.
                Playlist sourcePlaylist = Podcast20733_PlaylistManager.currentPlaylist;

                if (sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    // Resource id extras that are missing default to 0.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so a save requested with no filename
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist playlist;

                    // A cancel received earlier in this instance's life ends the request before
                    // any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field before tracks are added, so onStartCommand can
                            // cancel it while addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);

                            if (playlistExpander != null)
                            {
                                // The four arrays are passed to addTracks in the same order as
                                // their resource extras.
                                String[] files =
                                        resources
                                                .getStringArray(filesResId);
                                String[] titles =
                                        resources
                                                .getStringArray(titlesResId);
                                String[] descriptions =
                                        resources
                                                .getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources
                                                .getStringArray(trackTypesResId);

                                playlistExpander.author =
                                        sourcePlaylist.author;
                                playlistExpander.imageUrl =
                                        sourcePlaylist.imageUrl;
                                playlistExpander.description =
                                        sourcePlaylist.description;
                                playlistExpander.link =
                                        sourcePlaylist.link;
                                playlist = playlistExpander.addTracks(files, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is dropped and never becomes current.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Later save requests will write this expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        // Reached when resources or the expander are unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, neither a filename nor an id is known, so the
                    // error carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // With a null playlist or filename, savePlaylist moves the status straight on to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when the request is handled, not when the
                // intent was sent.
                Playlist playlist = Podcast20733_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here because onStartCommand runs on the main thread as soon as the intent
        // arrives, while onHandleIntent would see it only after the current request finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        // The cancel intent is still passed to super, which queues it; onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Prefix of the actions and broadcasts */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.";

    /** Name of the preferences holding the playlist status */
    private static final String PREFS_NAME =
            "com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager";

    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String KEY_STATUS = "STATUS";

    /** Maximum playlist age used when the load intent does not give one */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Extra names use their own prefix rather than ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast action when a playlist operation fails or is cancelled */
    private static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Sent with the filename and the id of the loaded playlist.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Broadcast action when a playlist could not be loaded */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action when a playlist expansion is done */
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action when a playlist saving is done */
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Action for loading a playlist */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /** Action for expanding a playlist */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /** Action for saving a playlist */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /** Action for cancelling the loading or expanding of a playlist */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
}
