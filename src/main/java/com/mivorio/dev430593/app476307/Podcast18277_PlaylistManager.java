package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service thread for loading/expanding/saving playlists
public class Podcast18277_PlaylistManager extends IntentService {
	
	// Used to broadcast certain events back to the app UI
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by every instance and by static callers. It is set by the loaded and expanded
	 * notifications and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	// PlaylistLoader used to load/save playlists
	private volatile Playlist.PlaylistLoader loader;
	// PlaylistExpander used to expand playlists
	private volatile Playlist.PlaylistExpander expander;
	
	// Indicates that playlist was cancelled while loading or expanding
	private volatile boolean cancelled;
	
	// Status of the current playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	// Initialize the service
	@Override
	public void onCreate(){
		super.onCreate();
		// Broadcasts stay inside this app's process, so receivers must register with the same
		// LocalBroadcastManager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	public Podcast18277_PlaylistManager() {
		// IntentService runs queued intents one at a time on a worker thread named by this string.
		super("Podcast18277_PlaylistManager");
	}
	
	// Get an Intent to trigger a load of the playlist with the specified file name
	static Intent createLoadIntent(Context context, String fileName) {
		// The prefix plus "action.LOAD" yields the exact LOAD action string that onHandleIntent
		// compares against.
		Intent intent = new Intent(Podcast18277_PlaylistManager.getActionPrefix()
	            + "action.LOAD", null, context, Podcast18277_PlaylistManager.class);
	    // Passing 0 matters, because onHandleIntent defaults a missing max age to 86400000 ms (24
	    // hours).
	    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
	    // A max age of 0 disables the age check
	    intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    		0L);
	    return intent;
	}
	
	
	// Load the saved playlist with the indicated file name.
	// If maxAgeMillis is positive and the saved playlist is older than
	// maxAgeMillis (or was saved in the future), the status is set to
	// STALE and null is returned.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stays ERROR_LOADING for any IOException except FileNotFoundException, which switches it
		// to NOT_FOUND.
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null){
			try {
				// Taken before open, so the age is measured from the request rather than from when
				// opening finished.
				long now = System.currentTimeMillis();
				
				// Open the saved playlist
				loader.load(this, fileName);
				
				// A cancelled or failed open returns null. A cancelled open leaves the status as
				// the caller set it; a failed one sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()){
					// Negative when the save time is in the future. Example: maxAgeMillis 86400000
					// with a save 90000000 ms ago fails the check and marks STALE.
					long lastUpdatedMillis = now - loader.timestamp;
					if(maxAgeMillis <= 0 || lastUpdatedMillis >= 0 && maxAgeMillis >= lastUpdatedMillis){
						// Retrieve the playlist
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!loader.isCancelled()){
					setStatus(errorStatus);
				}
				// A STALE result also returns null here, so the caller reports it as not loaded.
				return playlist;
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			setStatus(errorStatus);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName){
		// A null playlist or a null or empty file name skips saving and falls through to
		// ERROR_SAVING.
		if(playlist != null && fileName != null && !"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader lets CANCEL reach the save in progress. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null){
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The playlist could not be saved for some reason
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	// Cancel outstanding operations when the service is destroyed
	@Override
	public void onDestroy(){
		// Unless a save is in progress, cancel the outstanding load
		if(status != PlaylistStatus.SAVING){
			// Only the loader is protected during SAVING; a running expander is still cancelled
			// below.
			if(loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	// Cancel the load, expand, or save operations
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			String action = intent.getAction();
			// Handled here, on the main thread, because onHandleIntent only sees an intent after
			// the running one finishes. Setting the flags here stops a load or expand midway.
			if ("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		
	    // super still queues the CANCEL intent, which onHandleIntent ignores.
	    return super.onStartCommand(intent, flags, startId);
	  }
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. Every status change is persisted so other components can read
		// it through getStatus.
		if(intent != null){
			final String action = intent.getAction();
			
			Playlist playlist = null;
			if("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.LOAD".equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
				// With no max age extra, a saved playlist older than 86400000 ms (24 hours) is
				// treated as STALE.
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// If the load was cancelled, report it and return immediately
					if(cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// A null playlist here means STALE, NOT_FOUND, ERROR_LOADING or a failed open.
					// The broadcast carries the status to tell them apart.
					if(playlist != null){
						notifyPlaylistLoaded(filename, playlist);
					} else{
						notifyPlaylistNotLoaded(filename);
					}
				}
			} else if("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.EXPAND".equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the expand works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if(sourcePlaylist != null){
					String playlistId = sourcePlaylist.id;
					
					boolean saveAfterExpanding = false;
					
					// Retrieve other required information from the Intent
					final int playlistPathsResId = intent.getIntExtra(
							"com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each resource id must be supplied; the default of 0 names no resource.
					final int playlistTitlesResId = intent.getIntExtra(
							"com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = intent.getIntExtra(
							"com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResId = intent.getIntExtra(
							"com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A missing one (null) still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(fileName)){
						saveAfterExpanding = intent.getBooleanExtra(
								"com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// A CANCEL received before the expand starts skips the work entirely.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, playlistId);
						return;
					} else if(sourcePlaylist != null){
						Resources resources = getResources();
						if(resources != null){
							// A new expander per request, so onDestroy and CANCEL act on this
							// expand.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if(expander != null){
								// Always use the playlist id and name from the original playlist
								final String[] playlistPaths = resources.getStringArray(playlistPathsResId);
								final String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								final String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);

								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.link = sourcePlaylist.link;
								expander.author = sourcePlaylist.author;
								playlist = expander.addTracks(
									playlistPaths, playlistTitles,
									playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					
					// If the expand was cancelled, report it and return immediately
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(playlist != null){
						// The audio service below is given the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);

						// Let the audio service know that the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);
						
						// notifyPlaylistExpanded replaces currentPlaylist with the expanded
						// playlist before any save.
						if(playlist != null){
							notifyPlaylistExpanded(playlist);
						}
						// Saving overwrites the EXPANDED status with SAVING, then SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding){
							savePlaylist(playlist, fileName);
						}
					} else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a file
					// name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.SAVE".equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent runs; null reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME"));
			} else if("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.CANCEL".equals(action)){
				// Don't do anything here, as cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Reads the persisted status, so it works without a running service instance. valueOf throws
	 * IllegalArgumentException if the stored name matches no constant, so renaming a constant
	 * breaks older stored values.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Retrieve from preference
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager", 
				android.content.ContextWrapper.MODE_PRIVATE);
		if(prefs != null){
			// Must match the key setStatus writes, in the same preferences file.
			String key = "STATUS";
			if(prefs.contains(key)){
				status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.";
	}
	
	// Broadcasts that the playlist was loaded from disk and is ready for use
	private void notifyPlaylistLoaded(String fileName, Playlist playlist){
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before the broadcast so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;

		if(fileName != null){
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlist != null){
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		}
		
		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}
	
	
	// Broadcasts that the playlist could not be loaded from disk
	private void notifyPlaylistNotLoaded(String fileName){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent so receivers can tell STALE, NOT_FOUND and other outcomes apart.
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS", status.name());

		if(fileName != null){
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
		}
		
		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}
	
	
	// Broadcasts that the playlist has been expanded
	private void notifyPlaylistExpanded(Playlist playlist){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;

		if(playlist != null){
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		}
		
		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}
	
	
	// Keeps the status in memory and in the preferences
	private void setStatus(PlaylistStatus status){
		// The field is volatile because onDestroy and onStartCommand read it on the main thread
		// while onHandleIntent writes it on the worker.
		this.status = status;
		
		saveStatusPreference("STATUS", status);
	}
	
	
	private void saveStatusPreference(String id, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager", MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			 if(prefsEditor != null){
				 prefsEditor.putString(id, status.name());
				 // commit writes synchronously, so getStatus sees the new value as soon as
				 // setStatus returns.
				 prefsEditor.commit();
			 }
		}
	}
	
	
	// Broadcast a Playlist error event
	private void broadcastError(String fileName, String playlistId){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at the moment of the error, so setStatus must run before this.
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS", status.name());
		
		if(fileName != null){
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null){
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastPlaylistSaved(String fileName){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Never null here, because savePlaylist broadcasts success only after checking the name.
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", fileName);
		
		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}
	
	
	// Return the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	// Set the current playlist
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	
	// Indicates if the current playlist is being expanded
	static boolean isExpanding(android.content.ContextWrapper context) {
		boolean isExpanding = false;
		
		// Based on the persisted status, which stays EXPANDING until a later setStatus replaces
		// it.
		isExpanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}
	
	
	// Indicates if the current playlist is being loaded or expanded
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus status = getStatus(context);
		isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
	}
	
	
	// Indicates if the current playlist is being saved or expanded
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus status = getStatus(context);
		isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return isSavingOrExpanding;
	}
	
}
