/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers start it with action intents. A CANCEL intent
 * is seen by onStartCommand on the main thread before it is queued, and sets flags that
 * onHandleIntent checks after its work. A static current playlist carries results between
 * requests: LOAD sets it, EXPAND replaces it with a version built from string-array resources, and
 * SAVE writes it to a file. Each status change is also committed to private SharedPreferences, so
 * the static is* queries can read it from any context.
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

public class Podcast18283_PlaylistManager extends IntentService {

	private static final String CONFIG_PLAYLISTMANAGER_ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast18283.";
	private static final String CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX = "com.mivorio.dev430593.app476307.";
	private static final String ACTION_CANCEL = CONFIG_PLAYLISTMANAGER_ACTION_PREFIX + "PlaylistManager.action.CANCEL";

	private static final String ACTION_LOAD = CONFIG_PLAYLISTMANAGER_ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = CONFIG_PLAYLISTMANAGER_ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = CONFIG_PLAYLISTMANAGER_ACTION_PREFIX + "PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = CONFIG_PLAYLISTMANAGER_EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	private static final String CONFIG_BROADCAST_ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.";

	public static final String ACTION_PLAYLIST_LOADED = CONFIG_BROADCAST_ACTION_PREFIX	+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = CONFIG_BROADCAST_ACTION_PREFIX	+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = CONFIG_BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = CONFIG_BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = CONFIG_BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * getStatus and persistStatus must use this same preferences name and the STATUS key to see
	 * each other's values.
	 */
	private static final String PLAYLIST_MANAGER_STATE_PREFS_NAME = CONFIG_PLAYLISTMANAGER_ACTION_PREFIX + "PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set only by onStartCommand on CANCEL and never cleared, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18283_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in load(), so this intent accepts the saved
		// playlist whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast18283_PlaylistManager() {
		super("Podcast18283_PlaylistManager");
	}

	private Playlist load(String filename, long maxAgeMilliseconds) {

		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel nothing is read and the status stays as the caller set it; a failure
				// is reported as ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// With the default 86400000 ms (24 hours) and a timestamp 25 hours old, age is
					// 90000000, so the playlist is marked STALE and not read. A negative age,
					// meaning a timestamp after now, is stale too. A max age of zero or less
					// accepts any age.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences plmPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (plmPreferences != null && plmPreferences.contains(PREFS_STATUS_KEY)) {
			// The stored string is the enum name written by persistStatus; a missing key leaves
			// UNKNOWN.
			status = PlaylistStatus.valueOf(plmPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the broadcast prefix, not the request action prefix, so receivers can match the
	 * result actions.
	 */
	public static String getActionPrefix() {
		return CONFIG_BROADCAST_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void save(Playlist playlist, String filename) {
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			// SAVING is set before writing, so onDestroy sees it and does not flag this loader as
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException exc) {
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each status write also goes to preferences, so the static query methods see the same
		// value as this field.
		persistStatus(PREFS_STATUS_KEY, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences plmPreferences = getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (plmPreferences != null) {
			SharedPreferences.Editor edit = plmPreferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the caller
				// goes on to broadcast.
				edit.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure or cancellation happened; filename
		// and id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These queries read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this manager stay within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel thread if not saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			// A running or pending loader is flagged CANCELLED unless a save is in progress, so a
			// save can finish writing its file.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Expanders are cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = 86400000L;
				// Without the extra the max age is 24 hours; createLoadIntent always sends 0.
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = load(filename, maxAgeMilliseconds);

					// Checked in order: the service flag, then the loader, then any expander left
					// from an earlier EXPAND. Any of them turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlistLoader != null && playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename,null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced only on success, so a failed or
							// cancelled load keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// no playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status names the reason there is no playlist, such as STALE,
						// NOT_FOUND or ERROR_LOADING as set in load().
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever currentPlaylist holds; if it holds none, the result is
				// ERROR_EXPANDING with no filename or id.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null,null);
				} else {
					String playlistId = playlist.id;


					// Resource ids of four string arrays, each 0 when the extra is absent.
					int file_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int title_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackType_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string. A null
					// filename passes this test and then fails in save() with ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					Playlist expandedPlaylist = null;
					// A cancel already received ends the request here, before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null,playlist.id);
						return;
					} else if (playlist != null) {

						Resources resources = getResources();
						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								expandedPlaylist = null;
								// The four arrays go to addTracks side by side. The expander keeps
								// the playlist's id and title and copies artist, genre, album and
								// image URL from it, so only the tracks come from resources.
								String[] files = resources.getStringArray(file_res_id);
								String[] titles = resources.getStringArray(title_res_id);
								String[] descriptions = resources.getStringArray(description_res_id);
								String[] trackTypes = resources.getStringArray(trackType_res_id);

								playlistExpander.artist = playlist.artist;
								playlistExpander.genre = playlist.genre;
								playlistExpander.album = playlist.album;
								playlistExpander.imageUrl = playlist.imageUrl;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}

						} else {

							expandedPlaylist = null;

						}

					}

					// A cancel that arrived during addTracks or build discards the expanded
					// playlist, and currentPlaylist is left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then currentPlaylist is replaced and the
							// EXPANDED broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// save expanded playlist back as filename specified
							if (saveAfterExpanding) {
								// This runs after the EXPANDED broadcast. The SAVING and SAVED (or
								// ERROR_SAVING) statuses set by save() overwrite EXPANDED.
								save(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {

				// SAVING is set before save(), which turns a null current playlist or bad filename
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// don't check for cancelled - saving WILL happen, so just let it happen
				save(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// cancelling is handled in onStartCommand()
			}
		} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may be busy. The flags take effect
				// when the loader, expander or onHandleIntent next checks them.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still running or pending, unless a save is in progress.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
