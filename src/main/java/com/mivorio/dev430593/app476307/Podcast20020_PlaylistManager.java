/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time and branching on its action in onHandleIntent. Every status change goes through
 * setStatus, which also writes it to a SharedPreferences file, so the static getStatus and is*
 * helpers can read it from any component. Results reach listeners as local broadcasts whose
 * actions are BASE_NAME plus a suffix. The working playlist lives in a static field shared across
 * service instances, so an expand or save needs an earlier successful load or setCurrentPlaylist.
 * A cancel intent is intercepted in onStartCommand, which sets flags that the worker checks
 * between steps.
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

public class Podcast20020_PlaylistManager extends IntentService {

    /**
     * BASE_NAME ends in a dot and prefixes broadcast actions and two of the action constants;
     * PREFS_NAME is the same text without the dot and names the preferences file holding the
     * status.
     */
    private static final String BASE_NAME = "com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is what later EXPAND and SAVE
     * intents work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile so onStartCommand and onDestroy on the main thread see the loader or expander the
     * worker is using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;

    /**
     * Putting 0 as the max age turns off the staleness test in loadPlaylist, which only applies
     * when the age limit is above 0, so any file that loads is accepted.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    public Podcast20020_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast20020_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a playlist only in the FRESH case; in every other case it returns null and leaves a
     * status for onHandleIntent to broadcast. AudioService is notified before the caller's
     * broadcast goes out.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // The time is taken before the load, so the time the load itself takes is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancellation no status is set here, so the caller's LOADING remains.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // With the one-day default of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the status becomes STALE without reading.
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    long ageLoaded = now - this.loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (ageLoaded < 0 || ageLoaded > maxAgeMilliSecs)) {
                        status = PlaylistStatus.STALE;
                        this.setStatus(status);
                    } else {
                        playlist = this.loader.read(this);
                        status = PlaylistStatus.FRESH;
                        this.setStatus(status);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                this.setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                this.setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored value, not the instance field, so it works without a running service and
     * returns UNKNOWN when no status was ever written. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPrefsName() {
        return (BASE_NAME);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE intents will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success it
     * returns early, so the error path below runs only when validation fails or the save throws
     * IOException.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * broadcastError reads the field set here, so the status must be set before each error
     * broadcast.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatusPref(KEY_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BASE_NAME + ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * the broadcast that follows.
     */
    private void putStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BASE_NAME + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the expander is running or not
     *
     * @param context The ContextWrapper we are checking under.
     * @return {@code true} if the expander is running, otherwise {@code false}.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other helpers it reads the stored status; onCreate does not reset it, so a value
     * left by an earlier run is still returned.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast in onHandleIntent uses it, and onCreate always runs
        // before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save in progress is not marked cancelled;
        // a running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
                // including the empty-filename failure until it is overwritten.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 is 86,400,000, which fits in an int and is widened to long; this
                // default applies only when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                final Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);

                    return;
                } else {
                    playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                }

                // Checked before the null test so a cancelled load reports CANCELLED_LOADING even
                // if a playlist was read. cancelRequested is never cleared, so later loads handled
                // by this instance also take this branch.
                if (this.cancelRequested || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    final PlaylistStatus status = this.status;
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(BASE_NAME + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_STATUS, status.name());
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(bcIntent);
                } else {
                    if (playlist != null) {
                        final Intent bcIntent = new Intent();

                        bcIntent.setAction(BASE_NAME + ACTION_BROADCAST_PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        Podcast20020_PlaylistManager.currentPlaylist = playlist;
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding starts from whatever currentPlaylist holds; a null one leads to
                // ERROR_EXPANDING with no playlist id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Podcast20020_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                final String id;
                if (playlist != null) {
                    id = playlist.id;

                    // Callers must pass all four array ids, because 0 is not a valid resource id
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and "".equals(null) is false, so resave still
                    // follows the boolean extra; savePlaylist then reports ERROR_SAVING for the
                    // null name. Only an empty filename blocks the resave.
                    final boolean resave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's id, title and metadata,
                            // then adds tracks from the four parallel resource arrays before
                            // building the expanded playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.genre = playlist.genre;
                                this.expander.link = playlist.link;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel can arrive while addTracks is running, so the expander is checked
                    // again after building and the result is dropped.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast, and
                        // currentPlaylist is replaced before receivers hear about it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BASE_NAME + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast20020_PlaylistManager.currentPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(bcIntent);
                        }
                        // The resave overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING,
                        // so the stored status ends as the save result.
                        if (resave)
                            this.savePlaylist(expandedPlaylist, filename);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or replaces it with
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Podcast20020_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while the worker
        // may still be busy, so cancellation takes effect here instead of waiting in the queue.
        // The cancel intent is still passed to super, and when it reaches onHandleIntent it does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences.
     */
    public final static String KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = BASE_NAME + "action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = BASE_NAME + "action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.action.CANCEL";

    /**
     * These are suffixes; the sent action is BASE_NAME plus the suffix, so receivers must register
     * the prefixed form.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long; a value of 0 or less disables the staleness test in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
