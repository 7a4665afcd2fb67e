/*
 * Runs playlist loading, expansion and saving as queued background jobs, one at a time, and
 * reports each outcome to the rest of the app as a local broadcast. Each job records its progress
 * in a status value that is held both in a field and in SharedPreferences, so the static query
 * methods can read it without a service instance. The playlist being worked on is kept in a static
 * field, shared between instances and with the caller. A load or expand sets it, and expand and
 * save read it, so one of those must run before the others. A cancel request is acted on as soon
 * as it arrives and marks the running loader or expander, which the worker thread then checks
 * after its step.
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

public class Podcast18278_PlaylistManager extends IntentService {

    /**
     * Prefix for the extra keys; the actions and broadcasts use the different prefix returned by
     * getActionPrefix.
     */
    static private final String BASE_ACTION = "com.mivorio.dev430593.app476307.PlaylistManager.";
    static private final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager";

    /**
     * Public, so code outside this class can build the same action and broadcast strings for its
     * intent filters.
     */
    public static String getActionPrefix() { return "com.mivorio.dev430593.app476307.Podcast18278.PlaylistManager."; }

    protected static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    protected static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    protected static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    protected static final String EXTRA_FILENAME = BASE_ACTION + "extra.FILENAME";
    protected static final String EXTRA_TITLES_RES_ID = BASE_ACTION + "extra.TITLES_RES_ID";
    protected static final String EXTRA_FILES_RES_ID = BASE_ACTION + "extra.FILES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_ACTION + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = BASE_ACTION + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_ID = BASE_ACTION + "extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = BASE_ACTION + "extra.STATUS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_ACTION + "extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = BASE_ACTION + "extra.MAX_AGE_MILLISECS";

    protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static protected final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance and stays readable through
     * getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    public Podcast18278_PlaylistManager() {
        super("Podcast18278_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18278_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * The cancelled path leaves the status as the caller set it, the failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistLoader loader = new PlaylistLoader();
        // Published before load() so that a cancel arriving on the main thread can set this
        // loader's state while it runs.
        this.loader = loader;

        if(null == this.loader) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Taken before load() so the age is measured from the moment the load began.
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);

            if(loader.isCancelled() || loader.hasFailed()) {
                if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: the load starts at 1,000,000 and the file's timestamp is 900,000, so the
            // age is 100,000 ms. That is within the 24-hour default of 86,400,000 ms, so the load
            // is fresh. A negative age means the timestamp lies in the future, and it is also
            // treated as stale.
            long ageMillis = loadStartTime - loader.timestamp;
            if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the new playlist here, before any broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the most recent job even after the service has
     * stopped. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(null != prefs && prefs.contains(PREF_STATUS)) {
            String playlistStatusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(playlistStatusString);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, which goes into broadcast extras, and the preference, which the static
     * queries read, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
     * broadcast before touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null == playlist || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the shared loader, so a cancel arriving during the save reaches this save
        // loader. onDestroy, however, leaves it alone while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if(null == loader) {
            return;
        }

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

    /**
     * These checks read the persisted status, so any component holding a Context can ask without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast method uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish; only a pending or running load is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(null != expander) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for one queued intent at a time, so the jobs never overlap.
        if(null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without the extra, a stored playlist older than 24 hours counts as stale;
            // createLoadIntent passes 0 to disable the check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

            if(null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after the load returns. A cancel flag, a cancelled loader or a cancelled
            // expander all report CANCELLED_LOADING instead of a loaded or not-loaded result.
            if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(null != playlist) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist set by an earlier load, expand or setCurrentPlaylist
            // call; without one it fails at once.
            final Playlist playlist = getCurrentPlaylist();
            if(null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // The ids default to 0, which is not a valid resource, so the caller must supply all
            // four.
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            // Saving is skipped when the filename is empty; expanding doesn't have to write to a file.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty check, so the flag alone decides. savePlaylist then
            // rejects the null name with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist, and then call out to see if we want to save the resulting expanded playlist.
            Playlist expandedPlaylist = null;

            // A cancel that came before this point stops the job before any resources are read.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if(null != playlist) {
                // Unpack the flat list resources into the playlist
                final Resources resources = getResources();
                if(null != resources) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it while
                    // addTracks and build run.
                    expander = new PlaylistExpander(playlist.id, playlist.title);

                    if(null != expander) {
                        // The four arrays are handed to addTracks in this order: files, titles,
                        // descriptions, then track types.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the source playlist's metadata so the expanded playlist keeps it.
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expander.link = playlist.link;

                        expandedPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Catches a cancel that arrived during build, even when build still returned a
            // playlist.
            if(null != expander && expander.isCancelled()) {
                // Expansion was canceled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Order matters here. The status becomes EXPANDED, AudioService is told, then the
            // broadcast makes this the current playlist, and only then is it saved.
            if(null != expandedPlaylist) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                broadcastPlaylistExpanded(expandedPlaylist, filename);

                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Expanding the playlist failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves the shared current playlist. If no load or expand has set one, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed, such as ERROR_LOADING or
        // CANCELLED_EXPANDING. The filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(null == playlist) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so a receiver that calls getCurrentPlaylist sees the playlist that
        // was just loaded.
        setCurrentPlaylist(playlist);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status says why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING, as set in
        // loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        if(null == playlist) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Makes the expanded playlist current, so a later ACTION_SAVE saves the expanded version.
        setCurrentPlaylist(playlist);

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
        // reach a job that onHandleIntent is still running. stopSelf() then stops the service, and
        // onDestroy cancels whatever is still pending.
        if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(null != loader) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if(null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
