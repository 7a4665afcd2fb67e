/*
 * Runs playlist load, expand and save requests one intent at a time on the service's worker
 * thread, and reports each result through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and in private shared preferences, so other components can poll progress
 * through readStatus and its helpers. The playlist from the latest successful load or expand is
 * held in a static field that expand and save read, so a load or setLoadedPlaylist call has to
 * come first. A cancel intent is acted on in onStartCommand, which flags the running loader or
 * expander while a queued request is still in progress.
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

public class Podcast12443_PlaylistManager extends IntentService {
    	public Podcast12443_PlaylistManager() {
		super("Podcast12443_PlaylistManager");
	}
	/**
	 * Holds the value from the latest setStatus call. It is volatile because onDestroy reads it on
	 * the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled; 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist stays readable through getLoadedPlaylist after this service instance
	 * is destroyed and is still there for the next request.
	 */
	private static Playlist                   loadedPlaylist;

	public static String getPreferencesName() {
		return "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored file whatever its timestamp, so this
	 * intent never yields a STALE result.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(Podcast12443_PlaylistManager.ACTION_LOAD, null, context, Podcast12443_PlaylistManager.class);
		result.putExtra(Podcast12443_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Podcast12443_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. Only saveStatus writes this key, and it stores
	 * enum names, so valueOf gets a constant's name back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PRFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PRFS_STATUS)) {
			String name = prefs.getString(PRFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist newValue) {
		loadedPlaylist = newValue;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a save in progress is not cut off. Only a
		// loader that is pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default, 86,400,000 ms, applies only when the extra is absent.
				// buildLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				// A missing or empty filename fails at once, without creating a loader, and the
				// error broadcast carries the ERROR_LOADING status.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns because a cancel can arrive through
					// onStartCommand while loadPlaylist is running. Any of the three flags
					// overrides a loaded result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// A null playlist means stale, not found, failed or cancelled. The
						// NOT_LOADED broadcast carries the status name so receivers can tell these
						// apart.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a setLoadedPlaylist call during expansion cannot swap
				// the playlist being expanded.
				final Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String loadedPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs a non-empty filename and a true flag. A null filename passes this
					// test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Podcast12443_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the loaded playlist's id and title and
								// copies its author, image, description and link. It then adds the
								// four parallel resource arrays as tracks and builds a new
								// playlist.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] filesList = resources.getStringArray(filesResId);
									final String[] titlesList = resources.getStringArray(titlesResId);
									final String[] descriptionsList = resources.getStringArray(descriptionsResId);
									final String[] trackTypesList = resources.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.description = playlist.description;
									expander.link = playlist.link;
									expandedPlaylist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
								}
							}
						}
					}
					// Checked again after building because cancel can flag the expander while
					// addTracks runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							// The status is set first, then the audio service is told, then the
							// broadcast is sent, which also replaces loadedPlaylist. Saving comes
							// last, so a save failure sends its own error after the expanded
							// broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is in the static field. If nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, which is why
				// cancellation can reach a request that onHandleIntent is already working on. The
				// intent is still passed to super, and it does nothing in onHandleIntent.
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

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age counts from the start of the call.
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge, the status becomes STALE and null is returned. A timestamp in
				// the future gives a negative age, which is also stale unless maxAge is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// && binds tighter than ||, so any maxAge of 0 or less accepts every age.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it has to be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND); 
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		saveStatus(PRFS_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PRFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Sends exactly one broadcast: SAVED on success, otherwise ERROR with ERROR_SAVING. The loader
	 * field is replaced by one wrapping the playlist, and onDestroy skips it while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);	
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// Storing the playlist here makes it the one that later expand and save requests use.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status name. The filename and playlist id are added
		// only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	public static final String ACTION_LOAD                      = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND                    = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE                      = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL                    = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                  = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME                   = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                     = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE                    = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Both readStatus and saveStatus use this preferences file, which keeps a single STATUS key.
	 */
	private static final String PRFS_NAME                       = "com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager";
	private static final String PRFS_STATUS                     = "STATUS";

}
