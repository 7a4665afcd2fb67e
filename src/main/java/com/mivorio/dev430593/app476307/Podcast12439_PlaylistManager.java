/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist,
 * expanding the current playlist from string-array resources, and saving it. CANCEL intents are
 * acted on in onStartCommand on the main thread, so they can reach a job that is already running.
 * Each step goes through setStatus, which keeps the volatile field and a SharedPreferences copy in
 * step, so the static isLoading/isExpanding/isSaving helpers can read progress from other
 * components. Results go out as local broadcasts, and the static currentPlaylist is replaced just
 * before a loaded or expanded broadcast is sent.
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

public class Podcast12439_PlaylistManager extends IntentService
{
	private static final String ACTION = "com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.action.";

	/**
	 * String.replace swaps every "action", which occurs once in ACTION, giving the same prefix
	 * ending in ".broadcast.".
	 */
	private static final String BROADCAST = ACTION.replace("action", "broadcast");

	public static final String ACTION_LOAD = ACTION + "LOAD";
	public static final String ACTION_EXPAND = ACTION + "EXPAND";
	public static final String ACTION_CANCEL = ACTION + "CANCEL";
	public static final String ACTION_SAVE = ACTION + "SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	volatile private boolean cancelled;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String PLAYLIST_PREFS =
			"com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix()
	{
		return "com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12439_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when maxAgeMillis is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, or the loader ends cancelled
	 * or failed. A cancel leaves the status as it was, a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			PlaylistStatus errorStatus;

			try
			{
				// The clock is read before the load starts, so the time spent loading is not
				// counted in the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// A negative age, meaning a timestamp in the future, is also treated as stale.
					// Example: with maxAgeMillis 86400000 and an age of 90000000, the playlist is
					// STALE and null is returned without reading it.
					long playlistAgeMillis = currentTimeMillis - loader.timestamp;

					if (maxAgeMillis > 0 &&
						(playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent
					// broadcasts it and sets currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				return result;
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only after an exception; result is still null at this point.
			setStatus(errorStatus);
		}

		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored text must be a PlaylistStatus constant name, as written by
			// saveStatusPref, since valueOf throws for any other string.
			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Podcast12439_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expansion can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Podcast12439_PlaylistManager()
	{
		super("Podcast12439_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Attempt to cancel any running loaders...
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			// The loader is left alone while SAVING, because savePlaylist reuses this field for
			// the loader that writes the file.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		PlaylistStatus playlistStatus;

		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A missing or empty filename skips loading and reports ERROR_LOADING;
				// broadcastError leaves out a null filename.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back. The expander check also
					// catches an expander left from an earlier EXPAND handled by this same service
					// instance.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// Covers stale, not found, failed and unreadable loads; the broadcast
						// carries the status set in loadPlaylist.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					playlistStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(playlistStatus);
					broadcastError(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist != null)
				{
					String playlistID = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;

					// A resource ID that is missing defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!("".equals(filename))
						&&	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(playlistStatus);
						broadcastError(null, playlistID);
					}
					else
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
	
							// Kept in a field so that onStartCommand and onDestroy can cancel the
							// build while it runs.
							expander =
									new Playlist.PlaylistExpander(
										unexpandedPlaylist.id, unexpandedPlaylist.title);
	
							if (expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								// Keeps position, repeat and shuffle across the expansion.
								expander.currentIndex = unexpandedPlaylist.getCurrentIndex();
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
	
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancelled expansion also falls through to these checks
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before the expansion started
					}
					else if (expander != null && expander.isCancelled())
					{
						// A cancel that arrives during the build wins over a built playlist.
						playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(playlistStatus);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast makes it
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);

						// The save runs after the expansion broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						playlistStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(playlistStatus);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an ID.
					playlistStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(playlistStatus);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null playlist or filename by
				// reporting ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				
				// The CANCEL intent is still passed to super below and then reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes the value before returning, so the static getStatus sees the new status
		// once this method ends.
		saveStatusPref(PREF_STATUS, status);
	}
	
	
	void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so receivers of the broadcast can read
			// it through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns the reason from the status name, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename)
	{
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// This local variable hides the status field; setStatus still updates the field.
		PlaylistStatus status;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field; onDestroy checks for SAVING so that it does not cancel
			// this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String pref, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// The enum name is stored so that getStatus can turn it back with valueOf.
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}
}
