/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a saved playlist file and rejects it as
 * stale when it is older than the requested age. A successful load is stored in a process-wide
 * static slot. An expand adds tracks from string-array resources to that stored playlist and may
 * then save it, and a save writes the stored playlist to a file. Progress is kept in a status
 * value mirrored into shared preferences, so other components can query it through the static
 * helpers. A cancel request takes effect as soon as it arrives by flagging the active loader or
 * expander.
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

public class Podcast20022_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, while the extra keys use a different
     * literal prefix, so senders and receivers must use these constants rather than retyping the
     * strings.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.";
    static final String ACTION_EXPAND           = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD             = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE             = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL           = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME          = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays read by an expand request; each defaults to 0 when the
     * extra is absent.
     */
    static final String EXTRA_FILES_RES_ID              = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID             = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    static final String ACTION_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR                  = BROADCAST_PREFIX + "ERROR";

    /**
     * Carries the name of the status in effect when an error or not-loaded reply is sent.
     */
    static final String EXTRA_STATUS        = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Last status set by this instance; error and not-loaded broadcasts copy it, and onDestroy
     * reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the value persisted by setStatus, so components outside the service can see progress
     * without binding to it; returns UNKNOWN when nothing is stored yet. The stored text is turned
     * back into the enum by name, so it must be a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager", MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }
    /**
     * Uses commit, which writes synchronously, so getStatus sees the new value before the worker
     * moves on.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager", MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared across the process: load and expand store their results here, and expand and save
     * take their input from here, so both depend on an earlier successful load.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * loader and expander are replaced for each request so a cancel reaches whichever one is
     * active.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every reply goes through it, so results stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Builds a load request for the given file that accepts a saved playlist of any age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20022_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, whereas omitting the extra gives a one-day
        // limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast20022_PlaylistManager()
    {
        super("Podcast20022_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so during a save the loader is not marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals discards the result, even a playlist
                    // already read, and reports CANCELLED_LOADING instead.
                    if (!cancelled && ((null == loader) || !loader.isCancelled()) && ((null == expander) || !expander.isCancelled())) {
                        if (null != playlist) {
                            final Intent replyIntent = new Intent();
                            replyIntent.setAction(ACTION_PLAYLIST_LOADED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver calling getLoadedPlaylist
                            // finds the new playlist.
                            setLoadedPlaylist(playlist);
                            replyIntent.putExtra(EXTRA_FILENAME, filename);
                            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                        else {
                            final Intent replyIntent = new Intent();
                            replyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist set, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was
                            // loaded.
                            replyIntent.putExtra(EXTRA_STATUS, status.name());
                            replyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename fails without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist left by an earlier load or expand; without one it
                // fails at once with ERROR_EXPANDING.
                final Playlist playlist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                boolean savePlaylistAfterExpanding = false;
                String filename = null;
                if (null != playlist) {
                    final String playlistId = playlist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylistAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Assigned to the field before the tracks are added, so onStartCommand
                            // or onDestroy can cancel it while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (null != expander) {
                                final String[] filenames = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancellation wins even when a playlist was
                    // built.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // AudioService receives the expanded playlist before the broadcast goes
                        // out and before the static slot is replaced.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            final Intent replyIntent = new Intent();
                            replyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                        // Saving runs after receivers have heard of the expansion and sends its
                        // own saved or error broadcast.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand stored; with nothing stored, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, which handles
        // queued requests one by one on the worker. A cancel therefore reaches a load or expand
        // that is still in progress.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field so a cancel or onDestroy can mark it cancelled during load.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try
            {
                // Taken before load, so the time spent loading does not count towards the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the file is STALE. A timestamp later
                    // than now gives a negative age, which is also STALE.
                    final long age = now - loader.timestamp;
                    // A maximum age of zero or less accepts a saved playlist of any age.
                    if ((0 < maxAgeMillis) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // File content is read only on this path; a stale file yields null, so the
                        // caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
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
        return result;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist, a null filename and an empty filename are all reported as ERROR_SAVING,
        // with the filename included when it is not null.
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
            // the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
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
     * Updates both the in-memory copy used by broadcasts and the persisted copy read by getStatus;
     * it must run before broadcastError so the reply carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(ACTION_ERROR);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            replyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }

    /**
     * Sent only after save returns without an IOException, and always includes the filename that
     * was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(ACTION_PLAYLIST_SAVED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(replyIntent);
    }
}
