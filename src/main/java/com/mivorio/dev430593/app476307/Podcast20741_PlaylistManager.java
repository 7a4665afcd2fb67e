/*
 * Runs playlist work in the background: loading a playlist from a file, expanding the loaded
 * playlist with tracks from string-array resources, and saving it, with results sent out as local
 * broadcasts. Each request arrives as an intent and is dispatched on its action in onHandleIntent
 * on the worker thread. Every outcome is recorded as a PlaylistStatus, both in a field and in
 * shared preferences, so other components can poll it through the static readStatus helpers. The
 * last loaded or expanded playlist lives in a static field, and expand and save work on that
 * field, so they only do anything once a load or setLoadedPlaylist has supplied it. Cancel
 * requests are handled in onStartCommand on the main thread, so they reach a job that is already
 * running instead of waiting behind it.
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
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * never overlap; onStartCommand and onDestroy still run on the main thread alongside that work.
 */
public class Podcast20741_PlaylistManager extends IntentService {
	
	// ACTIONS
	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	// EXTRAS
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MEDIA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 ms; the maximum age used when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	
    /**
     * Builds an explicit intent for this service; passing a max age of 0 overrides the one-day
     * default that onHandleIntent would otherwise apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20741_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero disables the staleness check
        long maxAgeMS = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMS);

        return intent;
    }

	// BROADCASTS
    private static final String B_PREFIX = "com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.";

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader ends
	 * cancelled or failed. In the cancelled case the status is left unchanged.
	 */
	private Playlist loadPlaylist(String fileToLoad, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy can mark this
		// loader cancelled from the main thread.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	        try {
	        	// Read before loading, so the age is measured from when the request started, not
	        	// from when the file finished loading.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, fileToLoad);
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	            	// Check if playlist needs to be re-loaded (bypassing local version)
	            	long age = (now - loader.timestamp); // In ms
	            	if (maxAgeMilliseconds > 0
	            			&& (age < 0 || age > maxAgeMilliseconds)) {
	            		// Too old
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
	            		playlist = loader.read(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException fnfe) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// to get its own status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Volatile because the main thread cancels these objects while the worker thread is using
	 * them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager";

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so the playlist outlives this service instance and is still there when a later
	 * intent starts a new instance in the same process.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only by a cancel request and not cleared in this class, so later load and expand intents
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the value last written by setStatus under the "STATUS" key, or UNKNOWN if nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// get from shared preferences
    	SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		if (settings.contains("STATUS")) {
    			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return result;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	private void putStatus(String what, PlaylistStatus status) {
    	// put to shared preferences
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
				editor.putString(what, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to the next step.
				editor.commit();
			}
    	}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}
	
	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because an expand can be followed by a
	 * save within the same intent.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	public Podcast20741_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast20741_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Podcast20741_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * The current status tells receivers which failure happened; filename and playlist id are
	 * added only when non-null, so receivers must cope with either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast an intent to say there's been an error
	    Intent intent = new Intent();
	    // Set the broadcast action
	    intent.setAction(B_PREFIX + "ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	    // broadcast the intent using the context of this service
	    broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		// broadcast an intent to say the playlist has been saved
	    Intent intent = new Intent();
	    // Set the broadcast action
	    intent.setAction(B_PREFIX + "PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra(EXTRA_FILENAME, filename);

	    // broadcast the intent using the context of this service
	    broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * All status changes go through here so the field and the stored preference stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", this.status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// acquire a broadcast handler
	    broadcaster = LocalBroadcastManager.getInstance(this);
	    
	}

	@Override
	public void onDestroy() {
        // Make sure any loading is cancelled too
        if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
        	// Set first so anyone polling readStatus sees LOADING during the file read.
        	setStatus(PlaylistStatus.LOADING);
			String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			if (fileToLoad == null || "".equals(fileToLoad)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileToLoad, null);
			} else {
				Playlist myPlayList = loadPlaylist(fileToLoad, maxAgeMilliseconds);
				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even
				// when a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					
					if (myPlayList != null) {
						// broadcast an intent to say the playlist has been loaded
				        if (myPlayList != null) {
						    Intent resultIntent = new Intent();
						    // Set the broadcast action
						    resultIntent.setAction(B_PREFIX + "PLAYLIST_LOADED");
						    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The shared playlist changes only on this success path; a stale or
						    // missing file leaves the previous one in place.
						    Podcast20741_PlaylistManager.loadedPlaylist = myPlayList;
						    resultIntent.putExtra(EXTRA_FILENAME, fileToLoad);
						    resultIntent.putExtra(EXTRA_PLAYLIST_ID, myPlayList.id);
	
						    // broadcast the intent using the context of this service
						    broadcaster.sendBroadcast(resultIntent);
				        }
					} else {
						// broadcast an intent to say the playlist has not been loaded
					    Intent resultIntent = new Intent();
					    // Set the broadcast action
					    resultIntent.setAction(B_PREFIX + "PLAYLIST_NOT_LOADED");
					    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
					    // ERROR_LOADING.
					    resultIntent.putExtra(EXTRA_STATUS, status.name());
					    resultIntent.putExtra(EXTRA_FILENAME, fileToLoad);
	
					    // broadcast the intent using the context of this service
					    broadcaster.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileToLoad, null);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist myPlayList = loadedPlaylist;
        	Playlist playlist = null;
        	if (myPlayList != null) {
        		String playlistId = myPlayList.id;
    			// All four resource ids are read from the intent, with 0 as the default when one
    			// is missing.
    			int 	mediaFilesResId = intent.getIntExtra(EXTRA_MEDIA_FILES_RES_ID, 0),
						titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypeResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
    			String	filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving happens only if the flag is true and the filename is not empty; a null
    			// filename passes this test but savePlaylist then reports ERROR_SAVING.
    			boolean	saveAfterExpanding = !"".equals(filename) && 
    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
    			// A cancel that arrived before this point stops the expand before any resources
    			// are read.
    			if (cancelled) {
    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, myPlayList.id);
    	        	return;
    			} else if (myPlayList != null) {
	            	// Expand the playlist from the track resources
	            	Resources resources = getResources();
	            	if (resources != null) {
						// Stored in the field so a cancel request can reach it; the author, link,
						// description and image URL of the loaded playlist are copied onto it
						// before building.
						expander = new Playlist.PlaylistExpander(myPlayList.id, myPlayList.name);
	            		if (expander != null) {
		    			    String[] 	mediaFiles = resources.getStringArray(mediaFilesResId),
						    			titles = resources.getStringArray(titleResId),
						    			descriptions = resources.getStringArray(descriptionResId),
						    			trackTypes = resources.getStringArray(trackTypeResId);
							expander.author = myPlayList.author;
							expander.link = myPlayList.link;
							expander.description = myPlayList.description;
							expander.imageUrl = myPlayList.imageUrl;
							playlist = expander.addTracks(mediaFiles, titles, descriptions, trackTypes).build();
	            		}
	            	}
    			}
            	// Cancellation wins over a built playlist, so nothing is published if the expander
            	// was cancelled during the build.
            	if (expander != null && expander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
            	} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
						
					AudioService.onPlaylistExpanded(playlist);
					
					// broadcast an intent to say the playlist has been expanded
			        if (playlist != null) {
					    Intent resultIntent = new Intent();
					    // Set the broadcast action
					    resultIntent.setAction(B_PREFIX + "PLAYLIST_EXPANDED");
					    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The expanded playlist replaces the shared one, so a later save writes
					    // the expanded version.
					    Podcast20741_PlaylistManager.loadedPlaylist = playlist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    // broadcast the intent using the context of this service
					    broadcaster.sendBroadcast(resultIntent);
			        }
			        
			        // Runs inside the same intent, so SAVING and then SAVED or ERROR_SAVING follow
			        // EXPANDED in the status.
			        if (saveAfterExpanding) {
						// Now try and save the expanded playlist
						savePlaylist(playlist, filename);
			        }
            	} else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
            	}
            } else {
	        	// No playlist had been loaded, so the error is broadcast without a playlist id.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves the shared playlist, which is null until a load, an expand or
        	// setLoadedPlaylist has set it.
        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling happens with onStartCommand
		}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancellation is handled here on the main thread while the worker may be busy; the
			// intent is still passed to super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Make a note of (need for) cancellation
				cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING; otherwise it reuses the
	 * loader field with a loader wrapping the playlist, which onDestroy leaves alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
		        try {
		        	loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
		        } catch (IOException ioEx) {
		        	ioEx.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(filename, null);
		        }
			}
		}
	}
}
