/*
 * An IntentService that loads, expands and saves a single shared playlist on its worker thread and
 * reports each outcome through local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader, EXPAND adds tracks from four string-array resources through a
 * Playlist.PlaylistExpander, and SAVE writes the current playlist back out. The result lives in a
 * static field that the EXPAND and SAVE handlers also read. Each step records a PlaylistStatus in
 * SharedPreferences, so other components can poll progress through the static status helpers.
 * CANCEL is handled in onStartCommand on the main thread, which marks the running loader or
 * expander cancelled.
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

public class Podcast20732_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev430593.app476307";
	private static final String PLAYLIST_MANAGER_NAME = "PlaylistManager";
	/**
	 * The same base names the action strings, the broadcast strings and the SharedPreferences file
	 * that holds the status.
	 */
	private static final String PREFIX_BASE = PACKAGE_NAME + ".Podcast20732." + PLAYLIST_MANAGER_NAME;
	private static final String PREFIX_ACTION = PREFIX_BASE + ".action";
	private static final String ACTION_LOAD = PREFIX_ACTION + ".LOAD";
	private static final String ACTION_CANCEL = PREFIX_ACTION + ".CANCEL";
	private static final String ACTION_EXPAND = PREFIX_ACTION + ".EXPAND";
	private static final String ACTION_SAVE = PREFIX_ACTION + ".SAVE";
	private static final String PREFIX_EXTRA = PACKAGE_NAME + "." + PLAYLIST_MANAGER_NAME + ".extra";
	private static final String EXTRA_FILENAME = PREFIX_EXTRA + ".FILENAME";
	private static final String EXTRA_STATUS = PREFIX_EXTRA + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + ".SAVE_AFTER_EXPANDING";
	private static final String PREFIX_BROADCAST = PREFIX_BASE + ".broadcast";
	public static final String BROADCAST_ERROR = PREFIX_BROADCAST + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX_BROADCAST + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX_BROADCAST + ".PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String PREFS_BASE = PACKAGE_NAME + ".Podcast20732." + PLAYLIST_MANAGER_NAME;
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 60 * 60 * 24 * 1000 is 86,400,000, which fits in an int before it widens to long. This is
	 * the age limit when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // 24 hours
	private static final String PREFIX_EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + ".MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while the main thread can read it.
	 * broadcastError and the not-loaded broadcast copy its name into the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset here, so this instance treats every intent it
	 * handles afterwards as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the current playlist outlives each service instance. It is written by
	 * setCurrentPlaylist and by successful LOAD and EXPAND, and read by EXPAND and SAVE.
	 */
	private static Playlist playlist;
	/**
	 * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark an
	 * in-progress load or save cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Podcast20732_PlaylistManager() {
		super("Podcast20732_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file loaded this way is
	 * read whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20732_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(PREFIX_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the file loads and is fresh. Otherwise it returns
	 * null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left alone if the load
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled load returns null and leaves the status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// With the default limit of 86,400,000 and a file timestamp 90,000,000 ms old,
					// the age exceeds the limit and the status becomes STALE without a read. A
					// negative age, meaning a timestamp in the future, is also stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param contextWrapper (Activity, Service, etc...)
	 * @return true if we are in the process of expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper (Activity, Service, etc...)
	 * @return true if we are in the process of loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = getStatus(contextWrapper);
		return ( theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * @param contextWrapper (Activity, Service, etc...)
	 * @return true if we are in the process of saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = getStatus(contextWrapper);
		return ( theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * Reads the status that setStatus persisted, so callers outside the service need only a
	 * context. It yields UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if ( preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Both the action and the broadcast strings start with this prefix, so a receiver can match
	 * either by it.
	 */
	public static String getActionPrefix() {
		return PREFIX_BASE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast20732_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise success sets SAVED and then broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so a CANCEL can reach it, although onDestroy leaves it alone
		// while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates both the in-memory copy and the persisted copy. The in-memory one feeds broadcast
	 * extras; the persisted one feeds the static getters.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {	
		SharedPreferences prefs = this.getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if ( editor == null ) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so getStatus in another component sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}

	/**
	 * The status extra is taken from the field, so every caller sets the failure status first and
	 * broadcasts after.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed, but a pending
		// or running load is, and so is any expander.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means the 24-hour default applies. createLoadIntent always passes 0
			// instead.
			long maxAgeMillis = intent.getLongExtra(PREFIX_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// This is checked after loadPlaylist returns, so a cancel that lands mid-load is
				// reported as CANCELLED_LOADING even if a playlist was produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					// update app and broadcast that we're loaded and ready to go
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						playlist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The playlist is null without a cancel after STALE, NOT_FOUND or
					// ERROR_LOADING. The status extra lets receivers tell these apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist left by an earlier load, expand or
			// setCurrentPlaylist call. With none, it fails with ERROR_EXPANDING.
			final Playlist playlistToExpand = playlist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			// Each of the four array ids defaults to 0 when absent, and all four arrays are
			// fetched, so callers should supply every one.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
			// after the expanded broadcast has been sent.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			} 
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander playlistExpander = expander;
						expandedPlaylist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			} 
			// Cancellation is checked before the result, so a cancel during addTracks or build
			// wins even when a playlist came back.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// update app and broadcast that we're expanded and ready to go
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast and
					// before the optional save, so a later SAVE writes the expanded version.
					playlist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The superclass call still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
