/*
 * Runs playlist work off the main thread as a queued service: callers send load, expand or save
 * intents, and each intent is handled in turn on the worker thread. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static read helpers without binding to the service. Results go out
 * as local broadcasts carrying the filename, playlist id or status name. The current playlist
 * lives in a static field that loading and expanding replace and that saving reads. Cancel intents
 * are caught in onStartCommand, before they are queued, so they can reach a loader or expander
 * that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast18280_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getLoadedPlaylist. Expanding and saving both work on whatever this holds, so a load must
     * succeed before either can do anything useful.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that the worker thread is using. The same field holds the loader for both
     * loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this is never cleared in this class, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast18280_PlaylistManager() {
        super("Podcast18280_PlaylistManager");
    }

    /**
     *
     * @param context Activity context calling this method.
     * @param filename Filename of playlist to load.
     * @return Intent for loading the specified playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Podcast18280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // read. The one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFS_STATUS)) {
                String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(statusName);
            }
        }

        return readStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result;

        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result;

        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    public static String getPreferencesName() {
        // Returns the preferences name with a trailing dot added, so it is not the exact name
        // passed to getSharedPreferences here.
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses this manager, and a broadcast sent
        // before onCreate would fail.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // The cancel is handled here on the main thread, not on the worker, because queued
            // intents run one at a time. A cancel that was only queued would wait until the
            // running load or expand had already finished.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }

        // The cancel intent is still handed on and queued, so onHandleIntent receives it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result. A loader that was cancelled
                    // returns null while leaving the status at LOADING, and this branch replaces
                    // that with CANCELLED_LOADING.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created, and the
                    // error broadcast may then carry no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = getLoadedPlaylist();
                if(originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    // The four resource ids default to 0. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so callers must supply all
                    // four.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null filename still lets the
                    // save run, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        // Get a handle to your application's Resource object
                        if(originalPlaylist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                // A fresh expander is built from the loaded playlist's id and
                                // name. Its title, author, description and image URL are copied
                                // over below, so the expanded playlist keeps the original
                                // metadata.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if(expander != null) {
                                    String [] files = resources.getStringArray(filesRes);
                                    String [] titles = resources.getStringArray(titlesRes);
                                    String [] descriptions = resources.getStringArray(descriptionsRes);
                                    String [] trackTypes = resources.getStringArray(trackTypesRes);

                                    expander.title = originalPlaylist.title;
                                    expander.author = originalPlaylist.author;
                                    expander.description = originalPlaylist.description;
                                    expander.imageUrl = originalPlaylist.imageUrl;

                                    // The four arrays are passed in matching order, so element i
                                    // of each describes the same track.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander was cancelled while it was running
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The listener gets the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpanded(playlist);
                            if(saveAfterExpanding) {
                                // Runs on the same worker thread right after the expand, so the
                                // saved file holds the expanded playlist.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared static playlist, not data from the intent. If nothing has been
                // loaded yet, it is null and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the parsed playlist only when the file loads, is not cancelled, and is fresh enough.
     * In every other case it returns null and leaves a status explaining why: STALE, NOT_FOUND,
     * ERROR_LOADING, or unchanged LOADING when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The current time is taken before load, so a slow load does not add to the
                // measured age of the file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long fileModTime = loader.timestamp;
                    long fileAge = now - fileModTime;
                    // Example: with a max age of 86400000 and a timestamp one hour old, fileAge is
                    // 3600000, which passes and gives FRESH. A timestamp 25 hours old, or one in
                    // the future (negative age), gives STALE instead.
                    if((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                        playlist = loader.read(this);
                        // FRESH is set only after read returns, and the audio service gets the
                        // playlist before onHandleIntent broadcasts it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one that wraps the playlist. onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                e.printStackTrace();
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so a receiver that calls
            // getLoadedPlaylist gets the playlist named by this id.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name that loadPlaylist left, so receivers can tell a stale file from a
        // missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Overwrites the loaded playlist with the expanded one, so later saves and expands
            // start from it.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which operation failed and whether it was
        // cancelled. The filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if(playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Assigned before it is persisted, so broadcasts built right after use the new value even
        // on the same thread.
        status = newStatus;
        saveStatusPref(PREFS_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // and before readStatus can be called from elsewhere.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so a save that is still running is not marked
        // cancelled when the service stops.
        if((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if(loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stops an expansion that is still running or pending when the service is torn down, for
        // example after a cancel called stopSelf.
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
