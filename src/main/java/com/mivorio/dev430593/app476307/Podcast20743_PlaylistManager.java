package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast20743_PlaylistManager extends IntentService 
{
	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared by every service instance and by package callers. It is replaced
	 * only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager       broadcastManager = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set, this stays true for the life of this service instance, so every later LOAD or
	 * EXPAND handled by the instance reports as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Podcast20743_PlaylistManager() 
	{
		super("Podcast20743_PlaylistManager");
	}
	
	/**
	 * Creates an intent for an LOAD operation
	 * @param context
	 * 		The context to use
	 * @param filename
	 * 		The full path to the playlist file
	 * @return
	 * 		The created intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maxAge of 0 skips the freshness check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file
	 * @param filename
	 * 		The full path the to file
	 * @param maxAge
	 * 		The maxAge of the playlist in milliseconds.  If the age of the playlist file
	 * 		is greater than the maxAge, it will not be loaded.
	 * @return
	 * 		The loaded Playlist or null if there was an error or the file did not meet
	 * 		the freshness criteria.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Taken before load() so the time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the load is cancelled, null is returned and the status is left as the caller
				// set it. If it fails without an exception, null is returned with ERROR_LOADING.
				if (!playlistFile.isCancelled() && playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					if (maxAge > 0)
					{
						// Example: timestamp 1000, now 6000 and maxAge 4000 give an age of 5000,
						// so the playlist is STALE. A timestamp in the future (negative age) is
						// also STALE.
						long age = now - playlistFile.timestamp;
						if (age < 0 || age > maxAge)
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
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
	
	/**
	 * Saves a playlist to a file
	 * @param playlist
	 * 		The playlist to save
	 * @param filename
	 * 		The full path the file to save the playlist to
	 */
    private void savePlaylist(Playlist playlist, final String filename)
    {
		// A null playlist or an empty or null filename writes nothing. It reports ERROR_SAVING and
		// still sends an error broadcast.
		if (playlist == null || (filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);  // Make sure local copy of status is set
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this, filename);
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
    
	/**
	 * Sets the status of this manager and saves it to the shared preferences
	 * @param newStatus
	 * 		The status to save
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		 status = newStatus;
		// commit() writes synchronously, so readStatus called from another component sees the new
		// status as soon as this returns.
		saveStatusPref("STATUS", newStatus);
	}

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String prefName, PlaylistStatus prefValue)
    {
        // The preference file name and the "STATUS" key must match readStatus.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor   editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefName, prefValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a generic error message
     * @param filename
     * 		The playlist file name
     * @param playlistId
     * 		The id of the playlist
     */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must set it before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
	}

    /**
     * @return
     * 		The generic prefix used for all actions.
     */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
    	
	/**
	 * @return
	 * 		The current playlist that has been managed by this manager
	 */
	/* package */ static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.  Can be used to flush the current playlist.
	 * @param playlist
	 * 		The playlist to set as the current playlist
	 */
	/* package */ static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Determines if this service is currently loading or expanding a playlist.
	 * @param context
	 * 		The context from which the query is made
	 * @return
	 * 		True if this service is currently loading or expanding a playlist 
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if this service is currently saving or expanding a playlist.
	 * @param context
	 * 		The context from which the query is made
	 * @return
	 * 		True if this service is currently saving or expanding a playlist 
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if this service is currently expanding a playlist.
	 * @param context
	 * 		The context from which the query is made
	 * @return
	 * 		True if this service is currently expanding a playlist 
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status of this service from the shared preferences.
	 * @param context
	 * 		The context of the manager
	 * @return
	 * 		The status or UNKNOWN if the status cannot be found.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus ans = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
		    final String prefName = "STATUS";
		    if (prefs.contains(prefName))
		    {
			    String status = prefs.getString(prefName, PlaylistStatus.UNKNOWN.name());
			    // The stored value must be the name of a PlaylistStatus constant. Renaming a
			    // constant makes valueOf throw on a value that was stored earlier.
			    ans = PlaylistStatus.valueOf(status);
		    }
		}
		return ans;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager    = android.support.v4.content.LocalBroadcastManager.getInstance(this);  
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING so that a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING  &&
			playlistFile != null             && 
			(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) 
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL still goes on to super and gets queued. onHandleIntent then does nothing with
			// it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service triggers onDestroy, which cancels any pending or running
				// loader or expander.
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * {@inheritDoc}
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				boolean isBroadcastValid = true;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					isBroadcastValid = false;
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
									 (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
					    	currentPlaylist = playlist;
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				if (!isBroadcastValid) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist. If nothing has been loaded yet, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field. The static field is written below through
				// the class name.
				Playlist currentPlaylist = Podcast20743_PlaylistManager.getCurrentPlaylist();
				Playlist newPlaylist = null;
				if (currentPlaylist != null) {
					final String playlistId     = currentPlaylist.id;
					// All four resource IDs must be supplied. A missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int fileRes           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleRes          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionRes    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeRes      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename       = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is set and the filename is not empty. A null
					// filename still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterwards = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(fileRes); 
								String[] titles = resources.getStringArray(titleRes); 
								String[] descriptions = resources.getStringArray(descriptionRes); 
								String[] trackTypes = resources.getStringArray(trackTypeRes);
								// Copied by hand because the expander constructor takes only the
								// id and title.
								playlistExpander.artist = currentPlaylist.artist;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.album = currentPlaylist.album;
								playlistExpander.genre = currentPlaylist.genre;
								Playlist expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								newPlaylist = expandedPlaylist;
							}
						}
					}
					if (	playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static field is
						// replaced just below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
						    Podcast20743_PlaylistManager.currentPlaylist = newPlaylist;
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving runs after the expanded broadcast, and it sends its own SAVED or
						// error broadcast.
						if (saveAfterwards)
							savePlaylist(newPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// This action is processed by onStartCommand()
			}
		}
	}
}
