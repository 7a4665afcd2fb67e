/*
 * Runs playlist work in the background: it loads a playlist from a file, expands it with tracks
 * taken from string-array resources, saves it, and reports each outcome as a local broadcast.
 * Intents are handled one at a time on the IntentService worker thread through onHandleIntent,
 * while a cancel intent is caught earlier in onStartCommand on the main thread, where it sets the
 * cancelled flag and cancels the active loader or expander. The static currentPlaylist is the
 * shared state: a successful load or expand replaces it, and expand and save read it, so an expand
 * needs an earlier load or setCurrentPlaylist call. Every status change is written to
 * SharedPreferences, so the static query methods see it without binding to the service.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast20736_PlaylistManager extends IntentService {

    /**
     * getActionPrefix exposes this prefix; BROADCAST_PREFIX holds the same text, so action and
     * broadcast names share one namespace and differ only in their suffix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * One preferences file holds only the STATUS key, written by saveStatus and read by getStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager.";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Has the same value as BROADCAST_EXTRA_FILENAME, so request intents and result broadcasts use
     * one key for the file name.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns the age check in loadPlaylist off; if the extra is absent,
     * onHandleIntent uses 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives a single service instance; it is written from the worker
     * thread and read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only in onStartCommand and never cleared here, so after a cancel, later loads and
     * expands in this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast send this field's
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast20736_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast20736_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intentLoad = new Intent(ACTION_LOAD, null, context, Podcast20736_PlaylistManager.class);

        intentLoad.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age limit, so any file the loader reads without failure counts as
        // FRESH.
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intentLoad;
    }

    /**
     * Returns null when the loader is cancelled or failed, or the file is too old, missing or
     * unreadable. In the first case status stays as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader cancelled while load runs.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();

                fileLoader.load(this, fileName);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // This is negative when timestamp is later than loadStartTime; such a file
                    // counts as stale unless the age limit is off.
                    long fileAge = loadStartTime - fileLoader.timestamp;

                    // is file fresh enough?
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        // FRESH is set only after read returns; if it throws, the catch
                        // below sets ERROR_LOADING instead.
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!fileLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value persisted by saveStatus, so callers see the state of the latest request
        // even from another component.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCES_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name; saveStatus stores name(), so the values round-trip.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;

        // A null playlist, or a null or empty file name, skips saving and drops to the
        // ERROR_SAVING branch below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, fileName);

                saved = true;

                // SAVED is set before the broadcast so receivers calling getStatus already see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Covers both invalid input and an IOException from save; the error broadcast carries
        // ERROR_SAVING and the file name, which may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field and the preference are updated together, so broadcasts built from the field
        // match what getStatus returns.
        saveStatus(PREFERENCES_STATUS, newStatus);

    }

    private void broadcastSaved(final String fileName) {
        Intent intentPlaylistLoaded = new Intent();
        intentPlaylistLoaded.setAction(BROADCAST_SAVED);
        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistLoaded.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intentPlaylistLoaded);
    }

    private void saveStatus(String name, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(name, newStatus.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast is sent.
                sharedPreferencesEditor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled, for example
        // ERROR_SAVING or CANCELLED_LOADING.
        intentError.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intentError.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intentError.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work from any
        // ContextWrapper without a service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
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

        // Set in onCreate, which runs before onHandleIntent, so every broadcast helper has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is left alone, so a save under way is not marked cancelled when
        // the service stops.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            // cancel?
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                // cancel
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            // cancel?
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Three signals count as cancellation: the service flag, the loader state and
                    // the expander state left from an earlier expand.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
                            intentPlaylistLoaded.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        } else {
                            Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction(BROADCAST_NOT_LOADED);
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            intentPlaylistNotLoaded.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            intentPlaylistNotLoaded.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist currentPlaylist = Podcast20736_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name leaves the flag as sent,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the fields set below copy its artist, genre, album and image.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = currentPlaylist.artist;
                                expander.genre = currentPlaylist.genre;
                                expander.album = currentPlaylist.album;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If getResources returned null, expander may still be null and
                    // expandedPlaylist stays null, which leads to ERROR_EXPANDING below.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // notify audio service
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            Podcast20736_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intentPlaylistExpanded.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);

                            // The save runs after the EXPANDED broadcast, so receivers get that
                            // broadcast before SAVED or the save error, and status moves on from
                            // EXPANDED to SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a loaded playlist there is no id to report, so both error extras are
                    // omitted.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist, which sets it again only for valid input; a
                // null currentPlaylist then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so it can stop work the
            // busy worker thread is doing right now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with requests still queued,
                // and onDestroy repeats the cancellation checks.
                stopSelf();
            }
        }

        // The super call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
