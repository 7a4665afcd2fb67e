/*
 * Runs playlist load, expand and save jobs as an IntentService. LOAD, EXPAND and SAVE intents are
 * queued and handled one at a time on a worker thread in onHandleIntent, while a CANCEL intent is
 * acted on at once in onStartCommand by flagging the running loader or expander. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static helpers without holding the service. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. The static currentPlaylist is set by a
 * successful load or expand, and later EXPAND and SAVE intents work on it.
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

public class Podcast12456_PlaylistManager extends IntentService {
    /**
     * Preference file and key under which setStatus stores the status name and from which
     * getStatus reads it back.
     */
    private static final String PREFS = "com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Age limit used when a LOAD intent has no max-age extra: 24 hours in milliseconds (24 × 60 ×
     * 60 × 1000).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance. It is the playlist that EXPAND and SAVE act
     * on, and it is replaced only by broadcastPlaylistLoaded, broadcastPlaylistExpanded or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Hold the job now running so that a cancel arriving on the main thread can reach it. Each new
     * load or save replaces playlistIo, and each expand replaces expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistIo;

    private LocalBroadcastManager broadcastManager;

    public Podcast12456_PlaylistManager() {
        super("Podcast12456_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while the worker is busy, so a cancel takes
        // effect here instead of waiting in the queue behind the job it should stop.
        if (intent != null) {
            // Cancel any load/expand/save operation currently in progress and stop the service.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still passed on and queued, CANCEL included, and onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra falls back to the 24-hour default. createLoadIntent always sends
                // 0, which loadPlaylist treats as no age limit.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // Null and empty names both fail before any file access. When the name was null,
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for a stale, missing, failed or cancelled file. The status set
                // inside tells which case it was, and broadcastPlaylistNotLoaded forwards that
                // status.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancelled or interrupted load is reported as cancelled.
                if (cancelled
                        || (playlistIo != null && playlistIo.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // This overrides whatever status loadPlaylist set, FRESH included. A playlist
                    // read just before the cancel is then neither broadcast as loaded nor made
                    // current, although AudioService has already been given it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so the whole expand works on one playlist even if setCurrentPlaylist
                // replaces currentPlaylist meanwhile.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;
                // The four ids name string-array resources that are read in parallel. Callers need
                // to supply all of them, because a missing extra leaves 0, which is not a valid
                // resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty. A null filename
                // passes this test (flag true with no filename extra gives true) and then ends
                // inside savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Checked once before building. A cancel that arrives later is seen through
                // expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            // The source playlist's author, image, description and link are copied
                            // onto the expander, so the built playlist keeps them alongside the
                            // tracks added from the resource arrays.
                            String[] illuminateFilenames = resources.getStringArray(filesResId);
                            String[] illuminateTitles = resources.getStringArray(titlesResId);
                            String[] illuminateDescriptions = resources.getStringArray(descriptionsResId);
                            String[] illuminateTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.description = playlistToExpand.description;
                            expander.link = playlistToExpand.link;
                            expandedPlaylist = expander.addTracks(illuminateFilenames, illuminateTitles,
                                    illuminateDescriptions, illuminateTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist.
                    // broadcastPlaylistExpanded then makes the expanded one current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }

                    // Runs on the same worker thread after the broadcast, so the save uses the
                    // expanded playlist and its status replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last successful load or expand made current. If there is none
                // yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Rejects a missing playlist or filename before any loader is created, leaving playlistIo
        // as it was.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again so that an expand followed by a save moves from EXPANDED to SAVING, which
        // onDestroy checks before cancelling the loader.
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistIo == null) {
            return;
        }
        // Only IOException becomes ERROR_SAVING. On success the method returns early, so the error
        // lines below run only after a caught exception.
        try {
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Creates a fresh loader and stores it in playlistIo so a cancel can reach it, then loads the
     * file and returns the playlist only when it is fresh enough. Every other outcome returns null
     * with the reason in status. A load that was cancelled without failing leaves status at
     * LOADING for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The time is taken before load, so the file's age is measured from when this
                // request began.
                long t = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !this.playlistIo.hasFailed()) {
                    long age = t - playlistIo.timestamp;
                    // A maxAge of 0 or below disables the check. Example with the default: t =
                    // 100,000,000 and timestamp = 20,000,000 give an age of 80,000,000, within
                    // 86,400,000, so the result is FRESH. A timestamp later than t gives a
                    // negative age and STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch sits ahead of the IOException one because FileNotFoundException is
                // its subclass, so a missing file is reported as NOT_FOUND rather than as a load
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist becomes current here, so the expand path depends on this broadcast
        // step to update currentPlaylist.
        Podcast12456_PlaylistManager.currentPlaylist = expandedPlaylist;

        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Static field written through this. As with expansion, the loaded playlist becomes
        // current only on this success path.
        this.currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes to both places. The field feeds broadcast extras and onDestroy, and
     * the preferences feed the static helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void saveStatusPref(String prefId, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefId, newStatus.name());
                // commit writes synchronously on the calling thread, so the stored status is in
                // place before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * The status name in the extras lets receivers tell the cancel, not-found and error cases
     * apart. Filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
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

    @Override
    public void onDestroy() {
        // A loader running a save is left alone, so the file write is not flagged cancelled when
        // the service stops. Any other pending or running load is marked cancelled, and a pending
        // or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null &&
                    (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reads the last status persisted by setStatus and defaults to UNKNOWN when none has been
     * stored. It works from any ContextWrapper, so callers need no reference to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Like the two helpers below, this re-reads the preferences on every call instead of asking a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Podcast12456_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Podcast12456_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Podcast12456_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static access to the shared playlist. Whatever is set here is what the next EXPAND or SAVE
     * intent uses.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast12456_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Load intents built here pass a max age of 0, so loadPlaylist accepts the saved file whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12456_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Exposed so receivers can build filters for the broadcast actions, each of which is
     * ACTION_PREFIX plus "broadcast." and a name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
