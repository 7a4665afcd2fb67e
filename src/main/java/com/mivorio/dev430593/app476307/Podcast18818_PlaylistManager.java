/*
 * Runs playlist jobs one at a time on a background worker thread: it loads a saved playlist file
 * under an age limit, expands the loaded playlist with tracks taken from string-array resources,
 * and saves a playlist to a file. Each job records its progress in a status that is held in a
 * volatile field and also written to private shared preferences, so the static query methods can
 * read it from any context. The last loaded or expanded playlist is kept in a static field and
 * handed to AudioService. Results go out as local broadcasts carrying a filename, a playlist id or
 * a status name. Cancellation arrives through onStartCommand on the main thread and flags the
 * loader, the expander and the cancelled field, which the worker checks between steps.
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

/**
 * Queued intents reach onHandleIntent one at a time in arrival order; ACTION_CANCEL is the only
 * action acted on before it is queued.
 */
public class Podcast18818_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.action.EXPAND";

    /**
     * The same filename extra is the source for a load, the target for a save, and the filename
     * echoed back in result broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";


    /**
     * Zero means no limit only because loadPlaylist treats any max age of 0 or less as unlimited.
     */
    static final long INFINITE_MAX_AGE_MILLISECS = 0;
    /**
     * 24*60*60*1000 = 86,400,000 ms; this fits in int arithmetic before it is widened to long.
     */
    static final long ONE_DAY_MAX_AGE_MILLISECS = INFINITE_MAX_AGE_MILLISECS + 24*60*60*1000;
    /**
     * Applies when a load intent has no max-age extra; createLoadIntent always supplies 0 instead.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = ONE_DAY_MAX_AGE_MILLISECS;
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Holds the same text as the literal key that getStatus reads, so the stored status and the
     * read status stay in step.
     */
    static final String STATUS_KEY = "STATUS";
    public static final String PREF_KEY_PREFIX = "com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager";
    static final String PREFERENCES_NAME = PREF_KEY_PREFIX;

    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile makes the
     * latest value visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save. onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread while a job may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once true, it stays true for this service instance, so any later load or expand queued to
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; it is set by the loaded and expanded
     * broadcasts and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    public Podcast18818_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast18818_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that loads a saved playlist regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18818_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, INFINITE_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
     * load leaves the status unchanged. Example: with a one-day max age and a file
     * timestamp 25 h old, age 90,000,000 > 86,400,000 gives STALE. A timestamp in the future gives
     * a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // This local shadows the static field; the static copy changes only when
        // broadcastPlaylistLoaded runs.
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taking the time before the load means time spent reading the file does not add
                // to the computed age.
                long creationTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = creationTime - playlistFile.timestamp;
                    // Example: with the one-day default and a file 2 h old, age 7,200,000 <=
                    // 86,400,000 gives FRESH; with a max age of 0 the age is never checked.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loadedPlaylist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here on the worker thread, before any
                        // broadcast is sent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With no stored key, for example before any job has run, the result is UNKNOWN; a stored
        // string must match a PlaylistStatus name for valueOf to succeed.
        if (storage != null && storage.contains("STATUS")) {
            status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Podcast18818_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
	    // Every broadcast helper uses this manager, so broadcasts work only after onCreate has
	    // run.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status queries report
                // loading for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the job as ERROR_LOADING; the error broadcast then
                // carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any of the three sources replaces whatever status loadPlaylist
                    // set with CANCELLED_LOADING, even if a playlist was read and handed to
                    // AudioService.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // A null result that was not cancelled carries STALE, NOT_FOUND or
                            // ERROR_LOADING in its status extra.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works only on the static loaded playlist; without one it fails at once
                // with neither a filename nor an id in the broadcast.
                Playlist sourcePlaylist = getLoadedPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
	            // The id is captured now so that the cancellation and error broadcasts below can
	            // name the source playlist.
	            String playlistId = sourcePlaylist.id;
                // Each id defaults to 0 when its extra is missing; each must name a string-array
                // resource for getStringArray to return it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // Saving is requested only when the filename is not the empty string, and the flag
                // defaults to false.
                if (!"".equals(saveToFilename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // This checks for a cancel that arrived before expansion started, so no expander
                // is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // addTracks or build is running.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] audioFiles = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            // Description, image, author and link come from the source; the id and
                            // title go through the constructor.
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.link = sourcePlaylist.link;
                            // The four arrays are passed in the same order, so the files, titles,
                            // descriptions and types at each index describe one track.
                            playlist = expander.addTracks(audioFiles, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel during expansion wins over a non-null result, so the built playlist is
                // neither broadcast nor saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which the broadcast also carries
                    // and stores.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // The save runs after the expanded broadcast and replaces EXPANDED with SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, saveToFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The static playlist is saved; when it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist loaded = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loaded, filename);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The static playlist is set before sending because LocalBroadcastManager delivers later
	    // on the main thread, and receivers calling getLoadedPlaylist then see this playlist.
	    setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read at send time, so every caller sets the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory and the persisted status in step; the static query methods read only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus valueToStore) {
        SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(key, valueToStore.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to its next step.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job
        // already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super still queues the cancel intent afterward; onHandleIntent takes no action for
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // flag a save in progress.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // A null playlist or a null or empty filename ends the save as ERROR_SAVING without
        // touching any file.
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means the cancel paths in onStartCommand and onDestroy now act on
        // this saving loader.
        playlistFile = new Playlist.PlaylistLoader(toSave);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any context whether or not a service instance
     * exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING as loading, so it returns true during both load and expand jobs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the prefix with a trailing dot added, for building preference keys under this
     * prefix.
     */
    public static String getPrefKeyPrefix() {
        return PREF_KEY_PREFIX + ".";
    }
}
