/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome with a LocalBroadcastManager broadcast and a status name kept in private
 * SharedPreferences. onHandleIntent picks the work from the intent action: LOAD reads a file
 * through Playlist.PlaylistLoader and checks the file's age, EXPAND builds a new playlist from
 * four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist. The static currentPlaylist is shared with other code and is replaced whenever a loaded
 * or expanded playlist is published. CANCEL is acted on in onStartCommand, so it can flag a loader
 * or expander that onHandleIntent is still running.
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

public class Podcast18276_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can build or match those names.
     */
    private static final String ACTION_PREFIX 	 	  = "com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD 				  = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED 	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR 			 	= ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a separate prefix, so they do not start with ACTION_PREFIX.
     */
    private static final String EXTRA_FILE_PREFIX 	 		= "com.mivorio.dev430593.app476307.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME 			 	= EXTRA_FILE_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS  			 	= EXTRA_FILE_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID 		 	= EXTRA_FILE_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID 			= EXTRA_FILE_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID 			= EXTRA_FILE_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_FILE_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_FILE_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_FILE_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS 		= EXTRA_FILE_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Status names are stored in this preference file under STATUS_PREF_NAME, which is how the
     * static is* helpers read status without a service instance.
     */
    private static final String PLAYLIST_PREF_NAME = "com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";

    /**
     * Written in onStartCommand and read in onHandleIntent, which run on different threads, hence
     * volatile. It is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for a load or a save, so onStartCommand and
     * onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast18276_PlaylistManager() {
        super("Podcast18276_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = ctx.getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREF_NAME))
            status =  PlaylistStatus.valueOf(pref.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every status change goes through here so the field and the preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREF_NAME, status);
    }

    private void writeStatusPref(String name, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to send its broadcast.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        // Build a service intent that loads the specified playlist file
        Intent active 	= new Intent(ACTION_LOAD, null, ctx, Podcast18276_PlaylistManager.class);
        active.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero makes loadPlaylist accept a file of any age. An intent without this extra gets the
        // 86,400,000 ms (24 hour) default in onHandleIntent.
        active.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // No maximum age
        return active;
    }

    /**
     * These checks read the persisted status, not the field, so they report the last status any
     * instance wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the local broadcast manager - we send a broadcast when we've loaded the playlist,
        // or if there was an error.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so an in-progress write is not cut short.
        // Otherwise a pending or running loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && 
            playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // Cancel loading
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a file written 90,000,000 ms ago, loaded with this default, exceeds the
                // limit and ends as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name never reaches the loader. broadcastError leaves out the
                // filename extra when it is null.
                if (filenameArg != null && !"".equals(filenameArg)) {
                    Playlist loadedPlaylist = loadPlaylist(filenameArg, maxAge);
                    // Cancellation is checked before the result, so even a successfully read
                    // playlist is dropped. loadPlaylist leaves the status at LOADING when
                    // cancelled, so CANCELLED_LOADING is set here.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameArg, null);
                    }
                    else if (loadedPlaylist != null) {
                        publishPlaylistLoaded(loadedPlaylist, filenameArg);
                    }
                    else {
                        // Unable to load file
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameArg);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Not a file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameArg, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                    // would throw Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If the flag is true, savePlaylist then
                    // rejects the null name with ERROR_SAVING after the expansion has already been
                    // published.
                    boolean save = (!"".equals(filenameArg)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before the resources are read, so a CANCEL that
                    // arrived earlier skips the expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before building so onStartCommand and
                            // onDestroy can cancel it while addTracks or build is running.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Shuffle, repeat and the current index are carried over so
                                // playback position and modes survive the expansion.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.currentIndex = playlist.getCurrentIndex();
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                        else
                            expanded = null;
                    }

                    // The expander's own cancel state wins over a built result, just as in the
                    // load branch.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast, and the
                        // save runs last. The status therefore goes EXPANDED, then SAVING, then
                        // SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expanded);
                        publishPlaylistExpanded(expanded);
                        if (save)
                            savePlaylist(expanded, filenameArg);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore - already handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand before queuing the intent, so a CANCEL reaches the
        // loader or expander while earlier work is still in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf asks the system to stop the service, which leads to onDestroy. super still
            // queues the CANCEL intent, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filenameArg, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time of the loading operation, used to check the age of the file
                long timestamp = System.currentTimeMillis();

                playlistFile.load(this, filenameArg);
                // If the loader was cancelled, the status stays LOADING and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())  {
                    // A maximum age of zero or less accepts any age
                    boolean loadFlag = false;
                    // Example: maxAge 86,400,000 with a file written 3,600,000 ms earlier gives an
                    // age inside the limit, so it is read. A file timestamp later than now gives a
                    // negative age, which is rejected as STALE unless maxAge is zero or less.
                    long ageMilliSecs = timestamp - playlistFile.timestamp;
                    if (maxAge <= 0)
                        loadFlag = true;
                    else if (ageMilliSecs >= 0 && ageMilliSecs <= maxAge)
                        loadFlag = true;
                    if (loadFlag) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The status is set to FRESH and AudioService is told before
                        // onHandleIntent publishes the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Bad input is reported as ERROR_SAVING with the filename, if any, in the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filenameArg) {
        if (playlist == null || filenameArg == null || "".equals(filenameArg)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameArg, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile with a saving loader, while status is SAVING, keeps onDestroy
        // from cancelling the write.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filenameArg);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filenameArg);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameArg, null);
        }
    }

    /**
     * A null playlist sends nothing, so the caller must handle null itself, as onHandleIntent
     * does.
     */
    private void publishPlaylistLoaded(Playlist playlist, String filenameArg) {
        if (playlist == null)
            return;	// No broadcast

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending so receivers calling getCurrentPlaylist see the
        // new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filenameArg);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void publishPlaylistExpanded(Playlist playlist) {
        if (playlist == null)
            return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, currentPlaylist is replaced before receivers are told about the
        // expansion.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without an IOException, with the same filename the caller
     * passed.
     */
    private void broadcastPlaylistSaved(String filenameArg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filenameArg);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A single error broadcast serves every operation; receivers tell load, expand, save and
     * cancel failures apart by the status name in EXTRA_STATUS.
     */
    private void broadcastError(String filenameArg, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Pass the playlist manager's status
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameArg != null)
            intent.putExtra(EXTRA_FILENAME, filenameArg);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
