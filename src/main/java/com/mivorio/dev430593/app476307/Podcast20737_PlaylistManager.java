/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * intent at a time. Clients send load, expand, save or cancel actions, and results go out as local
 * broadcasts that carry a status name, a filename or a playlist id. Each status change is kept
 * both in a volatile field and in private shared preferences, so static helpers such as isLoading
 * can read progress from any context. The last loaded or expanded playlist is held in a static
 * field, and the expand and save actions read it. Cancel is handled on the main thread in
 * onStartCommand, which flags the loader and expander so the worker's later checks report a
 * cancelled status.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast20737_PlaylistManager extends IntentService
{
	/**
	 * Receivers registered with LocalBroadcastManager filter on these exact actions, and every
	 * broadcast also carries the default category.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED    = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED    = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED    = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED    = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR    = getPrefix() + "broadcast.ERROR";
	private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL_PLAYLIST = getPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	/**
	 * Read only in onHandleIntent. When the max age extra is absent it defaults to one day, and
	 * createLoadIntent sets it to 0 to skip the age check; missing resource id extras default to
	 * 0.
	 */
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras that receivers read from the broadcasts: STATUS holds a PlaylistStatus name, while
	 * FILENAME and PLAYLIST_ID identify what the result is about.
	 */
	public static final String EXTRA_PARAM_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * readStatus and putStatus both use this file and key, so changing either one breaks status
	 * reads between components.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker; the main thread reads them to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, and every broadcast method needs it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances and static callers. broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist write it; the expand and save actions read it.
	 */
	private static Playlist lastPlaylist = null;

	public Podcast20737_PlaylistManager()
	{
		super("Podcast20737_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String strFilename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast20737_PlaylistManager.class);

		intent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L); // Load regardless of age

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, has failed, or is stale, missing or unreadable. In
	 * the cancelled case the status is not changed here.
	 */
	private Playlist loadPlaylist(String strFilename, long lMaxAge)
	{
		Playlist playlist = null;

		PlaylistStatus newStatus;

		// Stored in the field so that onStartCommand or onDestroy can mark it cancelled while the
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
		{
			try
			{
				// Age is measured from just before the load. With a max age of 86,400,000 and a
				// timestamp 90,000,000 ms old, the result is STALE; a negative age also counts as
				// stale unless the max age is 0 or less.
				long lSystemTime = System.currentTimeMillis();
				loader.load(this, strFilename);
				// On a cancelled load neither branch runs, so the status stays LOADING and
				// onHandleIntent sets the cancelled status.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long lAge = lSystemTime - loader.timestamp;
					if (lMaxAge <= 0 || (lAge >= 0 && lAge <= lMaxAge))
					{
						// AudioService is told here, but lastPlaylist is set only later, in
						// broadcastLoaded.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before IOException, which FileNotFoundException extends, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String strFilename)
	{
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (null != playlist && null != strFilename && !"".equals(strFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field lets onDestroy see the saver, but onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader)
			{
				try
				{
					loader.save(this, strFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(strFilename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or an IOException; a successful save has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(strFilename, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		lastPlaylist = newPlaylist;
	}

	/**
	 * The status comes from preferences, so it is the last one written, even after the service has
	 * stopped.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			if (prefs.contains(SHARED_PREFS_KEY_STATUS))
			{
				final String strStatus = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				retVal = PlaylistStatus.valueOf(strStatus);
			}
		}
		return retVal;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING ;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving as well, because an expand can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, and only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) // can't cancel save
		{
			if (null != loader && (loader.isPending() || loader.isRunning()))
			{
				// The state is set directly, and the isCancelled checks in loadPlaylist and
				// onHandleIntent then see it.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String strFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// The default 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, and applies only when
				// the intent lacks the extra.
				final long lMaxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (null != strFilename && !"".equals(strFilename) )
				{
					final Playlist playlist = loadPlaylist(strFilename, lMaxAge);

					// Either the flag set by onStartCommand or a cancelled loader or expander
					// turns the result into CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (null != loader && loader.isCancelled() || null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFilename, null);
					}
					else
					{
						if (null != playlist)
						{
							broadcastLoaded(playlist, strFilename);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, e.g. STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename, null);
				}
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Not needed for this intent because the presence of the intent does the cancelling in onStartCommand
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works from the current static playlist; if there is none, the request
				// fails with ERROR_EXPANDING and no id.
				final Playlist oldPlaylist = lastPlaylist;
				if (null != oldPlaylist)
				{
					String strOldPlaylistId = oldPlaylist.id;
					final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					final String strOutputFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes the empty check, so saveAfter can be true;
					// savePlaylist then rejects the name and reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(strOutputFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, strOldPlaylistId);
						return;
					}
					else if (null != oldPlaylist)
					{
						Resources res = getResources();
						if (null != res)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (null != expander)
							{
								// Each resource id comes from an extra that defaults to 0, and
								// getStringArray throws Resources.NotFoundException for an id that
								// names no array.
								String[] pstrFiles = res.getStringArray(filesResId);
								String[] pstrTitles = res.getStringArray(titlesResId);
								String[] pstrDescs = res.getStringArray(descsResId);
								String[] pstrTrackTypes = res.getStringArray(trackTypesResId);

								// Copying the metadata from the old playlist means the expanded
								// one keeps its author, image, description and genre.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.genre = oldPlaylist.genre;

								expandedPlaylist = playlistExpander.addTracks(pstrFiles, pstrTitles, pstrDescs, pstrTrackTypes).build();
							}
						}
					}

					// Cancellation is checked after build, so a cancel during expansion discards
					// the result.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, strOldPlaylistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, which also becomes current
						// through broadcastExpanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);

						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// before the save status changes.
						if (saveAfter)
						{
							savePlaylist(expandedPlaylist, strOutputFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, strOldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again and saves lastPlaylist, which is whatever was
				// last loaded, expanded or set.
				setStatus(PlaylistStatus.SAVING);

				String strFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(lastPlaylist, strFilename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as the intent arrives, so the cancel reaches work already
		// in progress; the cancel intent still reaches onHandleIntent, which does nothing with it.
		if (null != intent && ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != loader)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastLoaded(Playlist playlist, String strFilename)
	{
		if (null != playlist)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is updated before sending, so receivers calling
			// getCurrentPlaylist get the new one.
			lastPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String strFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist expandedPlaylist)
	{
		if (null != expandedPlaylist)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastError(String strFilename, String strPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus last stored, so callers set the status before
		// calling this.
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (null != strFilename)
		{
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
		}
		if (null != strPlaylistId)
		{
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, strPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field serves the broadcasts and onDestroy, while the preference copy serves static
		// readers in other components.
		status = newStatus;
		putStatus(SHARED_PREFS_KEY_STATUS, newStatus);
	}

	private void putStatus(String strKey, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(strKey, newStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// this sees the new value.
				editor.commit();
			}
		}

	}

	/**
	 * This is static so the static final initialisers above can call it during class
	 * initialisation.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.";
	}
}
