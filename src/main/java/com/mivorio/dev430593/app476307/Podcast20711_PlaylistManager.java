/*
 * Runs playlist work (loading, expanding and saving) on an IntentService worker thread, one
 * request at a time, in response to LOAD, EXPAND, SAVE and CANCEL actions built from a shared
 * prefix. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can query progress through the static readStatus helpers.
 * Outcomes go out as local broadcasts that carry the filename, playlist id or status name as
 * extras. A static shared playlist links the steps: LOAD stores its result there, EXPAND reads it
 * and replaces it with the expanded result, and SAVE writes whatever it holds. CANCEL is acted on
 * in onStartCommand, which flags the running loader or expander.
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

public class Podcast20711_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, and the prefix without its
     * trailing dot is also the preferences file name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.";
    /**
     * Extra keys use this prefix, which differs from the action prefix, so receivers must build
     * extra names from it and not from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager.";
    /**
     * Static, so it outlives any one service instance and hands a loaded playlist to a later
     * EXPAND or SAVE request.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Written on the worker thread and read by onDestroy on the main thread. broadcastError
     * reports its current name, so setStatus has to run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel the loader or expander that the
     * worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, to true, so once set it stays true for this instance and any
     * later LOAD or EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager br_manager;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAge > 0. Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Podcast20711_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
     * error. For the cancelled case the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        try {
            Playlist playlist = null;
            // Time is sampled before the load, so age is measured against the moment loading
            // began.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // a saved playlist older than maxAge (or dated in the future) is stale
                long age = now - playlistStore.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the result is STALE and null. A timestamp after now gives a
                // negative age and is also stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStore.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, so any component with a context can check progress. It returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name is the action prefix without its trailing dot. It must match the
        // name used in saveStatus.
        SharedPreferences pref = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE act on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename leaves the filename extra out of the error broadcast, while an empty one
        // is sent as is.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces any earlier one in the field. onDestroy leaves it alone while
        // status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Like the two helpers below, this reflects only the last status committed to preferences, not
     * the live field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the in-memory value first and then persists it, so broadcasts and readStatus callers
     * see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        br_manager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows it.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status field's value at send time, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        br_manager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    public Podcast20711_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Podcast20711_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        br_manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is flagged cancelled only while pending or running, and never while status is
        // SAVING, so a save in progress is not interrupted here.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || (playlistStore.isRunning()))) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Without the extra, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // which is one day.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns. Any of the three flags replaces the status
                    // loadPlaylist set with CANCELLED_LOADING. An expander left cancelled by an
                    // earlier EXPAND on this instance also counts.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only on success, so a failed or
                            // stale load leaves the previous one in place.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            br_manager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        br_manager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
             
                setStatus(PlaylistStatus.EXPANDING);
            
                // EXPAND works on whatever LOAD or setSharedPlaylist last stored. With nothing
                // stored, it ends at ERROR_EXPANDING.
                final Playlist playlist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // Callers must supply all four resource ids. A missing extra leaves 0, which is
                // not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                final int detailsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // A null filename passes this test. If the flag is set, savePlaylist then ends in
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    final Resources res = getResources();
                    if (res == null)
                        expandedPlaylist = null;
                    else {
                        // Stored in the field so a CANCEL handled on the main thread can reach it
                        // mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander == null)
                            expandedPlaylist = null;
                        else {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(detailsResId);
                            final String[] trackTypes = res.getStringArray(typesResId);
                            // Metadata is copied from the source playlist before the tracks from
                            // the four resource arrays are added and the result is built.
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, so a cancelled expansion is never published even if it
                // produced a playlist.
                if (expander != null && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast is sent and before the shared
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Replacing the shared playlist means a later SAVE writes the expanded
                        // version.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                        br_manager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
                        // each with its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or a missing filename turns this into ERROR_SAVING with
                // an error broadcast.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));	
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // request still running on the worker. The queued CANCEL intent is then ignored by
        // onHandleIntent.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
