/*
 * Loads a playlist file, builds an expanded playlist from string-array resources and saves
 * playlists, reporting each result through local broadcasts. Requests arrive as intents that the
 * IntentService queues and runs one at a time on its worker thread in onHandleIntent. Each stage
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components read progress through the static getStatus helpers. The loaded or expanded playlist
 * is kept in a static field that expand and save read, and it is also handed to AudioService. A
 * cancel intent is caught in onStartCommand on the main thread, which sets a flag and cancels the
 * current loader and expander so that the worker notices on its next check.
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

public class Podcast20739_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or saver for the current operation; each load and save replaces it.
     * onStartCommand and onDestroy set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Created anew for each expand request and left in place afterwards, so a cancelled expander
     * still counts as a cancel in later load checks.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true in this class, so after one cancel every later load or expand handled
     * by this instance reports a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across service instances. It is replaced after a successful load or
     * expand and is read by expand and save.
     */
    private static Playlist currentPlaylist;

    static final String BROADCAST_PACKAGE = "com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PACKAGE + "ERROR";

    static final String EXTRA_PACKAGE = "com.mivorio.dev430593.app476307.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PACKAGE + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PACKAGE + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "PLAYLIST_ID";

    private static final String ACTION_PACKAGE = "com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PACKAGE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PACKAGE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PACKAGE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PACKAGE + "CANCEL";
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 1000 * 86,400 = 86,400,000 ms, one day; used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * (60 * 60 * 24);


    public Podcast20739_PlaylistManager() {
        super("Podcast20739_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because only a positive maxAge
     * is compared against the file's age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20739_PlaylistManager.class);
        intent.putExtra(Podcast20739_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Podcast20739_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file, finds no file or hits an
     * IO error. Cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Cancelled or failed, so there is nothing to use.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, a timestamp 10,000 ms before now gives an age of 10000, which
                    // is fresh under the one-day default. A timestamp later than now gives a
                    // negative age, which counts as stale.
                    long age = now - playlistFile.timestamp;
                    // If the file is too old, don't load it.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is read only after the age check passes, and AudioService is
                        // told before onHandleIntent broadcasts the result.
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Playlist file not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // There was a problem reading the playlist file.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and falls back to UNKNOWN when none is stored.
     * Enum valueOf throws IllegalArgumentException if the stored string matches no constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gives the preferences name followed by a dot.
     */
    public static String getPackagePrefix() {
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    /**
     * Moves the status through SAVING to SAVED or ERROR_SAVING, and sends either a saved broadcast
     * or an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            // We don't have a playlist or filename, so treat it as an error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * The field is updated before the preference, so broadcastError, which reads the field, always
     * sends the newest status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread; its boolean result is ignored.
     */
    private void putStatusPref(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which is why every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in onHandleIntent and the save and error helpers goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so shutting down does not interrupt a save in progress.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                playlistFile.isRunning()) {
            // Cancel the playlist file work unless a save is in progress.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            // The playlist is being expanded, so cancel it.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoading is true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the one-day default applies; intents from
                // createLoadIntent pass 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked after loadPlaylist returns. A cancel flag, a
                    // cancelled loader or an expander left cancelled by an earlier expand all turn
                    // the result into CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        // playlist is non-null only when loadPlaylist reached FRESH. On a null
                        // result, loadPlaylist has already stored the reason that the NOT_LOADED
                        // broadcast carries.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else if (playlist == null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the shared static field once, so the rest of the expand works on one
                // playlist even if another caller replaces it.
                Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = tempPlaylist.id;
                    // A missing extra gives 0, which is not a resource ID that getStringArray can
                    // resolve, so callers must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanded = !"".equals(expandedPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked once before any resources are read; a cancel that
                    // arrives during addTracks is detected through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    } else if (tempPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The four arrays are handed to addTracks as they are read, and
                                // build produces the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the audio service that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save
                            // request writes the expanded version.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves on from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanded) {
                            savePlaylist(playlist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If no playlist has been loaded or expanded,
                // currentPlaylist is null and the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
     * work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Flag the cancel so that running and queued loading,
                // expanding etc. get cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and expander again before
                // the service goes away.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to super to be queued; a cancel does
        // nothing once it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
