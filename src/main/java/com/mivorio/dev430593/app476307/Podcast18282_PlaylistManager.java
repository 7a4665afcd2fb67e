/*
 * Runs load, expand, save and cancel requests for playlists on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step goes through setStatus, which keeps
 * the PlaylistStatus both in a volatile field and in private SharedPreferences, so readStatus and
 * the isLoading/isExpanding helpers can check progress from any context. A loaded or expanded
 * playlist is held in the static currentPlaylist, which EXPAND and SAVE then read, so either a
 * successful load or setCurrentPlaylist must come first. Cancel is handled in onStartCommand on
 * the calling thread, where it flags the loader and expander so that a request already running on
 * the worker can end as cancelled.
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

// IntentService that loads, expands and saves playlists on its worker thread
public class Podcast18282_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
	 * in this class sets it back to false.
	 */
	private volatile boolean cancelled;	
	// Reads and writes the playlist file
	private volatile Playlist.PlaylistLoader playlistFile;		
	/**
	 * Static, so it is shared by service instances and callers; load and expand set it, EXPAND
	 * uses it as the source and SAVE writes it out.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * Replaced for each EXPAND request and kept in a field so onStartCommand and onDestroy can
	 * cancel it while the worker is building.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and
	 * broadcastPlaylistNotLoaded put its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String APP_PACKAGE = "com.mivorio.dev430593.app476307";
	/**
	 * For example, ACTION_LOAD becomes
	 * "com.mivorio.dev430593.app476307.Podcast18282.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_PREFIX = APP_PACKAGE + ".Podcast18282." + "PlaylistManager" + ".";

	// Actions handled by this service
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";		
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Actions for broadcasting back results
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use the shorter ".PlaylistManager.extra." prefix, which has no "Podcast18282"
	 * segment.
	 */
	static final String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	// Maximum age of a playlist before it is considered out of date
	static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";

	/**
	 * This preferences file holds only the KEY_STATUS entry.
	 */
	static final String PREFS_NAME = APP_PACKAGE + "." + "Podcast18282" + "." + "PlaylistManager";

	static final String KEY_STATUS = "STATUS";

	 /**
	  * Sets a max age of 0, which turns off the staleness test in loadPlaylist, so the file is
	  * read whatever its timestamp.
	  */
	 static Intent createLoadIntent(Context context, String filename) {
		 Intent i;
		 i = new Intent(ACTION_LOAD, null, context, Podcast18282_PlaylistManager.class);
		 i.putExtra(EXTRA_FILENAME, filename);
		 i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 return i;
	}
	 
	 // Called from a different thread
	 private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field, not a local, so a cancel from the main thread can reach the loader
		// that is running.
		playlistFile = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus;

		try {
			if (null != playlistFile) {
				// Taken before load, so the time spent loading does not add to the measured age.
				long nowMillis = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancel leaves the status unchanged here, so the caller's LOADING remains.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// result is still null
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillis = nowMillis - playlistFile.timestamp;

					// A timestamp later than now gives a negative age, which also counts as STALE;
					// maxAge 0 or less skips the test.
					if ((maxAgeMillis > 0)
							&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						errorStatus = PlaylistStatus.STALE;
						setStatus(errorStatus);
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
			setStatus(errorStatus);
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(errorStatus);
		}

		return playlist;
	}
	 
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((null != prefs) && 
			(prefs.contains(Podcast18282_PlaylistManager.KEY_STATUS))) {						
			// The stored string is always an enum name written by writeStatusPreference, so
			// valueOf maps it back to the constant.
			result = PlaylistStatus.valueOf(prefs.getString(Podcast18282_PlaylistManager.KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored preference and not the instance field, so any component sees
	 * the status of the last request.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * This must run, or a load must succeed, before ACTION_EXPAND or ACTION_SAVE; otherwise those
	 * report an error.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Podcast18282_PlaylistManager() {
		super("Podcast18282_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader unless it is saving
		if (status != PlaylistStatus.SAVING) {
			// The loader is flagged by setting its state directly.
			if ((null != playlistFile) &&
					(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if ((null != expander) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
 // Called from a different thread
 	private void savePlaylist(Playlist playlist, String filename) {
 		// A null playlist or a null or empty filename gives ERROR_SAVING, and the error broadcast
 		// may then carry no filename.
 		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
 			setStatus(PlaylistStatus.ERROR_SAVING);
 			broadcastError(filename, null);
 		} else {
 			// SAVING is set before the loader is swapped, so onDestroy leaves the loader alone
 			// during the write.
 			setStatus(PlaylistStatus.SAVING);
 			playlistFile = new Playlist.PlaylistLoader(playlist);
 			if (null != playlistFile) {

 				try {
 					playlistFile.save(this, filename);
 					setStatus(PlaylistStatus.SAVED);
 					broadcastPlaylistSaved(filename);
 				} catch (IOException e) {
 					e.printStackTrace();
 					setStatus(PlaylistStatus.ERROR_SAVING);
 					broadcastError(filename, null);
 				}
 			}
 		}
 	}

 	/**
 	 * Keeps the field and the stored preference in step; every status change in this class goes
 	 * through here.
 	 */
 	private void setStatus(PlaylistStatus status) {
 		this.status = status;
 		writeStatusPreference(KEY_STATUS, status);
 	}
 	
 	private void broadcastPlaylistSaved(String filename) {
 		Intent intent = new Intent();
 		intent.setAction(BROADCAST_PLAYLIST_SAVED);
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_FILENAME, filename);
 		broadcastManager.sendBroadcast(intent);
 	}	

 	private void writeStatusPreference(String key, PlaylistStatus status) {
 		SharedPreferences prefs;
 		SharedPreferences.Editor editor;

 		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
 		if (null != prefs) {					
 			editor = prefs.edit();
 			if (null != editor) {
 				editor.putString(key, status.name());
 				// commit writes synchronously, so readStatus elsewhere sees the new value once
 				// this returns.
 				editor.commit();
 			}
 		}	
 	}
 	
 	/**
 	 * The current status tells receivers which failure occurred; filename and playlist id are
 	 * added only when non-null.
 	 */
 	private void broadcastError(String filename, String playlistId) {
 		Intent intent = new Intent();
 		intent.setAction(BROADCAST_ERROR);
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_STATUS, status.name());
 		if (null != filename) {
 			intent.putExtra(EXTRA_FILENAME, filename);
 		}
 		if (null != playlistId) {
 			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 		}
 		broadcastManager.sendBroadcast(intent);
 	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours (86400000 ms); createLoadIntent passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);		

				if ((null != filename) && !("".equals(filename))) {

					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, because loadPlaylist leaves the status at
					// LOADING on cancel; this turns it into CANCELLED_LOADING.
					if (cancelled || ((null != playlistFile) && playlistFile.isCancelled()) ||
						((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);	
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Null when nothing has been loaded or set, which leads to ERROR_EXPANDING with
				// neither a filename nor an id.
				Playlist sourcePlaylist = Podcast18282_PlaylistManager.currentPlaylist;
				if (null != sourcePlaylist) {					
					String playlistId = sourcePlaylist.id;
				    int filesResId;
				    int titlesResId;
				    int descriptionsResId;
				    int trackTypesResId;
				    String filename;
				    boolean saveAfter;
				    
					// Get the parameters from the intent
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename turns saving off, but a null one does not ("".equals(null)
					// is false), and savePlaylist then reports ERROR_SAVING.
					saveAfter = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before building starts ends the request early without
					// creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);	
						playlist = null;
						return;
					} else if (null != sourcePlaylist) {					
						Resources resources = getResources();
						if (null != resources) {						
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (null != expander) {
						    	String[] files, titles, descriptions, trackTypes;

						    	files = resources.getStringArray(filesResId);
						    	titles = resources.getStringArray(titlesResId);
						    	descriptions = resources.getStringArray(descriptionsResId);
						    	trackTypes = resources.getStringArray(trackTypesResId);

						    	// Copy across the expander properties
						    	expander.imageUrl = sourcePlaylist.imageUrl;
						    	expander.title = sourcePlaylist.title;
						    	expander.link = sourcePlaylist.link;

						    	// The expander takes image, title and link from the source, adds
						    	// the tracks from the four arrays in parallel, then builds the new
						    	// playlist.
						    	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();								
							}
						}
					}

					// A cancel during building wins over any playlist that was built.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears about the playlist before the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// This marks the full-blown/expanded version 
							// as the selected menu/playlist
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							// The save runs on the same worker, so the EXPANDED status is next
							// replaced by SAVING and then by SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static playlist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = Podcast18282_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else 
				if (ACTION_CANCEL.equals(action)) {
				// Do nothing, except handle onStartCommand()
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent)
				&& ACTION_CANCEL.equals(intent.getAction())) {	
			cancelled = true;
			if (null != playlistFile) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// Stopping the service also triggers onDestroy, which cancels again unless the status
			// is SAVING.
			stopSelf(); 
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Called from a different thread
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {		
		// The playlist must be non-null because its id is read; the LOAD branch calls this only in
		// that case.
		Intent intent = new Intent();
	
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Makes the loaded playlist the source for later EXPAND and SAVE requests.
		currentPlaylist = playlist;
			
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
	
		broadcastManager.sendBroadcast(intent);
	}
	
	// Called from a different thread
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);	
	}
}
