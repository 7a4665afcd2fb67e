/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker and
 * reports each outcome through in-app local broadcasts. LOAD reads a playlist file and, if it is
 * fresh enough, makes it the shared current playlist. EXPAND builds a larger playlist from the
 * current one plus track data held in string-array resources, and can then save it. SAVE writes
 * the current playlist to a file. Each status change is kept both in a volatile field and in
 * private shared preferences, so the static helpers can check progress without the service
 * instance, and a CANCEL intent is acted on as soon as it arrives.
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

public class Podcast18281_PlaylistManager extends IntentService {
    /**
     * Action, broadcast and preference names are all built from this prefix, and getActionPrefix
     * returns it to other classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String STATUS_PREF_NAME = "com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager";

    public static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX_BROADCAST + "ERROR";
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

    /**
     * The cancel action is handled in onStartCommand rather than in the worker queue.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME"; //String
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID"; //int
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID"; //int
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //int
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //int
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS"; //long
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //boolean
    static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS"; //String

    static final String STATUS_KEY = "STATUS";

    /**
     * This field is static, so every instance of the service shares it. LOAD and EXPAND replace it
     * before they broadcast, and EXPAND and SAVE read it. A SAVE sent while it is still null ends
     * in ERROR_SAVING, and an EXPAND ends in ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Podcast18281_PlaylistManager() {
        super("Podcast18281_PlaylistManager");
    }

    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
     * read. An intent built without this extra gets a limit of one day instead.
     */
    static Intent createLoadIntent(Context context, String plFile) {
        final Intent intent = new Intent(Podcast18281_PlaylistManager.ACTION_LOAD, null, context,
                Podcast18281_PlaylistManager.class);
        intent.putExtra(Podcast18281_PlaylistManager.EXTRA_FILENAME, plFile);
        intent.putExtra(Podcast18281_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or in error. On cancel
     * the status is left unchanged.
     */
    private Playlist loadPlaylist(String plFile, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // began. Example: with maxAge 86,400,000 and a loader timestamp three hours
                // earlier, stale is 10,800,000, which is within the limit, so the file is read and
                // the status becomes FRESH. A timestamp later than now gives a negative age and
                // counts as STALE.
                final long now = System.currentTimeMillis();
                this.loader.load(this, plFile);
                // A cancelled load that did not fail records no status here. Instead,
                // onHandleIntent checks the cancel flags afterwards and records CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long stale = now - this.loader.timestamp;
                    if ((maxAge > 0L) && ((stale < 0L) || (stale > maxAge))) {
                        playlist = null;
                        this.updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        this.updateStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist here, before
                        // onHandleIntent makes it current and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last written by updateStatus. It needs only a context, not the running
     * service, and gives UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY)) {
            stat = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String plFile) {
        // A null playlist and a null or empty file name are both rejected here, with ERROR_SAVING
        // and an error broadcast that carries whatever file name was given.
        if ((playlist == null) || (plFile == null) || "".equals(plFile)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(plFile, null);
            return;
        }
        // SAVING is written here as well as in the SAVE branch, so a save that follows an EXPAND
        // is also skipped by the loader cancel in onDestroy.
        this.updateStatus(PlaylistStatus.SAVING);
        // A new loader built around the playlist replaces any loader left from an earlier request.
        // This is the object that onStartCommand marks as cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, plFile);
                this.updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(plFile);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(plFile, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String plFile) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, plFile);
        this.broadcaster.sendBroadcast(intent);
    }

    private void writeStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the matching
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String plFile, String plId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which step failed from the status name, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (plFile != null) {
            intent.putExtra(EXTRA_FILENAME, plFile);
        }
        if (plId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return ((PlaylistStatus.LOADING == stat) || (PlaylistStatus.EXPANDING == stat));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return ((PlaylistStatus.SAVING == stat) || (PlaylistStatus.EXPANDING == stat));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != this.status) {	// Don't cancel the saving of the playlist
            if (this.loader != null) {
                // Only a loader that is running or pending is marked; a loader that has already
                // finished keeps its state.
                if (this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else if (this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, even during a save that follows
        // expanding.
        if (this.expander != null) {
            if (this.expander.isRunning()) {
                this.expander.cancel();
            } else if (this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes intents here one at a time on its worker thread, so LOAD, EXPAND
        // and SAVE requests never run at the same time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.updateStatus(PlaylistStatus.LOADING);
                final String plFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000
                // ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if ((plFile == null) || "".equals(plFile)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(plFile, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(plFile, maxAge);
                    // The cancel checks come before the result check. A load that produced a
                    // playlist but was cancelled meanwhile is still reported as CANCELLED_LOADING
                    // and is never made current.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(plFile, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is set as current before the broadcast, so a receiver
                            // that calls getCurrentPlaylist when it gets this broadcast sees the
                            // new playlist.
                            setCurrentPlaylist(newPlaylist);
                            loadIntent.putExtra(EXTRA_FILENAME, plFile);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, plFile);
                        this.broadcaster.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The playlist is copied into a local once, so a later setCurrentPlaylist call
                // does not change which playlist is expanded or whose id appears in error
                // broadcasts.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(Podcast18281_PlaylistManager
                        .EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(Podcast18281_PlaylistManager
                        .EXTRA_TRACK_TYPES_RES_ID, 0);
                final String plFile = intent.getStringExtra(Podcast18281_PlaylistManager.EXTRA_FILENAME);
                boolean save = false;
                // A null file name passes this test, so a save can be requested without one. In
                // that case savePlaylist reports ERROR_SAVING after the expanded broadcast.
                if (!"".equals(plFile)) {
                    if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                }
                if (this.cancelled) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The id, name, description and options come from the current playlist.
                        // The four string arrays supply the added tracks, which addTracks receives
                        // together before build produces the new playlist.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);

                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            this.expander.description = playlistToExpand.description;
                            this.expander.options = playlistToExpand.options;
                            final Playlist.PlaylistExpander expanded = this.expander.addTracks(files, titles,
                                    descriptions, trackTypes);
                            expandedPlaylist = expanded.build();
                        }
                    }
                }
                // If the expander was cancelled, the result is dropped even when build returned a
                // playlist.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is recorded and broadcast before any save starts, so receivers get
                    // the expanded broadcast first, then SAVED or an error.
                    this.updateStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandIntent = new Intent();
                        expandIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(expandIntent);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, plFile);
                    }
                } else {
                    // This branch is reached when resources were unavailable or no playlist was
                    // built.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before the null checks, so even a rejected save shows as
                // saving until savePlaylist replaces the status with ERROR_SAVING.
                this.updateStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String plFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, plFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before IntentService
        // queues it. This lets a cancel take effect while an earlier request is still running,
        // instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again unless
                // a save is in progress.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * updateStatus is the only writer of both copies. The field feeds broadcasts and onDestroy,
     * and the preference feeds readStatus and the static helpers that call it.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        this.writeStatusPref(STATUS_KEY, newStatus);
    }
}
