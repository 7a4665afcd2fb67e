/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader, rejects it when it is too old, and publishes it in the static
 * sharedPlaylist. Save and expand both act on whatever sharedPlaylist holds, so a load or
 * setSharedPlaylist must come first. Expand rebuilds the playlist from four string-array
 * resources, swaps it into sharedPlaylist and may write it to a file. Every state change goes
 * through setStatus, which keeps it in a field and in private SharedPreferences, where static
 * helpers read it from other components.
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

public class Podcast12460_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch in onHandleIntent; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD                         = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE                         = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND                       = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL                       = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.action.CANCEL";

    private static final String SHARED_PREFS                        = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager";
    /**
     * Preference key under which setStatus persists the PlaylistStatus name and readStatus reads
     * it back.
     */
    private static final String KEY_STATUS                          = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED           = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED            = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED         = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED       = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR                     = "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME                      = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS                        = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID                   = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID                  = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS             = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives a service instance; it is replaced on the worker thread
     * after a successful load or expand, and SAVE and EXPAND both read it.
     */
    private static Playlist sharedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread and never cleared, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander the worker thread is using; savePlaylist also reuses this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Podcast12460_PlaylistManager() {
        super("Podcast12460_PlaylistManager");
    }

    /**
     * A maxAge of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra the default of one day applies.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12460_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return SHARED_PREFS + ".";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The handler only ever writes a status; the worker thread runs one intent at a time,
            // so these branches never overlap.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in int arithmetic before
                // widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // An empty or absent filename fails at once with ERROR_LOADING and never builds a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checks the service flag, the loader, and also any expander left from an earlier
                // EXPAND on this instance; a cancelled loader returns null from loadPlaylist
                // without a status, so this is where CANCELLED_LOADING gets set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells receivers why nothing was loaded: NOT_FOUND, STALE or
                // ERROR_LOADING, as set in loadPlaylist.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is replaced before the broadcast so a receiver calling
                        // getSharedPlaylist sees the new playlist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports its own result, including ERROR_SAVING when no playlist has
                // been loaded.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = sharedPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                // An absent resource extra yields 0, which is passed to getStringArray unchanged.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the service flag is checked before expanding, since no expander for this
                // request exists yet.
                if (cancelled) {
                    fromCancellation(PlaylistStatus.CANCELLED_EXPANDING, null, playlistId);
                    return;
                }
                Playlist expandedPlaylist = fromExpander(pl, filesId, titlesId, descriptionsId, trackTypesId);
                // The expander is created inside fromExpander, so a cancel that arrives mid-build
                // is seen here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before sharedPlaylist is
                    // swapped.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // switch over loaded playlist with expanded playlist
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        // persist new playlist
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone and the write
        // is not cut short by the service being destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so
        // cancellation takes effect immediately rather than after queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still reaches the queue; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is stored in the field before loading so a CANCEL or onDestroy can mark it
     * cancelled while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist;
                // Time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled loader returns null with no status here; the caller's cancel
                    // check then sets CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long loaderAge = now - loader.timestamp;
                // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, the age
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE; maxAge 0 skips the test.
                if(maxAge > 0 && (loaderAge < 0 || loaderAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Builds a new playlist from four string-array resources. It keeps pl's id, name, title,
     * description and type.
     */
    private Playlist fromExpander(Playlist pl, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        // Storing the new expander in the field lets onStartCommand and onDestroy cancel it, and
        // lets the EXPAND branch check isCancelled afterwards.
        Playlist playlist = null;
        Resources res = getResources();
        if (res != null) {
            expander =  new Playlist.PlaylistExpander(pl.id, pl.name);
            if (expander != null) {
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] trackTypes = res.getStringArray(trackTypesId);
                expander.description = pl.description;
                expander.title = pl.title;
                expander.type = pl.type;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    /**
     * The null result is not used; the caller returns straight after.
     */
    private Playlist fromCancellation(PlaylistStatus status, String filename, String playlistId) {
        setStatus(status);
        broadcastError(filename, playlistId);
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field's loader with one wrapping the playlist to save, which is why
            // onDestroy skips cancelling the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the status name at the moment of the call, so setStatus must run first; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the status in the field used for broadcasts and persists it so the static readers
     * below see it from any component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs.
                editor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Podcast12460_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the service field, so they work when no
     * instance of the service exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf rejects any name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                String nameFromPrefs = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(nameFromPrefs);
            }
        }
        return result;
    }
}
