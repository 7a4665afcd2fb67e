/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app as a local broadcast. Every step records a PlaylistStatus
 * both in the volatile field and in a private SharedPreferences file, so the static readStatus
 * helpers can check progress from any Context without the service running. The current playlist
 * lives in a static field: a successful load or expansion replaces it, and EXPAND and SAVE read
 * from it. A CANCEL intent is handled in onStartCommand on the main thread. It flags the loader or
 * expander in use, and onHandleIntent checks those flags after the work returns.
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

public class Podcast18279_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * SharedPreferences file and key where the status enum name is kept. The static readers open
     * the same file, so writer and readers must agree on both strings.
     */
    private static final String PREF_FILE = "com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Intent actions
    private final static String ACTION_PLAYLIST_LOAD = "com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.action.LOAD";
    private final static String ACTION_PLAYLIST_SAVE = "com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.action.SAVE";
    private final static String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.action.EXPAND";
    private final static String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.action.CANCEL";

    /**
     * Keys for extras on both request intents and outgoing broadcasts, so receivers must read with
     * these exact strings.
     */
    private final static String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Built in the static block from getActionPrefix(), so a receiver can rebuild an action by
     * appending the same suffix, e.g. prefix + "broadcast.ERROR".
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED;
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED;
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED;
    private static final String ACTION_BROADCAST_ERROR;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a LOAD intent has no max-age
     * extra; createLoadIntent always supplies 0, which turns the age check off.
     */
    private static final long defaultMaxAge = 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives each service instance. An IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy set cancel state on the main thread while the
     * worker thread is using these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; the EXPAND path checks it before doing any work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    static {
        ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; 
        ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; 
        ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; 
        ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; 
        ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    }

    public Podcast18279_PlaylistManager() {
        super("Podcast18279_PlaylistManager");

    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Podcast18279_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, or finds a stale file. On cancel the status
     * is left as the caller set it, on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) 
    {
        PlaylistStatus failedStatus;
        Playlist playlist = null;
    
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() runs, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // Cancellation is tested before failure, so a cancelled load never sets
                // ERROR_LOADING here.
                if (loader.isCancelled())
                    playlist = null;
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    // Example: with maxAge 86,400,000 and a file saved 2 hours ago, age is
                    // 7,200,000, so the file counts as FRESH. A timestamp in the future makes age
                    // negative, which counts as STALE unless maxAge <= 0.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before any broadcast goes out. The
                        // broadcast is sent by the caller, onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                // Returning inside the try means failedStatus is only reached when load or read
                // threw.
                return playlist;
                
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other I/O errors. The
                // playlist stays null, so the caller sends the not-loaded broadcast.
                failedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failedStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref != null && pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
        // Must stay equal to the prefix the static block used when it built the broadcast actions.
        return "com.mivorio.dev430593.app476307" + ".Podcast18279.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(Playlist playlist) 
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING. The error
        // broadcast then carries no playlist id.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING); 
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field lets onDestroy and onStartCommand see this loader. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, fileName);
                    // SAVED is set before the broadcast, so any receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the status extra in broadcasts. The preference feeds the static readers.
        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // broadcaster is only set in onCreate, so every broadcast depends on onCreate having run
        // first.
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatusPreference(String key, PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // The enum name is stored so readStatus can turn it back into a constant with
                // valueOf.
                editor.putString(key, status.name());
                // commit() writes synchronously, so a reader that checks right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name so the receiver can tell which operation failed; callers
        // set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() 
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the saved status, so they reflect the last setStatus even after the
        // service has been destroyed.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
       PlaylistStatus status = readStatus(context);
       return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any running load or expansion, but never interrupt a save.
        if ((status != PlaylistStatus.SAVING)
            && loader != null 
            && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null 
            && (expander.isPending() || expander.isRunning()))
                expander.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is saved before the file name is validated, so a bad request briefly
                // shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, defaultMaxAge (24 hours) applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // A cancel through any route (service flag, loader or expander) is reported as
                // CANCELLED_LOADING, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) 
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else
                    if (playlist != null) {
                        // Also stores the playlist in loadedPlaylist as a side effect.
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // The broadcast carries the status loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(fileName); 
                    }
            } 
            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                // If a prior playlistLoad or playlistExpand is ongoing
                // then this will be queued to run after it
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static playlist. Expansion needs one already loaded or set,
                // otherwise it ends in the ERROR_EXPANDING branch below.
                Playlist preExpandedPlaylist = loadedPlaylist;
                String preExpandedPlaylistId = null;
                Resources resources = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                boolean saveAfterExpanding = false;
                String fileName = null;
                if (preExpandedPlaylist != null) {
                    preExpandedPlaylistId = preExpandedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, and savePlaylist then ends with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fileName) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylist.id);
                        return;
                    }
                    else if (preExpandedPlaylist != null && (resources = getResources()) != null) {
                        // The expander takes the old playlist's id and name, so the expanded
                        // playlist keeps the same identity.
                        expander = new Playlist.PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies position and modes so the expanded playlist resumes where the
                            // old one was.
                            expander.currentIndex = preExpandedPlaylist.getCurrentIndex();
                            expander.repeatMode = preExpandedPlaylist.repeatMode;
                            expander.shuffleMode = preExpandedPlaylist.shuffleMode;
                            // The four string arrays are passed in together; build() yields the
                            // new playlist.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                        }
                    }

                    // addTracks() may have been cancelled from onStartCommand while it was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            // EXPANDED is saved before AudioService and listeners are told.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // Saving happens after the expanded broadcast, so listeners see
                            // EXPANDED before SAVING or SAVED.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, fileName);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, preExpandedPlaylistId);
                        }
                    }
                } else {
                    // No playlist was available to expand, so the error broadcast carries neither
                    // a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held; savePlaylist itself checks for null
                // and for an empty name.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before it is queued. Cancellation
     * therefore takes effect while onHandleIntent may still be busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) 
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED); 
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist, so later EXPAND and SAVE intents work on what was just
            // loaded.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name so receivers can tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED); 
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist with the expanded one before listeners hear about it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

}
