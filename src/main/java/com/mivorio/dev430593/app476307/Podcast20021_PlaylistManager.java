/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and also in a private SharedPreferences file, so the static helpers such
 * as readStatus can answer without a service instance. The static loadedPlaylist passes data
 * between requests: a successful load or expand stores its result there, and expand and save read
 * their input from it, so an expand needs an earlier load. Cancel requests arrive through
 * onStartCommand on the main thread and flag the loader and expander while onHandleIntent may
 * still be running.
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

public class Podcast20021_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name in this class starts with this prefix, so a receiver can
     * match them all by prefix; the extra keys below do not start with it.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * This preferences file holds only the STATUS_KEY entry, which saveStatus writes and
     * readStatus reads.
     */
    private static final String SHARED_PREFS_FILE = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so the playlist outlives a single service instance. Load and expand write it,
     * setLoadedPlaylist replaces it, and expand and save take their input from it.
     */
    private static Playlist loadedPlaylist;
    private static final String BROADCAST_LOADED = "com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent changes it on the worker thread. Broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current request so that cancel and onDestroy can mark it CANCELLED
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * that onHandleIntent uses when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20021_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. valueOf throws IllegalArgumentException
     * if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the saved status once and tests both values against that single read.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name, so each caller sets the failure status before calling this.
     * The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread. Its boolean result is not checked, so a
     * failed write leaves the saved status older than the field.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field and the saved copy in step. Status changes go through here so that
     * readStatus in other components sees them.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS_KEY, playlistStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING before any write. Otherwise
     * the status moves SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an
     * error broadcast if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public static String getActionPrefix() {
        return ACTION_BROADCAST_PREFIX;
    }

    /**
     * Returns the playlist only when it is fresh. Every other path returns null and leaves status
     * to explain why: ERROR_LOADING, STALE or NOT_FOUND. A cancelled loader leaves status
     * unchanged, and the caller then reports the cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load(), so the age is measured from the start of this
                // request and not from when the file read finished.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // Cancelled without failure returns null and keeps the LOADING status.
                // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // With a positive maximum age, older or future-dated playlists count as stale.
                long ageMillis = currentTimeMillis - playlistLoader.timestamp;
                // Example: with maxAgeMillis = 86400000 (one day), a file modified 25 hours ago
                // gives ageMillis = 90000000, which is more than maxAgeMillis, so it is stale. With
                // maxAgeMillis <= 0 nothing is ever stale.
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set only after read() returns. An IOException thrown by load() leaves
                // ERROR_LOADING instead.
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so a save in progress is not
        // abandoned. A pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public Podcast20021_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast20021_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            Intent broadcastIntent;
            String saveFileName;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age is one day (86400000 ms).
                // createLoadIntent always sets it to 0, which turns the staleness check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The playlist is stored before the broadcast is sent, so a receiver can fetch
                    // it through getLoadedPlaylist when it reacts.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand needs an earlier load or setLoadedPlaylist call. Without one it ends
                // at ERROR_EXPANDING.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // A missing resource id extra defaults to 0, which is not a valid resource id, so
                // the matching getStringArray call below would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than "". A null filename still
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before the build stops here, and no resource arrays are
                // read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The expander is stored in the field before the build starts, so a cancel
                        // in onStartCommand can reach it while addTracks is running.
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.playlistExpander == null) {
                            playlist = null;
                        } else {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked again after the build. A cancelled expander's result is
                // thrown away and loadedPlaylist keeps the source playlist.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. loadedPlaylist is replaced
                    // by it just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev430593.app476307.Podcast20021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs within this same request, so listeners see PLAYLIST_EXPANDED
                    // first and then PLAYLIST_SAVED or an error. Status goes EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFileName);
                        return;
                    } else {
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is published before savePlaylist validates its input. A null
                // loadedPlaylist or a missing filename then ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }
}
