/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each stage as a status in shared preferences and reports results with local
 * broadcasts. A load reads a file through Playlist.PlaylistLoader, keeps the playlist in the
 * static loadedPlaylist only if it is recent enough, and passes it to AudioService. An expand
 * builds a new playlist from loadedPlaylist plus string-array resources and can save it
 * afterwards, while a save writes loadedPlaylist to a file. Cancel requests are handled in
 * onStartCommand on the main thread, so they reach the running loader or expander before the
 * queued work ends.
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

public class Podcast12440_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_ACTION =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECONDS =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS_KEY =
            "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Default age limit of 24 hours (86,400,000 ms), used only when a load intent has no max-age
     * extra; createLoadIntent always passes 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
    /**
     * Fallback for each resource id extra that an expand intent does not carry.
     */
    private static final int NO_RES_ID = 0;

    /**
     * Every action and broadcast name above starts with this prefix, so callers can match them by
     * prefix; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.";
    }

    /**
     * The volatile fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance; the expand and save branches read it, and
     * getLoadedPlaylist and setLoadedPlaylist expose it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast12440_PlaylistManager() {
        super("Podcast12440_PlaylistManager");
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so a cancel takes
     * effect while earlier work is still running. The cancel intent is still passed to super and
     * reaches onHandleIntent, where it does nothing. Once set, cancelled stays true for this
     * instance, so later loads and expands that it handles report cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still pending or running is cancelled unless the status is SAVING, so a
     * save in progress is left to finish; an active expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Each branch sets a status before doing its work, and every error broadcast carries the
     * status that was current when it was sent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean saveAfterExpanding = false;
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing extra means the 24-hour default; 0 or less turns off the age check in
                // loadPlaylist.
                long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECONDS,
                                DEFAULT_MAX_AGE_MILLISECONDS);

                // A missing or empty filename ends the load with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // The result is published only if nothing was cancelled: the instance flag,
                    // the new loader, or an expander left over from an earlier expand. Otherwise
                    // the status becomes CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // loadedPlaylist is assigned before the broadcast is sent, so
                                // receivers that call getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null playlist carries the status that loadPlaylist left, for
                            // example STALE for a file that is too old or NOT_FOUND for a missing
                            // one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expand works on the playlist kept by the last load or expand; with none
                // kept, it fails at once with ERROR_EXPANDING.
                Playlist sourcePlaylist = loadedPlaylist;
                String playlistId = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RES_ID);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RES_ID);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RES_ID);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RES_ID);
                String expandedFilename =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // Saving is requested only when the extra is true and the filename is not empty. A
                // null filename passes this test and is rejected later in savePlaylist with
                // ERROR_SAVING.
                if (!"".equals(expandedFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                {
                    saveAfterExpanding = true;
                }

                Playlist playlist;

                // A cancel that arrived before the expander was created ends the expand here with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources resources = getResources();

                    // Without resources the playlist stays null, which later gives
                    // ERROR_EXPANDING.
                    if (resources == null) {
                        playlist = null;
                    }
                    else {
                        // Stored in the field rather than a local variable so onStartCommand and
                        // onDestroy can cancel it while the tracks are being built.
                        playlistExpander =
                                new Playlist.PlaylistExpander(
                                        sourcePlaylist.id,
                                        sourcePlaylist.title);

                        if (playlistExpander != null) {
                            String[] filesArray =
                                    resources.getStringArray(filesResId);
                            String[] titlesArray =
                                    resources.getStringArray(titlesResId);
                            String[] descriptionsArray =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray =
                                    resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits album, artist and image from the
                            // source.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.album = sourcePlaylist.album;
                            expander.artist = sourcePlaylist.artist;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, and build produces the new playlist.
                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        } else {
                            playlist = null;
                        }
                    }
                }
                else {
                    playlist = null;
                }

                // If the expander was cancelled, the result is CANCELLED_EXPANDING, even when
                // build returned a playlist.
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. loadedPlaylist is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces loadedPlaylist before the broadcast,
                            // so receivers and any later save see it rather than the source.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save reuses savePlaylist, so the status moves from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING, and its broadcast follows the EXPANDED
                        // one.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, expandedFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this intent runs, whether a loaded or
                // an expanded playlist; null ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither fails nor is cancelled and the file's
     * timestamp is within the age limit; otherwise it returns null and the status gives the
     * reason. A new loader replaces the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        playlistLoader =
                new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // now is read before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A loader that is cancelled without failing sets no status here and leaves
                // LOADING; onHandleIntent then finds the cancel and sets CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed())
                {
                    // Example: with the 86,400,000 ms default, a timestamp 3,600,000 ms before now
                    // is FRESH and one 90,000,000 ms before is STALE. A timestamp later than now
                    // gives a negative age, which is STALE unless the limit is 0 or less.
                    long age = now - playlistLoader.timestamp;

                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMilliseconds <= 0
                            || (age >= 0
                            && age <= maxAgeMilliseconds))
                    {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist is passed to AudioService, and this happens before
                        // onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a missing or empty filename fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field; onDestroy does not cancel it because the
            // status is SAVING.
            playlistLoader =
                    new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // reads SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored value in step: broadcasts read the field, and other
     * components read the stored value through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY,
                        MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously on the calling worker thread, so the stored status
                // is current before the next step runs.
                editor.putString(key, status.name())
                        .commit();
            }
        }
    }

    /**
     * Reads the status field, so callers call setStatus first, as every caller here does. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored name is parsed with valueOf,
     * which throws IllegalArgumentException for a name that is not in PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status =
                        PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist =
                playlist;
    }

    /**
     * These checks read the stored status, not a service instance, so they work from any component
     * whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the max age to 0, which turns off the age check, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12440_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECONDS, (long) 0);
        return intent;
    }
}
