/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, keeps the result in a static current playlist and reports each outcome through local
 * broadcasts. Every step goes through setStatus, which stores a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can query it through readStatus and
 * the isExpanding-style helpers. Cancel requests are handled in onStartCommand on the main thread:
 * it sets the cancelled flag and cancels the live loader or expander. onHandleIntent checks those
 * flags after its long work, so a cancelled result is never broadcast. Expanding needs a current
 * playlist and builds the new one from four string-array resources.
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

public class Podcast21822_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name is this prefix plus "PlaylistManager.…". getActionPrefix
     * returns the prefix plus "PlaylistManager." so receivers can match all of them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast21822" + ".";

	/**
	 * Set in onCreate and used by every result and error broadcast, so the broadcasts stay inside
	 * the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Assigned on the worker thread in onHandleIntent and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to true only by a cancel request, and nothing here resets it for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Used both for loading and for saving, which is why onDestroy leaves it alone while the
	 * status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Last value passed to setStatus; sendError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance. It is set after a successful load or expand
	 * and is the input for both expanding and saving.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast21822_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast21822_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
		// Must be ready before onHandleIntent runs, because every branch broadcasts through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		//Cancel any loading:
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader is cancelled by writing its state field directly; loadPlaylist and
				// onHandleIntent later see this through isCancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		//Cancel any expanding:
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
    }
	
	/**
	 * Files, Titles, Descriptions and TrackTypes arrays 
	 * are provided as separate array resource ids.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and the status is left unchanged.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// An absent or empty file name fails before any loader is created; sendError then
			// omits EXTRA_FILENAME when the name is null.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(fileName, null);
				return;
			}
			// Returns a playlist only when the status ends as FRESH; otherwise it returns null
			// with the status set to STALE, NOT_FOUND or ERROR_LOADING.
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
			//Note: cancelled may have changed any time.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {//User has cancelled
				//Note: loaded playlist will not be broadcast!
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Cancellation is reported as an ERROR broadcast whose EXTRA_STATUS is
				// CANCELLED_LOADING.
				sendError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// The broadcast carries only the file name and playlist id; receivers get the
					// playlist object from getCurrentPlaylist.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before sending, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
		    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}    
			} else {
				// EXTRA_STATUS is whatever loadPlaylist left behind: STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(notLoadedIntent);			
			}
			return;
		} 
		// Expanding replaces the current playlist with one built from the source playlist's id,
		// name and options plus tracks read from resources.
		if (ACTION_EXPAND.equals(action)) {	
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = currentPlaylist;
			// Expanding needs a prior successful load or a setCurrentPlaylist call; without one
			// the error broadcast carries neither a file name nor an id.
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			// Captured now so that later error broadcasts name the source playlist.
			String playlistId = sourcePlaylist.id;
			
            // Each resource id defaults to 0 when the extra is absent.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs the flag and a file name that is not empty. A null name
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
            Playlist newPlaylist = null;
            // A cancel that arrives before expansion starts stops the branch before any expander
            // is created.
            if (cancelled) {//User has cancelled
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			sendError(null, sourcePlaylist.id);
    			return;
            } else {
        		Resources r = getResources();
        		if (r != null) {
        			// Stored in the field before the long addTracks call, so onStartCommand can
        			// cancel it mid-way.
        			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
        			if (expander != null) {
        				String[] files = r.getStringArray(filesResId);
        				String[] titles = r.getStringArray(titlesResId);
        				String[] descriptions = r.getStringArray(descriptionsResId);
        				String[] trackTypes = r.getStringArray(trackTypesResId);
        				
        				// The expanded playlist carries over the options of the source playlist.
        				expander.options = sourcePlaylist.options;
        				newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
        			}
        		}
            }
    		// A cancel during addTracks is only noticed here, after build; the built playlist is
    		// discarded.
    		if (expander != null && expander.isCancelled()) {//User has cancelled
    			//Note: newPlaylist will not be broadcast
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			sendError(null, playlistId);
    			return;
    		}
    		if (newPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService receives the expanded playlist, before it replaces currentPlaylist.
    			AudioService.onPlaylistExpanded(newPlaylist);
    			if (newPlaylist != null) {
	    			// Like the loaded broadcast, this one carries only the new playlist id.
	    			Intent expandedIntent = new Intent();
	    			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			currentPlaylist = newPlaylist;
		    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(expandedIntent);
    			}    
    			// Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and
    			// then to SAVED or ERROR_SAVING, each with its own broadcast.
    			if (saveAfterExpanding) {
    				savePlaylist(newPlaylist, fileName);
    			}
			} else {
				// Reached when getResources returned null or the expander produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			sendError(null, playlistId);
			}
    		return;
		}
		// Saves whatever is current; a null playlist or file name ends in ERROR_SAVING.
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
    		String filePath = intent.getStringExtra(EXTRA_FILENAME);

    		savePlaylist(playlist, filePath);
    		return;
		}
		// All cancel work was already done in onStartCommand when this intent was queued.
		if (ACTION_CANCEL.equals(action)) {
			//Ignored
		}
	}	

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request before the intent is queued, so it can
        // interrupt work that onHandleIntent is doing on the worker thread.
        if (intent != null && Podcast21822_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
        	//Cancel any loading:
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
			
        	//Cancel any expanding:
        	if (expander != null) {
        		expander.cancel();
        	}
			
        	// Stopping the service leads to onDestroy, which checks the loader and expander again.
        	stopSelf();
        }
        
        // The cancel intent is still handed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	
	public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Milliseconds; a value of 0 or less accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Every broadcast below is sent through the LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
	
	/**
	 * Holds PlaylistStatus.name(), not the enum itself.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	
	/**
	 * Creates an intent that loads the playlist from fileName regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Explicit intent, so it is delivered to this service only.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21822_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age test.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load playlist from file and set the status accordingly.
	 * @return the loaded playlist or null if not loaded.
	 */
	private Playlist loadPlaylist(String filePath,
			long maxAgeMillisec) {
		Playlist playlist = null;
        // A fresh loader for each load, stored in the field so cancellation can reach it.
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	long createdWhen = 0l;
	        	// The current time is read before loading, so time spent reading the file does not
	        	// add to the computed age.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, filePath);
	            // If the loader was cancelled without failing, the status stays LOADING and null
	            // is returned; onHandleIntent then reports CANCELLED_LOADING.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	createdWhen = loader.timestamp;
		            long age = now - createdWhen;
					// Example: with a max age of 86400000 and a timestamp 3600000 ms ago, the age
					// is 3600000, so the file is FRESH. A timestamp in the future gives a negative
					// age and counts as STALE unless the max age is 0 or less.
					if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
		            	playlist = loader.read(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService gets the playlist before onHandleIntent makes it current.
		            	AudioService.onPlaylistLoaded(playlist);
					} else {
		            	setStatus(PlaylistStatus.STALE);
					}
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException fnfe) {
	        	// FileNotFoundException is caught before IOException because it is a subclass; it
	        	// maps to NOT_FOUND instead of ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}

		return playlist;
	}
	
	/**
	 * 
	 * @return true iff the stored PlaylistManager status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status, so the check works from any context without a running
		// service; it returns whatever setStatus wrote last.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @return true iff the stored PlaylistManager status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @return true iff the stored PlaylistManager status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves playlist to fileName.
	 * <p>Sends PLAYLIST_SAVED broadcast if successful otherwise sets ERROR_SAVING 
	 * and sends an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        // Checked before the status becomes SAVING, so a bad request goes straight to
        // ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendError(fileName, null);
			return;
        }
    	setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist; onDestroy will not cancel it
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
        	return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
        	sendPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);
	}
	
	/**
	 * Writes status to PlaylistManager shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so sendError right after sees the new value; writeStatus
		// then persists it for readStatus.
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void sendPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Podcast21822_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast21822_PlaylistManager.EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Send ERROR broadcast, including playlistId iff not null.
	 */
    private void sendError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Podcast21822_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so callers set the error status before calling this.
		errorIntent.putExtra(Podcast21822_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			errorIntent.putExtra(Podcast21822_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Podcast21822_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);			
	}
	
	
	/**
	 * readStatus returns UNKNOWN while this key is absent.
	 */
	protected static final String KEY_STATUS = "STATUS";//default = UNKNOWN
	private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast21822.PlaylistManager";

	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus sees the value as soon as setStatus
                // returns; this runs on the worker thread.
                editor.commit();
            }
    	}
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// PlaylistStatus.valueOf turns the stored name back into the enum constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets other code choose the source for expand and save without loading a file.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast21822_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
}
