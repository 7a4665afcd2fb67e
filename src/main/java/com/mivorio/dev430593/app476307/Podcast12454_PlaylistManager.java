/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. Each step records a PlaylistStatus in a
 * volatile field and also commits it to private SharedPreferences, so the static getStatus helpers
 * can answer from any context even when the service is not running. A loaded or expanded playlist
 * is kept in a static field, and EXPAND builds from that field, so it needs an earlier LOAD or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, where it sets a flag
 * and stops the active loader or expander.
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

public class Podcast12454_PlaylistManager extends IntentService {

	/**
	 * The trailing dot lets action and broadcast names be appended directly; PREF_NAME strips it
	 * again for the preferences file name.
	 */
	private static final String INTENT_PREFIX = "com.mivorio.dev430593.app476307.Podcast12454.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The four resource-id extras name string arrays read by EXPAND; each defaults to 0 when
	 * absent.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND= INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private static final String PREF_NAME = INTENT_PREFIX.substring(0, INTENT_PREFIX.length() - 1);
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel intent sets this, it stays true for this instance, so later LOAD or EXPAND
	 * intents in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the playlist outlives a single service instance; shared through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast12454_PlaylistManager() {
		super("Podcast12454_PlaylistManager");
	}

	/**
	 * Load intents built here accept a saved file of any age, while a hand-built LOAD intent
	 * without the extra uses the one-day default.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast12454_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for the playlist being written, so the loader is
		// left alone while SAVING.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			// A missing or empty name fails before any loader is created; the error broadcast then
			// carries no filename when it was null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns null for every non-fresh outcome.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked first, so a cancel overrides even a playlist that was read
			// successfully.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent nullIntent = new Intent();
				nullIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				nullIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set by loadPlaylist tells receivers why nothing was loaded, for
				// example STALE versus NOT_FOUND.
				nullIntent.putExtra(EXTRA_STATUS, status.name());
				nullIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(nullIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist changes only on a successful, uncancelled load.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Reads the static field once so every later step of this expansion uses the same
			// source.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourceId = sourcePlaylist.id;
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns saving off; a null name passes this test, but savePlaylist then
			// rejects it and broadcasts ERROR_SAVING.
			boolean saveAfterExpanding =
					!"".equals(saveFileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				Resources res_handle = getResources();
				if (res_handle != null) {
					// The new expander takes the source id and title, and the lines below copy the
					// rest of the source's metadata onto it.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						String[] files = res_handle.getStringArray(files_res_id);
						String[] titles = res_handle.getStringArray(titles_res_id);
						String[] descriptions = res_handle.getStringArray(descriptions_res_id);
						String[] track_types = res_handle.getStringArray(track_types_res_id);
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.description = sourcePlaylist.description;
						expander.link = sourcePlaylist.link;
						playlist = expander.addTracks(files, titles, descriptions, track_types)
								.build();
					}
				}
			}
			// A cancel that reached the expander wins over any playlist it built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before the broadcast goes out.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the EXPANDED broadcast and moves the status on to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, saveFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running loader or
	 * expander at once. The cancel intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The time is read before load, and the loader's timestamp is compared with it. For example, a
	 * file written 25 hours earlier gives age 90000000 > 86400000 and is STALE under the default.
	 * A timestamp in the future (negative age) is also STALE. A max age of 0 or less accepts any
	 * age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled without failing, the status stays LOADING and the
				// caller detects the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						playlist = null;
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here is why onDestroy skips the loader during SAVING.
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
		}
		// Reached on a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the persisted value, so it reflects the last status even after this service instance
	 * is gone; it is UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME,  Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(PREF_PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPref.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = Podcast12454_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = Podcast12454_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(
			ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The field feeds the status extra in broadcasts; the preference feeds the static getStatus
	 * checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_PLAYLIST_STATUS, status);
	}
	
	private void saveStatus(String pref, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(PREF_NAME,  Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Action and broadcast names start with this prefix; the extra keys use a different prefix.
	 */
	public static String getIntentPrefix() {
		return INTENT_PREFIX;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status is always included so receivers can tell which step failed; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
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
		localBroadcastManager.sendBroadcast(intent);
	}

}
