/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences under "STATUS", so other components can poll progress through
 * readStatus and its helpers without binding to the service. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status name. A loaded or expanded playlist is
 * also kept in a static field, which EXPAND starts from and SAVE writes out. CANCEL is acted on in
 * onStartCommand, which flags the running loader or expander so the worker reports a cancelled
 * status.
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
public class Podcast20738_PlaylistManager extends IntentService{
    /**
     * Shared by every instance in the process and so outlives each service instance, which stops
     * itself once its queue is empty; set after a successful LOAD or EXPAND, read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it
     * mirrors the value that setStatus stores in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by onHandleIntent on the worker; once
     * true it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so it refers to whichever file operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast20738_PlaylistManager() {
        super("Podcast20738_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist(){ return currentPlaylist;}

    static void setCurrentPlaylist(Playlist currentPlaylist){ Podcast20738_PlaylistManager.currentPlaylist = currentPlaylist;}

    /**
     * Returns UNKNOWN when nothing was stored; the stored string comes from status.name() in
     * saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx){
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * would fall back to the one-day default read in onHandleIntent.
     */
    static Intent buildLoadIntent(Context ctx, String fileName){
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Podcast20738_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast helpers can use this
        // field without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL has to be caught here because the worker thread handles one intent at a time, and
        // a queued CANCEL would only reach onHandleIntent after the job it targets had finished.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly; loadPlaylist then sees
                // isCancelled() and leaves the status as LOADING.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        // A save in progress is not cancelled
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked cancelled, and only when no save is under
            // way.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Every status change goes through here so that the field and the stored preference stay
     * equal.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.Podcast20738.PlaylistManager", MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file was read and its age is within range. The status becomes FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled, the status is left as
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age compares the file's timestamp with
                // the start of the attempt.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a file stamped two hours earlier gives age
                    // 7200000, inside the range, so it is read; a timestamp later than now makes
                    // age negative and gives STALE; maxAge 0 or less accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told of the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName){
        // An empty or missing name ends the save before SAVING is set, so the status goes straight
        // to ERROR_SAVING.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field means onDestroy sees this loader, but it skips cancelling it because
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Handle the intent that called this service. Called on a worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded before the extras are checked, so pollers see a load in
                // progress even when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age defaults to 86400000 ms, which is one day.
                final long playlistFileMaxAge = intent.getLongExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, playlistFileMaxAge);

                // Cancellation wins over a result, so a playlist read just before a CANCEL arrived
                // is dropped. An expander cancelled by an earlier EXPAND in this same instance
                // also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so receivers
                        // can fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", playlistFileName);
                        broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", playlistFileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Read the resource IDS and playlist filename from the intent
                final Playlist currentPlaylist = Podcast20738_PlaylistManager.getCurrentPlaylist();
                String id = null;
                String playlistFileName = null;
                // Expansion starts from the playlist held in the static field; without one the
                // branch at the end reports ERROR_EXPANDING with a null id.
                if (currentPlaylist != null) {
                    id = currentPlaylist.id;
                    // Each id defaults to 0 when missing, and the getStringArray calls below need
                    // all four to name existing string-array resources.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off, but a null name with the flag set still
                    // calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Expand playlist with associated file, title and description strings
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descs[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander overrides any playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later SAVE
                            // intent writes this version.
                            Podcast20738_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist the static field holds; if it is null,
                // savePlaylist turns SAVING into ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);

                final String playlistFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, playlistFileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The status extra is read when the broadcast is built, so each caller sets the error status
     * first; null file names and ids are left out of the intent.
     */
    private void broadcastError(String playlistFileName, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after loader.save returns without an IOException and the status is SAVED.
     */
    private void broadcastPlaylistSaved(String playlistFileName){
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
