/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a named file through a
 * PlaylistLoader, checks its age against a limit, and keeps the result in a static field. An
 * expand builds a playlist from four string-array resources plus that playlist's metadata,
 * replaces the static field, and may then save it. A save writes the static playlist to a file.
 * Each status change is stored both in a field and in private SharedPreferences, so static helpers
 * can query progress without a service instance, and a cancel intent caught in onStartCommand
 * marks the current loader and expander as cancelled.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast12457_PlaylistManager extends IntentService {

    /**
     * Static so the playlist survives between service instances, since IntentService stops itself
     * once its queue is empty; load and expand replace it, save reads it, and other code reaches
     * it through the accessors below.
     */
    private static Playlist loadedPlaylist;

    /**
     * Current loader for either a load or a save; volatile because the worker thread assigns it
     * while onStartCommand and onDestroy on the main thread mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Mirrors the last value written to preferences; broadcasts copy its name into EXTRA_STATUS,
     * so the failure status must be set before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; onHandleIntent checks it after a load and before building an
     * expanded playlist.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast12457_PlaylistManager() {
        super("Podcast12457_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
     * readable file counts as FRESH; a load intent without this extra falls back to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the load
     * was cancelled, the status stays at whatever the caller last set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Read before the load so the age is measured from when the request began, not
                // after the file I/O.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A maxAge of 0 or less accepts any timestamp. Otherwise, with maxAge
                    // 86,400,000 (one day) and a timestamp 90,000,000 ms before now, age is
                    // 90,000,000, above the limit, so the status becomes STALE and null is
                    // returned; a timestamp later than now gives a negative age and is STALE too.
                    if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected before any loader is created;
        // for a null filename the error broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from a load, so a later cancel request acts on this save
        // loader; onDestroy leaves it alone while the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends ERROR with the current status name; load and save paths pass a filename and expand
     * paths pass a playlist id, each added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcast.ERROR);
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

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored preference in step; this is the only place the field changes
     * after construction.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    /**
     * Lets other components read progress without a service instance; UNKNOWN is returned when
     * nothing has been stored yet. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus
                        .valueOf(prefs.getString(PREF_STATUS,
                                PlaylistStatus.UNKNOWN
                                        .name()));
            }
        }
        return status;
    }

    /**
     * commit writes synchronously, so the preference holds the new status before the next step
     * runs; its boolean result is not checked.
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * These helpers judge progress only from the stored preference, so a status left at LOADING,
     * SAVING or EXPANDING by a process that stopped mid-task still reads as in progress.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the last playlist a load or expand produced, or whatever setLoadedPlaylist stored;
     * null until one of these has happened.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process; the manager must exist before
        // onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so destroying the service
        // does not flag a save in progress; the expander is cancelled whenever it is still running
        // or pending.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of three flags counts as cancelled: the service-wide flag from
                    // onStartCommand, the loader's own state, or an expander left in the field by
                    // an earlier expand request.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction(broadcast.PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on success, so a failed or
                                // stale load leaves the previous one in place for later saves.
                                loadedPlaylist = playlist;
                                bcast.putExtra(EXTRA_FILENAME, filename);
                                bcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(bcast);
                            }
                        }
                        else {
                            Intent bcast = new Intent();
                            bcast.setAction(broadcast.PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell the reason apart, such as STALE,
                            // NOT_FOUND or ERROR_LOADING set by loadPlaylist.
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Local copy taken once, so error broadcasts carry the source playlist's id even
                // after the static field is replaced with the expanded one.
                final Playlist loadedPlaylist = Podcast12457_PlaylistManager.loadedPlaylist;
                Playlist webPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                if (loadedPlaylist != null) {
                    // A missing resource id defaults to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and this method
                    // does not catch it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the EXTRA_SAVE_AFTER_EXPANDING flag and a
                    // filename other than "". A null filename passes this test, but savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean itemsValid = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = loadedPlaylist.artist;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.album = loadedPlaylist.album;
                                expander.copyright = loadedPlaylist.copyright;
                                webPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building because onStartCommand can cancel the expander from
                    // the main thread while addTracks or build is running.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                    else if (webPlaylist != null) {
                        // EXPANDED is stored and AudioService notified before the broadcast, and
                        // the static playlist is replaced so a later ACTION_SAVE writes the
                        // expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(webPlaylist);
                        if (webPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(broadcast.PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast12457_PlaylistManager.loadedPlaylist = webPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, webPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        if (itemsValid) {
                            savePlaylist(webPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist takes the static playlist, which is null until a load or expand
                // succeeds or setLoadedPlaylist stores one; null leads to ERROR_SAVING and an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request; the cancel intent is still passed
        // to super and later reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, after which onDestroy repeats its cancel
            // checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Name of the SharedPreferences file holding the status; readStatus and writeStatusPref must
     * both use it.
     */
    private static final String NAME =
            "com.mivorio.dev430593.app476307" + ".Podcast12457.PlaylistManager";
    /**
     * Shared prefix of request and broadcast actions; getActionPrefix exposes it so receivers can
     * match actions such as ACTION_PREFIX + "broadcast.ERROR".
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev430593.app476307" + ".Podcast12457.PlaylistManager.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use the ".PlaylistManager." namespace rather than the Podcast12457 one used by
     * the actions; sender and receiver must use the same constant.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev430593.app476307" + ".PlaylistManager."
                    + "extra.PLAYLIST_ID";

    /**
     * Single key under NAME holding a PlaylistStatus constant name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions of the local broadcasts this service sends; interface fields are implicitly public,
     * static and final, so the modifiers here add nothing.
     */
    private interface broadcast {
        public static final String PLAYLIST_LOADED = ACTION_PREFIX
                + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX
                + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = ACTION_PREFIX
                + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = ACTION_PREFIX
                + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = ACTION_PREFIX
                + "broadcast.ERROR";
    }

}
