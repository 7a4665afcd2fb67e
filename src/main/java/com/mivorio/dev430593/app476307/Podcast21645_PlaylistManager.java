/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Callers start the service with an action intent.
 * onHandleIntent dispatches on that action: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and expansion builds a new playlist with a Playlist.PlaylistExpander
 * from string-array resources. The static currentPlaylist ties the steps together, because a
 * successful load or expand sets it and a later expand or save reads it, so a playlist must be
 * current before either of those. Every state change goes through setStatus, which also persists
 * the status so the static helpers can query it from any context.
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
 * {@link IntentService} subclass for loading, expanding and saving
 * playlists in the background.
 */
public class Podcast21645_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent dispatches on; ACTION_CANCEL is also acted on early, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to listeners; each carries CATEGORY_DEFAULT, and
     * the ERROR and NOT_LOADED broadcasts also carry the status name under EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for requests and replies; only the expand action reads the four *_RES_ID extras,
     * each a string-array resource id.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the last status name, shared between the running service
     * and the static query methods.
     */
    private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and can be read or replaced through the
     * accessors at the end; a successful load or expand writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses the same fields on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status; getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * All broadcasts go through this manager, so they are delivered only within the app's own
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast21645_PlaylistManager() {
        super("Podcast21645_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be ready before any intent is handled; onCreate runs before the first
        // onStartCommand.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for the saving loader, so during SAVING that loader
        // is not marked cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * ACTION_CANCEL intents stop any running work right away instead of
     * waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel flags reach the
        // worker thread while it is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and later reaches
                // onHandleIntent, where its branch does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that starts the service to load the playlist stored in
     * <code>filename</code>. Service broadcasts whether load succeeds or fails. <code>filename</code> is
     * made available to any listeners. Matching <code>playlistId</code> is broadcast on success.
     *
     * @param context  The context used to address the service.
     * @param filename The name of the file containing the playlist.
     * @return The load intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21645_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 loads the playlist regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Handles load, expand, save and cancel requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any check, so isLoadingOrExpanding reports true
                // for as long as the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra falls back to one day; createLoadIntent always sets
                // 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns: the cancel flag, or a cancelled loader
                    // or expander, turns any result into CANCELLED_LOADING, and a loaded playlist
                    // is then dropped without becoming current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        // Broadcast failure (and original request)
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status shows why nothing was returned: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);

                    } else if (playlist != null) {
                        // Broadcast success and include the playlistId (and original request)
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a fresh load replaces the shared playlist; a stale, missing or
                        // failed load leaves the previous one in place.
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so the expansion works on one snapshot even if
                // setCurrentPlaylist is called meanwhile.
                Playlist curPlaylist = currentPlaylist;
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = curPlaylist.id;
                // All four ids default to 0, so the caller must supply each one for getStringArray
                // to find an array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when asked to and the filename is not empty; a null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;

                } else if (curPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander is seeded with the current playlist's id and name, and the
                        // lines below copy its title, author, description and image URL.
                        expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrsResId);
                            String[] types = resources.getStringArray(trackTypeResId);

                            expander.title = curPlaylist.title;
                            expander.author = curPlaylist.author;
                            expander.description = curPlaylist.description;
                            expander.imageUrl = curPlaylist.imageUrl;
                            // The four arrays are passed in the same order as their resource ids;
                            // addTracks decides how their entries pair up.
                            playlist = expander.addTracks(files, titles, descrs, types).build();
                        }
                    }
                }

                // Cancellation takes precedence over a built playlist, so a cancelled expansion is
                // neither published nor saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast is sent and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Broadcast success and include the playlistId
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so listeners see the expansion
                    // first and then a saved or error broadcast.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Tasks should have already been cancelled in onStartCommand().
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // "".endsWith(filename) is true only for an empty filename, so this branch catches a
        // missing playlist, a null filename or an empty one.
        if (playlist == null || filename == null || "".endsWith(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader wraps the playlist and goes into the same field that loading uses,
            // which is why onDestroy checks for SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The in-memory field and the preference change together; commit writes synchronously on the
     * calling thread, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance; with
     * no stored key it returns UNKNOWN. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXTRA_STATUS carries the status set just before the call, which tells listeners which step
     * failed; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error (and original request)
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast success (and original request)
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Returns a playlist only when the load succeeds and the playlist is young enough. Every other
     * outcome returns null, with the status set to ERROR_LOADING, STALE or NOT_FOUND, or left at
     * LOADING on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment the load starts, not from when it finishes.
                long loadStartMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()) {
                    // cancelled
                } else if (loader.hasFailed()) {
                    // error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // This value is the stored playlist's age. For example, a timestamp 3,600,000
                    // ms before the load start gives 3,600,000, which passes the default limit of
                    // 86,400,000. A timestamp later than the start gives a negative value, which
                    // counts as stale unless maxAgeMillis is 0 or less.
                    long loadRunMillis = loadStartMillis - loader.timestamp;
                    if (maxAgeMillis <= 0 || (loadRunMillis >= 0 && loadRunMillis <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent broadcasts the
                        // load.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist is older than the allowed max age; return null.
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it,
                // which gives a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Returns true if the stored status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /*
     * Returns true if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean result = false;

        // Like the other two helpers, this reads only the persisted status, which stays stored
        // after the service stops.
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /*
     * Returns true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * These accessors expose the shared static playlist; setCurrentPlaylist lets a caller supply
     * the playlist that a later expand or save will use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast21645_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Common prefix of the action and broadcast strings; the EXTRA_ keys use a different prefix
     * without the Podcast21645 segment, so it does not match them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.";
    }
}
