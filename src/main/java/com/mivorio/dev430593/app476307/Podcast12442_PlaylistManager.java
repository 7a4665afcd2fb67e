/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which updates the volatile field and also commits it to shared preferences, so the static
 * readStatus helpers can report progress without a service instance. A loaded or expanded playlist
 * is kept in a static field that EXPAND and SAVE read, so a LOAD must succeed before either can.
 * Cancellation arrives through onStartCommand on the main thread, ahead of the work queue, and
 * flags the loader and expander that the worker is using.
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

public class Podcast12442_PlaylistManager extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each holds the most recently created loader or expander.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast send this
	 * value, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives service instances, which IntentService stops once its queue is empty;
	 * LOAD and EXPAND replace it and SAVE writes it out.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.action.";
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	private static final String PLAYLISTMANAGER_SHARED_PREF_NAME = "com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Podcast12442_PlaylistManager() {
		super("Podcast12442_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so the one-day default in
	 * onHandleIntent applies only to intents built without this extra.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12442_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// invoked by LOAD action
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns the read playlist only when the file loads and is not stale; otherwise it
		// returns null after recording STALE, NOT_FOUND or ERROR_LOADING, except that a cancelled
		// load records nothing new.
		playlistFile = new Playlist.PlaylistLoader();
		PlaylistStatus status = null;
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// A negative delta counts as stale. With a max age of 86400000 and timestamp
				// 90000000 ms before now, the result is STALE and null.
				long now = System.currentTimeMillis();
				// now was sampled before this call, so the time the load itself takes does not add
				// to the file's age.
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long delta = now - playlistFile.timestamp;
					// A max age of 0 or less skips the age check entirely.
					if (maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistFile.read(this);
					this.setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist before onHandleIntent stores it in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistFile.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported apart from other I/O errors; this catch must come
				// before IOException, its superclass.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// If the load is cancelled, the status stays as the caller set it and null is
			// returned.
			if (status != null) {
				this.setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status saved by setStatus and returns UNKNOWN when none has been saved; valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusName;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREF_NAME,
				MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}		
		return status;
	}

	/**
	 * Returns the part that ACTION_PREFIX and BROADCAST_ACTION_PREFIX share, so matching on it
	 * covers both request actions and broadcast actions.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app476307.Podcast12442.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// invoked by SAVE action and after expanding
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails before any file is touched; broadcastError then reports
		// ERROR_SAVING with the filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a new loader that does the writing, replacing any loader left
		// from an earlier LOAD.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first so a broadcast sent right after reports the new status; the value is
	 * then persisted for readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus call that follows sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_SHARED_PREF_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status field; the filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// request preemptive cancellations
		if (status != PlaylistStatus.SAVING) {
			// The loader's state is left unchanged while the status is SAVING; the expander is
			// cancelled whatever the status.
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the worker thread, one intent at a time; CANCEL intents also reach here
			// after onStartCommand has acted on them, and nothing is done for them.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing EXTRA_FILENAME gives null and is rejected like an empty name, with
				// LOADING replaced by ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING; a null result without cancellation becomes
				// PLAYLIST_NOT_LOADED carrying STALE, NOT_FOUND or ERROR_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				final Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setLoadedPlaylist call during expansion does
				// not change which playlist is expanded.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Missing resource ids default to 0, and getStringArray in expandPlaylist
					// throws Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// if cancellation is signalled, skip expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
						return;
					} else {
						playlist = (currentPlaylist == null) ? null
								: expandPlaylist(currentPlaylist, filesResId,
										titlesResId, descriptionsResId, trackTypesResId);
					}
					// The expander's own cancel flag is checked before its result, so a cancelled
					// build is reported as CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND without a prior successful LOAD ends here, with neither filename nor
					// playlist id in the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when
				// loadedPlaylist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	// invoked by EXPAND action from loadedPlaylist
	private Playlist expandPlaylist(Playlist partialPlaylist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		if (partialPlaylist == null) {
			return null;
		}
		// Returns null when there is no partial playlist or no resources; otherwise it builds a
		// new playlist from four string arrays read by resource id.
		Resources res = getResources();
		if (res == null) {
			return null;
		}
		Playlist playlist = null;
		// The expander takes the partial playlist's id and name.
		this.playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
		if (this.playlistExpander != null) {
			final String[] files = res.getStringArray(filesResId);
			final String[] titles = res.getStringArray(titlesResId);
			final String[] descriptions = res.getStringArray(descriptionsResId);
			final String[] trackTypes = res.getStringArray(trackTypesResId);
			playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		}
		return playlist;
	}

	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a cancel reaches the worker's
      // current loader and expander without waiting behind queued work.
      if (intent != null) {
      	String action = intent.getAction();
      	if (Podcast12442_PlaylistManager.ACTION_CANCEL.equals(action)) {
      		cancelled = true;
      		if (playlistFile != null) {
      			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      		}
      		if (playlistExpander != null) {
      			playlistExpander.cancel();
      		}
      		// Stopping leads to onDestroy, which repeats the cancel requests for anything still
      		// pending or running.
      		this.stopSelf();
      	}
      }
      // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
  }

}
