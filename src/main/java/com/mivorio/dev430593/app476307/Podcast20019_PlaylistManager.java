/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist, expanding the
 * loaded one with tracks from string-array resources, and saving it, one queued intent at a time.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can query progress from any Context. Results go out as
 * local broadcasts carrying the file name, the playlist id or the status name. The static
 * loadedPlaylist links the actions: a load sets it, an expand reads and replaces it, and a save
 * writes it out. A cancel intent is acted on in onStartCommand, which flags the current loader and
 * expander.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev430593.app476307.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app476307.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast20019_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives one service instance, since an IntentService stops itself once its
	 * queue is empty; later expand and save intents still find the playlist here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy cancel whichever loader
	 * is current.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;

	/**
	 * Mirrors the value stored under "STATUS"; onDestroy reads it to let a running save finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast20019_PlaylistManager() {
		super("Podcast20019_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(Podcast20019_PlaylistManager.ACTION_LOAD, null, context,
				Podcast20019_PlaylistManager.class);
    	intent.putExtra(Podcast20019_PlaylistManager.EXTRA_FILENAME, fileName);
    	// A max age of 0 turns off the staleness check in loadPlaylist, which tests expirationMS >
    	// 0; without this extra onHandleIntent would default to 24 hours.
    	intent.putExtra(Podcast20019_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Only a cancel sets no
	 * status and leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String fileOrUrl, long expirationMS) {
    	store = new PlaylistLoader();
    	if (store == null) return null;
		try {
			final long now = System.currentTimeMillis();
			store.load(this, fileOrUrl);
			if (store.isCancelled()) {
				return null;
			} else if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			} else {
				// Example: with the default 86,400,000 ms and a timestamp 25 hours old, staleness
				// is 90,000,000, above the limit, so the result is STALE. A timestamp later than
				// now gives a negative staleness and also counts as stale.
				final long staleness = now - store.timestamp;
				if (expirationMS > 0 && (staleness < 0 || staleness > expirationMS)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
	    	final Playlist playlist = store.read(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	AudioService.onPlaylistLoaded(playlist);
			return playlist;
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    		return null;
		} catch (IOException e) {
			// unrecoverable error
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_LOADING);
		return null;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			// The stored string must be the name of a PlaylistStatus constant, as putStatus
    			// writes it with name(); a missing key leaves UNKNOWN.
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null playlist or a null or empty file name skips saving and falls through to
    	// ERROR_SAVING and an error broadcast.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
        	store = new PlaylistLoader(playlist);
        	if (store == null) return;
			try {
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				// unrecoverable error
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
	private void putStatus(String name, PlaylistStatus status) {
	    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    final SharedPreferences.Editor editor = (settings != null) ? settings.edit() : null;
	    if (editor != null) {
	    	editor.putString(name, status.name());
	    	// commit blocks until the value is written, which is acceptable here because setStatus
	    	// runs on the worker thread.
	    	editor.commit();
	    }	
	}
	
	/**
	 * Keeps the field and the stored value in step; call it before broadcastError, which sends the
	 * field's name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast20019_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast20019_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) 
			intent.putExtra(Podcast20019_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null) 
			intent.putExtra(Podcast20019_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load or expansion that is running or pending is
		// cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isRunning() || store.isPending()) {
				store.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first so isLoadingOrExpanding reports true for the whole load, including the
			// empty file name check.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age defaults to 24 hours, 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
			if (fileName == null  || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileName, maxAge);
			// Checked after loadPlaylist because a cancelled loader returns null without setting a
			// status; any cancel becomes CANCELLED_LOADING and an error broadcast instead of
			// PLAYLIST_NOT_LOADED.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist == null) {
				final Intent result = new Intent();
				result.setAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent here is the one loadPlaylist set: STALE, NOT_FOUND or
				// ERROR_LOADING.
				result.putExtra(Podcast20019_PlaylistManager.EXTRA_STATUS, status.name());
				result.putExtra(Podcast20019_PlaylistManager.EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(result);
				return;
			}
	    	if (playlist != null) {
				final Intent result = new Intent();
				result.setAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers that call getLoadedPlaylist see the new
				// playlist.
				loadedPlaylist = playlist;
				result.putExtra(Podcast20019_PlaylistManager.EXTRA_FILENAME, fileName);
				result.putExtra(Podcast20019_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(result);
	    	}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever the last load or expand left in the static field.
			Playlist playlist = loadedPlaylist;
			Playlist expanded = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
    		// The IDs default to 0; callers must supply real string-array resource IDs, as each
    		// one is passed to getStringArray.
    		final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		// Example: a null file name makes "".equals false, so save follows the boolean extra
    		// alone; savePlaylist then rejects the null name with ERROR_SAVING.
    		final boolean save = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			final Resources resources = (!cancelled) ? getResources() : null;
			if (cancelled) {
				// no return here: processing continues to the checks below
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist != null ? playlist.id : null);
				return;
			} else if (resources != null) {
				if (playlist != null) {
					expander = new PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander may have been cancelled from onStartCommand while tracks were added;
			// that outcome takes precedence over a null result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded copy.
			AudioService.onPlaylistExpanded(expanded);
			if (expanded != null) {
				final Intent result = new Intent();
				result.setAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the loaded one before the broadcast, so a later
				// ACTION_SAVE writes the expanded version.
				loadedPlaylist = expanded;
				result.putExtra(Podcast20019_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(result);
			}
			if (save) {
				savePlaylist(expanded, fileName);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// The status reads SAVING even when savePlaylist then rejects its arguments and moves
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion already running on the worker instead of waiting behind
			// it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private static final String PKG_NAME = "com.mivorio.dev430593.app476307";
	private static final String PFX = "Podcast20019.PlaylistManager";
	/**
	 * Name of the private preference file; readStatus and putStatus both use the key "STATUS"
	 * inside it.
	 */
	private static final String PREFS_NAME = PKG_NAME + "." + PFX;

	public static String getPrefix() {
		return PKG_NAME + "." + PFX + ".";
	}
	
	/**
	 * Actions use getPrefix(), for example
	 * "com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.action.LOAD". The extras use
	 * ".PlaylistManager.extra." without PFX.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = PKG_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = PKG_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PKG_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PKG_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PKG_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PKG_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PKG_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PKG_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PKG_NAME + ".PlaylistManager.extra.STATUS";
}
