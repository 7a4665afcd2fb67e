/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a saved playlist file
 * and rejects it when it is older than a maximum age. An EXPAND builds a new playlist from the
 * current one plus tracks read from four string-array resources, and can then save it; a SAVE
 * writes the current playlist. The current playlist lives in a static field shared with the rest
 * of the app, and AudioService is told of each loaded or expanded playlist before the broadcast
 * goes out. Each status change goes both to a volatile field and to shared preferences, so other
 * components can poll progress through the static status helpers, while a CANCEL is acted on at
 * once in onStartCommand.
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
 * IntentService handles one intent at a time in arrival order, so a SAVE queued after a LOAD sees
 * the playlist that load stored in currentPlaylist.
 */
public class Podcast20712_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Package-visible so other classes can build extra keys; unlike the action and broadcast
     * names, it does not start with the getPrefix string.
     */
    static final String EXTRA_PREF = "com.mivorio.dev430593.app476307.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREF + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREF + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREF + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREF + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREF + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREF + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREF + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREF + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREF + "STATUS";
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_FILE = "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager";
    private static final String TAG = "Podcast20712_PlaylistManager";

    /**
     * Static, so it outlives each service instance and is the source for every EXPAND and SAVE,
     * and for callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread but read and cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL and never reset, so any LOAD or EXPAND still queued on this instance
     * afterwards also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value stored in preferences; broadcastError and onDestroy read this copy instead
     * of the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast20712_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(TAG);		
	}	

    static Intent createLoadIntent(final Context context, final String inFilename) {
        // Explicit intent aimed at this service, so onStartCommand and then onHandleIntent receive
        // it.
        final Intent theIntent = new Intent(ACTION_LOAD, null, context, Podcast20712_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, inFilename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
        // accepted; without this extra the default is one day.
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return theIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. After a cancel no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(final String inFilename, final long inMaxAgeMillis) {
        Playlist thePlaylist = null;
        //Load old items, if available
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the time spent reading does not count toward
                // the file's age.
                long theCurTimeMillis = System.currentTimeMillis();
                loader.load(this, inFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the one-day default of 86400000 ms: a file stamped two days ago
                    // gives an age of 172800000, which exceeds the limit and yields STALE; a
                    // timestamp in the future gives a negative age and is stale too.
                    long theAgeMillis = theCurTimeMillis - loader.timestamp;
                    if (inMaxAgeMillis > 0 && (theAgeMillis < 0 || theAgeMillis > inMaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read and AudioService is notified only for a file within
                        // the age limit.
                        thePlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thePlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it gets its own status and no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thePlaylist;
    }

    static PlaylistStatus readStatus(final ContextWrapper inContextWrapper) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        // Reads the stored status, so it works from any component and even when the service is not
        // running.
        final SharedPreferences thePrefs = inContextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (thePrefs != null && thePrefs.contains(PREF_STATUS)) {
            final String theName = thePrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // Stored names always come from setStatus via name(), so valueOf maps them back to the
            // same constant; a missing key yields UNKNOWN.
            theStatus = PlaylistStatus.valueOf(theName);
        }
        return theStatus;
    }

    public static String getPrefix() {
        // Returns the prefix that the action and broadcast names share.
        return "com.mivorio.dev430593.app476307.Podcast20712.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist inCurrentPlaylist) {
        // Replaces the shared playlist that the next EXPAND or SAVE will use.
        currentPlaylist = inCurrentPlaylist;
    }

    private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
        // A null playlist, or a null or empty filename, skips straight to the error path below.
        if (inPlaylist != null && inFilename != null && !"".equals(inFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field lets onDestroy see it; with status SAVING it
            // leaves the loader alone.
            loader = new Playlist.PlaylistLoader(inPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, inFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(inFilename);
                    // Returning here keeps a successful save from reaching the error reporting
                    // below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on bad arguments or an IOException; the error broadcast leaves out the filename
        // when it is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(inFilename, null);
    }

    private void setStatus(final PlaylistStatus inStatus) {
        status = inStatus;
        // Status is also stored in preferences so readStatus and the is-helpers see it from other
        // components.
        saveStatus(PREF_STATUS, inStatus);
    }

    private void broadcastPlaylistSaved(final String inFilename) {
        final Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_FILENAME, inFilename);
        // Relies on broadcaster having been set in onCreate.
        broadcaster.sendBroadcast(theIntent);
    }

    private void saveStatus(final String inKey, final PlaylistStatus inStatus) {
        final SharedPreferences thePrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (thePrefs != null) {
            final SharedPreferences.Editor theEditor = thePrefs.edit();
            if (theEditor != null) {
                theEditor.putString(inKey, inStatus.name());
                // commit writes synchronously, so the stored status is in place before setStatus
                // returns and the next step runs.
                theEditor.commit();
            }
        }
    }

    private void broadcastError(final String inFilename, final String inPlaylistId) {
        final Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_ERROR);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before broadcastError to
        // report the right cause.
        theIntent.putExtra(EXTRA_STATUS, status.name());
        if (inFilename != null) {
            theIntent.putExtra(EXTRA_FILENAME, inFilename);
        }
        if (inPlaylistId != null) {
            theIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }
        broadcaster.sendBroadcast(theIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper inContextWrapper) {
        // Like the two helpers below, this answers from stored preferences rather than from a live
        // service instance.
        return readStatus(inContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper inContextWrapper) {
        final PlaylistStatus theStatus = readStatus(inContextWrapper);
        return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper inContextWrapper) {
        final PlaylistStatus theStatus = readStatus(inContextWrapper);
        return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Notify the loader, but not if saving, in which case don't interfere
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly, which loader.isCancelled
            // later reports.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        //Notify the expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // An expansion in progress is cancelled whether or not a save follows.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent inIntent) {
        if (inIntent != null) {
            final String theAction = inIntent.getAction();
            if (ACTION_LOAD.equals(theAction)) {
                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);
                final String theFilename = inIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long theMaxAgeMillis = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once, before any loader is made.
                if (theFilename == null || "".equals(theFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(theFilename, null);
                } else {
                    final Playlist thePlaylist = loadPlaylist(theFilename, theMaxAgeMillis);
                    // Cancellation can arrive through the service flag, the loader or the
                    // expander, and any one of them reports CANCELLED_LOADING in place of whatever
                    // loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(theFilename, null);
                    } else {
                        if (thePlaylist != null) {
                            if (thePlaylist != null) {
                                final Intent theIntent = new Intent();
                                theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = thePlaylist;
                                theIntent.putExtra(EXTRA_FILENAME, theFilename);
                                // Receivers get the playlist id, not the playlist; the playlist
                                // itself is read through getCurrentPlaylist.
                                theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                                broadcaster.sendBroadcast(theIntent);
                            }
                        } else {
                            //Notify the client that there is no good playlist
                            final Intent theIntent = new Intent();
                            theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            theIntent.putExtra(EXTRA_STATUS, status.name());
                            theIntent.putExtra(EXTRA_FILENAME, theFilename);
                            broadcaster.sendBroadcast(theIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(theAction)) {
                // Expansion always starts from the shared currentPlaylist, so a LOAD or
                // setCurrentPlaylist must come first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist thePlaylist = currentPlaylist;
                final Playlist theExpandedPlaylist;
                //Check that there is a playlist to expand
                if (thePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String thePlaylistId = thePlaylist.id;
                    // These four extras default to 0, which is never a valid resource ID, so
                    // callers must supply all four.
                    final int theFilesRes = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int theTitlesRes = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int theDescriptionsRes = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int theTrackTypesRes = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String theFilename = inIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename passes this test, and if
                    // the flag is set, savePlaylist then reports ERROR_SAVING.
                    final boolean theSaveAfterExpanding = !"".equals(theFilename)
                        && inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here reports at once and skips building; the later check then
                    // sees CANCELLED_EXPANDING and does not report twice.
                    if (cancelled) {
                        theExpandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                    } else if (thePlaylist == null) {
                        theExpandedPlaylist = null;
                    } else {
                        final Resources theRes = this.getResources();
                        if (theRes != null) {
                            // The new playlist keeps the id and title of the source, and the lines
                            // below copy its author, link, description and image URL.
                            expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
                            if (expander != null) {
                                final String[] theFiles = theRes.getStringArray(theFilesRes);
                                final String[] theTitles = theRes.getStringArray(theTitlesRes);
                                final String[] theDescriptions = theRes.getStringArray(theDescriptionsRes);
                                final String[] theTrackTypes = theRes.getStringArray(theTrackTypesRes);
                                expander.author = thePlaylist.author;
                                expander.link = thePlaylist.link;
                                expander.description = thePlaylist.description;
                                expander.imageUrl = thePlaylist.imageUrl;
                                // The four resource arrays go to addTracks, and build produces the
                                // expanded playlist.
                                theExpandedPlaylist = expander.addTracks(theFiles, theTitles, theDescriptions, theTrackTypes).build();
                            } else {
                                theExpandedPlaylist = null;
                            }
                        } else {
                            theExpandedPlaylist = null;
                        }
                    }

                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Prevents a second CANCELLED_EXPANDING broadcast when the early cancel
                        // path above has already sent one.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, thePlaylistId);
                        }
                    } else {
                        if (theExpandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, thePlaylistId);
                        } else {
                            // AudioService is notified before currentPlaylist changes and before
                            // the broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(theExpandedPlaylist);
                            if (theExpandedPlaylist != null) {
                                final Intent theIntent = new Intent();
                                theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, as in LOAD, so receivers read the
                                // expanded playlist.
                                currentPlaylist = theExpandedPlaylist;
                                theIntent.putExtra(EXTRA_PLAYLIST_ID, theExpandedPlaylist.id);
                                broadcaster.sendBroadcast(theIntent);
                            }
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so status goes EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (theSaveAfterExpanding) {
                                savePlaylist(theExpandedPlaylist, theFilename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(theAction)) {
                // Saves whatever currentPlaylist holds at this point in the queue.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, inIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(theAction)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String theAction = intent.getAction();
            if (ACTION_CANCEL.equals(theAction)) {
                // onStartCommand runs on the main thread when the request arrives, while
                // onHandleIntent may still be busy with earlier work, so the cancel takes effect
                // now instead of after the queue drains.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any pending or running loader
                // or expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through the superclass, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
