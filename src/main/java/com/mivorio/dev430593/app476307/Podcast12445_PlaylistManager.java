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
 * IntentService runs LOAD, SAVE and EXPAND one at a time on a worker thread. ACTION_CANCEL is
 * handled on the main thread in onStartCommand, so it can reach a job that is already running. The
 * status is persisted so other components can read it through getStatus without binding.
 */
public class Podcast12445_PlaylistManager extends IntentService {
	public static final String EXTRA_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + ".extra.STATUS";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager.";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast12445.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with
	 * getCurrentPlaylist/setCurrentPlaylist callers for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because the main thread (onStartCommand, onDestroy) writes them while the
	 * worker thread reads them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast12445_PlaylistManager() {
		super("Podcast12445_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		//Disallow killing the loader if in saving stage to avoid data corruption,
		//otherwise cancel any currently loading playlist
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		//Cancel any currently expanding playlist
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so cancellation takes effect while onHandleIntent
		// is busy. cancelled is never cleared in this instance, so any later LOAD or EXPAND
		// handled by it reports as cancelled.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{	
			cancelled = true;
			
			//Cancel any currently loading playlist
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			//Cancel any currently expanding playlist
			if (expander != null)
				expander.cancel();
			
			//Stop the service
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent matches no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			//Load a playlist from the specified filename...
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				//Extract filename and max age extras passed in
				//Default to a day since last modified (1000*24*60*60)
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default is 86,400,000 ms. Any value of 0 or less turns off the staleness
				// check; createLoadIntent passes 0.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000L*24*60*60);
				
				//Check filename is valid
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				//Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				//If operation was cancelled then tell user and return
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// null covers stale, missing, unreadable and failed loads. STATUS_EXTRA carries
				// whichever status was set last.
				if (playlist == null)
				{
					//Was unable to load playlist (bad filename, etc.)
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra(STATUS_EXTRA, status.name());
					out.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(out);
					return;
				}
				
				//Store the playlist in the member variable
				currentPlaylist = playlist;
				
				//Publish the playlist loaded broadcast
				if (playlist != null)
				{
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_LOADED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra(FILENAME_EXTRA, filename);
					out.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcaster.sendBroadcast(out);
				}
			}
			//Save the playlist to the specified filename...
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING keeps onDestroy from cancelling the save loader.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			}
			//Expand a playlist that has just been loaded...
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// This takes a snapshot, so a concurrent setCurrentPlaylist does not change the
				// source mid-expansion.
				Playlist initialPlaylist = currentPlaylist;
				
				if (initialPlaylist != null)
				{
					String playlistId = initialPlaylist.id;
					
					//Extract parameters for expanding the playlist
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfter = ((!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)));
					
					//If the cancelled flag is set when we start don't expand the playlist
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}
					//Otherwise expand the playlist
					else if (initialPlaylist != null)
					{
						Resources rs = getResources();
						if (rs != null)
						{
							//Expand the playlist
							this.expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							
							if (this.expander != null)
							{
								String[] filenames = rs.getStringArray(filesResId);
								String[] titles = rs.getStringArray(titlesResId);
								String[] descriptions = rs.getStringArray(descResId);
								String[] trackTypes = rs.getStringArray(trackTypesId);
								
								//Set up the rest of the expander
								this.expander.author = initialPlaylist.author;
								this.expander.album = initialPlaylist.album;
								this.expander.description = initialPlaylist.description;
								this.expander.imageUrl = initialPlaylist.imageUrl;
								playlist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					//If the operation was cancelled then tell user and return
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						//Publish the playlist expanded broadcast
						if (playlist != null)
						{
							Intent out = new Intent();
							out.setAction(BROADCAST_PLAYLIST_EXPANDED);
							out.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							out.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(out);
						}
						
						//Save back the updated playlist if requested
						if (saveAfter)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				
				//No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
	 * IOException occurs. currentTime is taken before open, so age counts from the start of the
	 * request.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// The field is replaced so that ACTION_CANCEL and onDestroy reach this load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				//If loading was cancelled or failed return null
				if (loader.isCancelled())
					return null;
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// With maxAge 86,400,000 and a file modified 25 h ago, age is 90,000,000, so the
				// playlist is STALE. A negative age means lastModified lies in the future.
				long age = currentTime - loader.timestamp;
				
				//If a max age is specified and the cached playlist is older than it
				//(or its age is invalid) it is stale
				if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				//Re-load the playlist from the file specified 
				playlist = loader.read(this);
				// FRESH is set before AudioService receives the playlist.
				setStatus(PlaylistStatus.FRESH);
				
				//Hand the loaded playlist to AudioService
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			//No playlist or no save filename so throw error message
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// This reuses the loader field. onDestroy skips it while SAVING, but ACTION_CANCEL still
		// marks it CANCELLED.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every status change is written to shared preferences; getStatus reads only the persisted
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		//Persist the status so calling classes can access it easily
        persistStatus(STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent out = new Intent();
		out.setAction(BROADCAST_PLAYLIST_SAVED);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(out);
	}
	
    private void persistStatus(String key, PlaylistStatus status)
    {
    	//Store the status in the shared preferences
        SharedPreferences playerSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playerSettings != null)
        {
        	SharedPreferences.Editor settingsEditor = playerSettings.edit();
	        if (settingsEditor != null)
	        {
	        	settingsEditor.putString(key, status.name());
				// commit writes synchronously; this runs on the worker thread for every job
				// status.
				settingsEditor.commit();
	        }
        }
    }
    
	private void broadcastError(String filename, String playlistId) {
		Intent out = new Intent();
		out.setAction(BROADCAST_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers distinguish error kinds by this status name.
		out.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			out.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			out.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(out);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Max age 0 disables the staleness check, so an existing file is always read.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
    	//Create an intent to load the playlist using the Playlist Manager
    	Intent i = new Intent(ACTION_LOAD, null, c, Podcast12445_PlaylistManager.class);
    	i.putExtra(FILENAME_EXTRA, filename);
    	i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    	
    	return i;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The value persists across process restarts, so a status such as LOADING stays until the next
	 * setStatus. valueOf throws IllegalArgumentException if the stored name is no longer a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(STATUS_KEY)))
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
