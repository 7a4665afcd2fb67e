/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile field and in shared prefs through setStatus, so the static readStatus helpers can
 * report progress to other components. Results pass through the static loadedPlaylist: LOAD stores
 * the loaded playlist there, EXPAND reads it and replaces it with one built from resource arrays,
 * and SAVE writes whatever it holds. CANCEL is caught on the main thread in onStartCommand, which
 * flags the instance, cancels the current loader or expander and stops the service.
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

/*
 * A service which handles the loading, expanding and saving of playlists which don't
 * require user interaction.
 */
public class Podcast12448_PlaylistManager extends IntentService {

	/* Calling setStatus() also stores the new status in shared prefs, so there won't be
	 * an inconsistency between prefs and the object member variable.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on CANCEL and never reset, so every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; it holds the loader for a load and also for a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the hand-off between LOAD, EXPAND and SAVE survives across intents and service
	 * instances.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR= "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	
	private static final String PREF_KEY_STATUS = "STATUS";
	
	public Podcast12448_PlaylistManager() {
		super("Podcast12448_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}

	/**
	 * Returns PREFS_NAME with a trailing ".", which is not the name readStatus and writeStatus
	 * open.
	 */
	public static String getPrefsName() {
		
		return PREFS_NAME + ".";
	}
	
	/*
	 * Create an Intent to load the playlist whose filename is specified.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		long maxAgeMillis;

		Intent result = new Intent(
						ACTION_LOAD,
						null,
						context,
						Podcast12448_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);

		// Bit of a fudge - set max age of loaded playlists so it's never considered out of date
		maxAgeMillis = 0;
		// Zero makes loadPlaylist skip its age check, which requires maxAgeMillis > 0; without
		// this extra the one-day default in onHandleIntent would apply.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		// Reads the persisted status, so any component with a context can ask without a reference
		// to the running service.
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Reads the last status stored in shared prefs.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when nothing has been written yet; writeStatus stores status.name(),
		// so valueOf turns the stored string back into the enum.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
	
		super.onCreate();
		
		// Created before any intent is handled, so the broadcast helpers can rely on it being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
        // During a save, loader holds the PlaylistLoader used by savePlaylist, so this check
        // leaves it untouched while any expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Cancel any current loading
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
        
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()){
				// Cancel any expansion in progress
				expander.cancel();
			}
		}
        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final Playlist playlist;
				
				// A null or empty filename fails at once with ERROR_LOADING and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A playlist that did load is still discarded if a cancel arrived meanwhile; the
				// check also covers an expander left in the field by an earlier EXPAND.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Cancelled loading or expanding
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Loaded the playlist but not expanded it
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist get
						// this playlist; the status is already FRESH, set in loadPlaylist.
						setLoadedPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// EXPAND depends on an earlier LOAD or EXPAND having filled the static playlist.
				final Playlist toBeExpanded = getLoadedPlaylist();
				
				if (toBeExpanded == null) {
					// Nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String id = toBeExpanded.id;
				
				// A missing extra leaves id 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four ids.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int durations_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String destFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null destFilename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING and an error broadcast.
				boolean saveAfterExpanding = !("".equals(destFilename)) &&
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					// Don't even need to try to expand it
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toBeExpanded.id);
					return;
				}
				else {
					if (toBeExpanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before building so a CANCEL on the main thread
							// can reach it mid-build.
							expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] durations = resources.getStringArray(durations_res_id);
								String[] types = resources.getStringArray(types_res_id);
								// Copies shuffle and repeat so the expanded playlist keeps the
								// loaded one's play modes.
								expander.shuffleMode = toBeExpanded.shuffleMode;
								expander.repeatMode = toBeExpanded.repeatMode;
								// The four arrays are passed in the order files, titles,
								// durations, types.
								playlist = expander.addTracks(files, titles, durations, types).build();
							}
						}
					}
				}
				
				// A playlist the build did return is still discarded if the expander was
				// cancelled; id was captured earlier so the broadcast can name the playlist.
				if (expander != null && expander.isCancelled()) {
					// It was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static playlist means a later SAVE writes the expanded
						// version.
						setLoadedPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Runs on the same worker thread: status moves from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, destFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist result = null;
		long currentTime;
		long elapsedTime;
		
		try {
			// Assigned before load() so onStartCommand can mark it CANCELLED while the load runs.
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load returns null with ERROR_LOADING. A cancelled load is caught by the
				// caller's cancel check.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAgeMillis 86400000 and a loader timestamp 90000000 ms
					// before currentTime, elapsed exceeds the limit, status becomes STALE and
					// result stays null; a timestamp later than currentTime gives a negative value
					// and is also STALE.
					elapsedTime = currentTime - loader.timestamp;
					if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
			
		// Non-null only when the playlist was read as FRESH.
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, String filename) {
		
		if (playlist == null ||
			filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces whatever loader the field held, so a CANCEL during the save marks this save
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only when save() threw IOException; a successful save has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		/* CANCEL is handled here, as onHandleIntent() only gets it after the
		 * current work has finished. */
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, before the intent is queued, so the flag is seen while
				// onHandleIntent is still busy with earlier work.
				cancelled = true;			
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		
		// Every call runs on the worker thread, and keeping the field and prefs in step lets
		// readStatus match what broadcastError sends.
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(final String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Each caller sets the status first, so this name gives the reason for the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, which the worker thread can afford.
				prefsEditor.commit();
			}
		}
	}
}
