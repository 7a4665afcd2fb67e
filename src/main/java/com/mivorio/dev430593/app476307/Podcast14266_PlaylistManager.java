/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * to the rest of the app through local broadcasts. Each request is an intent whose action selects
 * the work; onHandleIntent processes them one at a time on the worker thread, while a cancel
 * intent is caught earlier in onStartCommand so it can stop work already in progress. Progress is
 * kept as a PlaylistStatus, both in a field and in shared preferences, so other components can
 * query it through the static helpers without a reference to the service. The static
 * currentPlaylist is the shared result: loading and expanding replace it just before broadcasting,
 * and saving and expanding read it as their input.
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

public class Podcast14266_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read it while the
     * worker thread replaces it. It holds the most recent loader, whether it was used for a load
     * or a save.
     */
    private volatile Playlist.PlaylistLoader playlistStorage = null;
    /**
     * Set only by an expand request and kept afterwards, so a later load also checks it for
     * cancellation.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Static so the playlist outlives the service instance and can be read and replaced from
     * elsewhere in the package without a running service.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast read it
     * from here to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Raised once by a cancel intent and never cleared, so it affects every later request handled
     * by this service instance.
     */
    private volatile boolean cancelled = false;

    public static final String APP_ID = "dev430593.app476307";
    static final String ACTION_ROOT = "com.mivorio."+ APP_ID +".Podcast14266.PlaylistManager.";
    private static final String EXTRA_ROOT = "com.mivorio." + APP_ID + ".PlaylistManager.";
    static final String BROADCAST_ROOT = ACTION_ROOT + "broadcast.";
    static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";
    public static final String EXTRA_STATUS = EXTRA_ROOT + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_ROOT + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_ROOT + "ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREFS_FILE_NAME =
            "com.mivorio." + APP_ID + ".Podcast14266.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_PREF_NAME = "STATUS";

    public static String getActionPrefix() {
        return ACTION_ROOT;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running; UNKNOWN is returned when no status has been stored
     * yet. The stored text is turned back into a constant with valueOf, which relies on
     * saveStatusPref writing only name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREF_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_PREF_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Podcast14266_PlaylistManager() {
        super("Podcast14266_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the request it is meant to stop.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag, the loader state and the expander each cover a different point in the
            // work, so all three are set.
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so destroying the service does not cancel a save
        // in progress; any pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
                (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a file loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast14266_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The result is null when the file is stale, missing, failed or cancelled; in each case except
     * cancellation the status says which. After a cancel no status is set here, so it stays
     * LOADING until onHandleIntent records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Loads the playlist in the executing thread.
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // during load.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // Age is measured from the start of the load, so time spent loading does not
                    // count. For example, with a one-day limit of 86400000 and a timestamp
                    // 90000000 ms before the start, age exceeds the limit and the result is STALE
                    // with no playlist read. A negative age, meaning a timestamp later than the
                    // start, is also treated as stale.
                    long age = startTime - playlistStorage.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist is replaced; that
                        // replacement happens later in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced, so onDestroy sees it and does not
            // cancel the save.
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    success = true;
                    // The saved broadcast goes out only after status is SAVED, so receivers that
                    // call getStatus see the final value.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading returns because the loader may have
                    // been stopped part way through; the expander check covers a cancel made
                    // during an earlier expand by this same instance.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Status here is already STALE, NOT_FOUND or ERROR_LOADING. It goes out as
                        // NOT_LOADED rather than as an error.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast14266_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Podcast14266_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Podcast14266_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                } else {
                    // A missing or empty filename counts as a load error and is reported as an
                    // error, not as not-loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the expansion works on one snapshot even if the static
                // reference is replaced while it runs.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when the extra is absent, so the caller must
                    // supply all four arrays for getStringArray to find them.
                    int filesResId = intent.getIntExtra(Podcast14266_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Podcast14266_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Podcast14266_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Podcast14266_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so saving can be requested without
                    // one; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(Podcast14266_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrived before this point stops the request before any
                    // resources are read; the early return skips the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playback state is carried over so the expanded playlist keeps
                                // the same track and modes.
                                expander.currentIndex = sourcePlaylist.getCurrentIndex();
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancel is checked before the result, so a cancel that
                    // still produced a playlist is reported as cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist only becomes
                        // the expanded one inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving runs only after the expanded broadcast has been sent, so
                        // receivers learn of the new playlist even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, so it may be the result of
                // an earlier load or expand; a null playlist is reported as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, but this can be ignored when processed, since the work is actually done in onStartCommand()
            }
        }
    }

    /**
     * The field serves this instance and the preference serves other components through getStatus;
     * every outcome path calls this before broadcasting, so both are current when receivers react.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PLAYLIST_MANAGER_STATUS_PREF_NAME, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already on disk when the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the shared playlist is replaced before the broadcast goes out.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failing status first; filename
     * and playlist id are added only when known, and receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
