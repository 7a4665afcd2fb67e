/*
 * Runs playlist loading, expanding and saving as queued background jobs, one intent at a time, and
 * reports each outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE or CANCEL
 * actions; onHandleIntent dispatches them to loadPlaylist, a PlaylistExpander build, or
 * savePlaylist. The playlist in use lives in a static field shared with the rest of the app and
 * with AudioService. Each step records a PlaylistStatus both in a volatile field, which broadcasts
 * copy into their extras, and in private SharedPreferences, which other components query through
 * the static is... helpers.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev430593.app476307.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app476307.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12459_PlaylistManager extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so one playlist is shared by every instance and by callers of getCurrentPlaylist; it
     * is replaced just before the loaded or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds whichever loader ran last: loadPlaylist and savePlaylist each replace it. It is
     * volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread sets it.
     */
    volatile private PlaylistLoader playlistLoader;

    volatile private PlaylistExpander playlistExpander;

    /**
     * Name of the SharedPreferences file that holds the persisted status.
     */
    private static final String WORK_DIR = "com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager";
    private static final String ACTIONS_PREFIX = "com.mivorio.dev430593.app476307.Podcast12459.PlaylistManager.";
    private static final String EXTRAS_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager.";

    /*broadcasts*/
    private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /*extras*/
    private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /*status*/
    static private final String STATUS_PREF = "STATUS";

    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; used as the max age when a LOAD intent carries
     * no max-age extra.
     */
    private static final int FILE_MAX_AGE_DAY = 60 * 60 * 24 * 1000;

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker thread; no line in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Written only through setStatus, so it always matches the last value persisted by this
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static public String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    /**
     * EXPANDING counts as loading too, so this is true for either background step.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Podcast12459_PlaylistManager() {
        super("Podcast12459_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, playlistLoader is the one savePlaylist created, so its state is left
        // alone; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: with a max age of 86,400,000 and a file stamped two days before now, the age
            // of 172,800,000 exceeds the limit, loadPlaylist sets STALE and returns null, and a
            // not-loaded broadcast carrying STALE goes out.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, FILE_MAX_AGE_DAY);
                // An empty or missing filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived at any point during the load wins over the result, so
                    // even a successfully read playlist is not broadcast as loaded.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND: rebuilds the current playlist from four parallel string-array resources,
                // keeping its id and name.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = current.id;
                    // The ids default to 0, which is not a valid resource, so getStringArray
                    // throws unless the intent carries all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel already received returns early, before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else {
                        Resources r = getResources();
                        if (r == null) {
                            playlist = null;
                        } else {
                            playlistExpander = new PlaylistExpander(current.id,
                                current.name);
                            if (playlistExpander == null) {
                                playlist = null;
                            } else {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while building,
                    // which overrides a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced inside broadcastPlaylistExpanded before receivers see it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist reports an error if none
                // is set or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*cancelling is handled in onStartCommand*/
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored enum name is turned
     * back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(WORK_DIR, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist; 
    }

    /**
     * Takes the current time before loading, then compares it with the loader's timestamp. A max
     * age of 0 or less skips the check entirely, so createLoadIntent's 0 always accepts the file;
     * a negative age, meaning a timestamp after now, counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is read and handed to AudioService; a stale one leaves
                        // the result null.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        /*passing the loaded playlist to the audio service*/
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Both success and failure end in a broadcast; on success the method returns early so the
     * shared error path below runs only when the loader throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistLoader here means a later cancel or onDestroy acts on this saver
            // and not on an earlier loader.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Must run before any broadcast, since the broadcast methods copy the status field into their
     * extras.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    /**
     * Sets currentPlaylist before sending, so a receiver calling getCurrentPlaylist gets the
     * playlist named in the broadcast.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i  = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Carries the status, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
     * nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i  = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i  = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Filename and playlist id are added only when known; EXPAND errors pass null for the
     * filename, LOAD and SAVE errors pass null for the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(WORK_DIR, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the following
                // broadcast is sent and a receiver calling readStatus sees it.
                e.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which turns the age
     * check in loadPlaylist off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final long maxAgeMillis = 0;

        Intent i = new Intent(ACTION_LOAD, null, context, Podcast12459_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, maxAgeMillis);

        return i;
    }

}
