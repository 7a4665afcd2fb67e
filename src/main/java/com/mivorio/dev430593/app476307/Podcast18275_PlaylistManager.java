/*
 * Runs as a background intent service that loads, expands and saves one playlist on its worker
 * thread and reports each outcome through local broadcasts. onHandleIntent picks loadPlaylist,
 * performExpansion or savePlaylist by matching the intent action against getActionPrefix plus an
 * action suffix. A successful load or expansion replaces the static currentPlaylist, which later
 * saves and expansions read. Status changes made through setStatus are kept both in a field and in
 * shared preferences, so static helpers such as readStatus can query them from other components. A
 * cancel intent is acted on in onStartCommand, where it flags the active loader and expander.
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

public class Podcast18275_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences key under which persistStatus writes the status name and readStatus reads
	 * it back.
	 */
	private static final String STATUS_KEY = "STATUS";
	// Broadcast Actions
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "broadcast.ERROR";
	
	// Action from activity to Manager
	private static final String ACTION_LOAD_PLAYLIST = "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast18275.PlaylistManager";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_IN_MS = 86400000L;


	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
	 * it must be volatile for the worker to see it.
	 */
	private volatile boolean cancelled;
	/**
	 * A new loader is created for each load or save; onStartCommand and onDestroy reach the
	 * running one through this field to cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single service instance: a load or expansion stores it
	 * here, and a later save or expansion intent works on it.
	 */
	private static Playlist currentPlaylist;



	public Podcast18275_PlaylistManager() {
		super("Podcast18275_PlaylistManager");
	}


	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above zero, so the file is read however old it is. Intents without this extra
	 * fall back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD_PLAYLIST, null, context,
				Podcast18275_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;

	}

	/**
	 * Returns the parsed playlist only when the load succeeded and was not stale. Otherwise it
	 * returns null and leaves the reason in status, which onHandleIntent then broadcasts.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
					storage.load(this, fileName);
					// A cancelled load returns null and leaves the status as set by the caller.
					if (!storage.isCancelled() && !storage.hasFailed()) {
						long age = now - storage.timestamp;
						// Example: with a limit of 86400000 and a stored timestamp 90000000 ms
						// ago, age exceeds the limit, so the status becomes STALE and nothing is
						// read. A timestamp in the future gives a negative age and is also treated
						// as stale.
						if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = storage.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the new playlist before the load
							// broadcast is sent from onHandleIntent.
							AudioService.onPlaylistLoaded(playlist);

						}
					} else if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// first for missing files to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return playlist;
	}

	//Static utility method to determine the status of the playlist manager
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Get Stored status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name
			// of PlaylistStatus.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;



	}

	/**
	 * Prefixes every action and broadcast name, so senders and receivers must build their strings
	 * with this method for them to match.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException from save all leave ok false.
	 * They end in ERROR_SAVING and an error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean ok = false;
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
				storage = new Playlist.PlaylistLoader(playlist);
				if (storage != null) {
					try {
						storage.save(this, fileName);
						ok = true;
						setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(fileName);

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName, null);

		}
	}

	/**
	 * Every status change goes through here, so the field used by broadcastError and the persisted
	 * copy read by readStatus stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(i);
	}

	private void persistStatus(String lastActivitySaveAction, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(lastActivitySaveAction, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}

	}

	private void broadcastError(String fileName, String id) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so callers set it with setStatus before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	//Static utility method to decide if the playlist manager is busy expanding
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this instance, which is only set here.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD_PLAYLIST).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, loads are limited to playlists at most one day old.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					//Could have been cancelled from within loadPlaylist OR cancelled while parsing
					boolean cancelWhileLoading = cancelled || (storage != null && storage.isCancelled() ||  (expander != null && expander.isCancelled()));
					if (cancelWhileLoading) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
				// Neither cancelled nor loaded: status already holds why, for example STALE,
				// NOT_FOUND or ERROR_LOADING, and it is passed along in the broadcast.
				Intent i = new Intent();
				i.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(i);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ((getActionPrefix() + ACTION_EXPAND_PLAYLIST).equals(action)) {
				performExpansion(intent);
			} else if ((getActionPrefix() + ACTION_SAVE_PLAYLIST).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// Should be handled in onStartCommand
			}
		}
	}


	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before the broadcast, so a receiver calling getCurrentPlaylist
		// gets it.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(i);
	}

	private void performExpansion(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist source = currentPlaylist;
		if (source != null) {
			String id = source.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfter = false;
			// A null file name fails this empty check, so saveAfter is still read. savePlaylist
			// then rejects the null name and reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist expanded = null;
			// A cancel that arrived before expansion starts is reported without touching
			// resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Create the expander supplying it with the string arrays
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.author = source.author;
						expander.description = source.description;
						expander.imageUrl = source.imageUrl;
						expander.copyright = source.copyright;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation during building wins over any result the expander produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);

			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source before the broadcast, so receivers
					// and later saves use it.
					currentPlaylist = expanded;
					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(i);
				}
				// savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING and sends its own
				// broadcast.
				if (saveAfter) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, id);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);

			broadcastError(null, null);
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left untouched while status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the current job. The intent is still
			// queued by the super call, and onHandleIntent does nothing with it.
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
