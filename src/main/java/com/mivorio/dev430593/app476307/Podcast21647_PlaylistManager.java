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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. The
 * status is also written to shared preferences so the static isX checks can read it from any
 * context.
 */
public class Podcast21647_PlaylistManager extends IntentService {
	/**
	 * Prefix of the action and broadcast names
	 */
	private static final String prefsName = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.";
	/**
	 * Name of the shared preferences holding the status
	 */
	private static final String PREFS_FILE = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand reads or changes them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loaded playlist. Replaced by a loaded or expanded playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Load intent
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "action.LOAD";
	/**
	 * Expand intent
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "action.EXPAND";
	/**
	 * Save intent
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "action.SAVE";
	/**
	 * Cancel intent
	 */
	private static final String ACTION_CANCEL =	"com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "action.CANCEL";

	/**
	 * Loaded broadcast
	 */
	static final String BROADCAST_PLAYLIST_LOADED =	"com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "broadcast.PLAYLIST_LOADED";
	/**
	 * Not loaded broadcast
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Expanded broadcast
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Saved broadcast
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcast
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager." + "broadcast.ERROR";

	/**
	 * The filename of the playlist
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager." + "extra.FILENAME";
	/**
	 * The id of the playlist
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager." + "extra.PLAYLIST_ID";
	/**
	 * Status enum name
	 */
	static final String EXTRA_STATUS =
			"com.mivorio.dev430593.app476307.PlaylistManager." + "extra.STATUS";
	/**
	 * The audio file resource array id
	 */
	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev430593.app476307.PlaylistManager." + "extra.FILES_RES_ID";
	/**
	 * The description resource array id
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev430593.app476307.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * The title resource array id
	 */
	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev430593.app476307.PlaylistManager." + "extra.TITLES_RES_ID";
	/**
	 * The track type resource array id
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev430593.app476307.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Whether the playlist should be saved after expanding
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age of the saved playlist file before reloading it
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev430593.app476307.PlaylistManager." + "extra.MAX_AGE_MILLISECS";

	public Podcast21647_PlaylistManager() {
		super("Podcast21647_PlaylistManager");
	}

	/**
	 * Create an intent to load the playlist from the given file asynchronously
	 * 
	 * @param context
	 *          The context
	 * @param filename
	 *          The file name
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21647_PlaylistManager.class);
		intent.putExtra(Podcast21647_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default
		// (86400000 ms) applies only when this extra is absent.
		intent.putExtra(Podcast21647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from the given file synchronously
	 * 
	 * @param filename
	 *          The file name
	 * @param maxAge
	 *          Maximum age before reload
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of this
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the timestamp lies after now. Example: maxAge 86400000 and
					// age 90000000 gives STALE and null, which the caller reports as not loaded.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Get the saved status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws on a name that is not a constant, so renaming a PlaylistStatus
				// constant breaks reading stored values.
				st = PlaylistStatus.valueOf(statusName);
			}
		}
		return st;
	}

	/**
	 * Get the prefix of the action and broadcast names
	 */
	public static String getPrefsName() {
		return prefsName;
	}

	/**
	 * Set the loaded playlist
	 * 
	 * @param loadedPlaylist
	 *          Link to the loaded playlist
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast21647_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Save the given playlist to the given file synchronously
	 * 
	 * @param filename
	 *          The file name
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null or empty name, or no playlist, reports ERROR_SAVING without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Bad params
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
			// Success returns here, so the error lines below run only after an IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Send playlist saved broadcast
	 * 
	 * @param filename
	 *          The filename saved
	 */
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Save the status to the shared preferences
	 * 
	 * @param status
	 *          The status
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a later getStatus call sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Send playlist error broadcast
	 * 
	 * @param filename
	 *          The filename
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Get the loaded playlist
	 * 
	 * @return The playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * It is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * It is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * It is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while saving, so that a save in progress is not cancelled by
		// destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole request, including
				// bad parameters.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Podcast21647_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(Podcast21647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					// Bad params
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel, a cancelled loader or a cancelled expander all count as a cancelled load,
				// even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers calling getLoadedPlaylist
							// see the new playlist.
							Podcast21647_PlaylistManager.loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the last loaded playlist; without one it ends in
				// ERROR_EXPANDING with no id.
				final Playlist netplaylist = loadedPlaylist;
				if (netplaylist != null) {
					final String playlistId = netplaylist.id;
					// The four resource ids default to 0. Callers must pass real array ids,
					// because getStringArray throws for an id that does not exist.
					final int filesResId =
							intent.getIntExtra(Podcast21647_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(Podcast21647_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(Podcast21647_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(Podcast21647_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Podcast21647_PlaylistManager.EXTRA_FILENAME);
					// Only an empty name blocks saving here; a null name goes on to savePlaylist,
					// which rejects it as ERROR_SAVING.
					final boolean isFilename = !("".equals(filename));
					final boolean saveAfterExpanding =
							isFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, netplaylist.id);
						return;
					} else if (netplaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(netplaylist.id, netplaylist.folder);
							if (expander != null) {
								String[] netfiles = res.getStringArray(filesResId);
								String[] nettitles = res.getStringArray(titlesResId);
								String[] netdescriptions = res.getStringArray(descriptionsResId);
								String[] nettrackTypes = res.getStringArray(trackTypesResId);
								playlist = expander.addTracks(netfiles, nettitles, netdescriptions, nettrackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also replaces
						// loadedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast21647_PlaylistManager.loadedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded, which may be null.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(Podcast21647_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the running request. The flag lasts for the
			// rest of this instance.
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
}
