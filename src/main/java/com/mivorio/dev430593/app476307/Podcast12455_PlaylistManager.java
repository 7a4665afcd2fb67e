/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, reporting each
 * outcome as a local broadcast and recording a status in shared preferences. onHandleIntent picks
 * a branch by action. Load reads a file through a loader, checks the file's age and stores the
 * result in the static current playlist. Expand builds a new playlist from four string-array
 * resources and can then save it, and save writes the current playlist. Status is written both to
 * a volatile field and to preferences, so the static helpers can query it from other components.
 * Cancel is acted on in onStartCommand, on the calling thread, while the worker may still be busy.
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

public class Podcast12455_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app476307.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	/**
	 * Static, so a playlist loaded by one start of the service is still there for a later expand
	 * or save, and for callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read or change this state on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel intent; load and expand check it only after their work is done, not while it
	 * runs.
	 */
	private volatile boolean cancelled;

	public Podcast12455_PlaylistManager() {
		super("Podcast12455_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0; without this extra, the one-day default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; values are written by setStatus as enum names, so
	 * valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String readVal = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(readVal);
		}
		return result;

	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper settingsContext) {
		PlaylistStatus pmStatus = readStatus(settingsContext);
		return (pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper settingsContext) {
		return readStatus(settingsContext) == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper settingsContext) {
		PlaylistStatus pmStatus = readStatus(settingsContext);
		return (pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist cp){
		currentPlaylist = cp;
	}



	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


			/**
			 * Updates the field used in broadcasts and the preference read by the static helpers;
			 * commit writes synchronously, so a reader that comes right after sees the new value.
			 */
			private void setStatus(PlaylistStatus newStatus) {
				status = newStatus;
				saveStatusPref(PREF_STATUS, newStatus);
			}

				private void saveStatusPref(String key, PlaylistStatus stat) {
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					if (settings != null) {
						SharedPreferences.Editor edit = settings.edit();
						if (edit != null) {
							edit.putString(key, stat.name());
							edit.commit();
						}
					}
				}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Runs after loadPlaylist returns, so a cancel overrides whatever status loading set;
			// a cancelled expandTask left from an earlier expand also makes this load count as
			// cancelled.
			if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
			else if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only on success; the status stays FRESH as
				// loadPlaylist set it.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}


		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever the last successful load or expand left in the static field.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each id defaults to 0 when absent, so the caller must supply all four array resource
			// ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: with a null filename, !"".equals(null) is true, so the flag decides, and
			// savePlaylist then reports ERROR_SAVING because the name is null.
			boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					false);
			Playlist expanded = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expandTask != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist expandedPl = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						expanded = expandedPl;
					}
				}
			}
			// A cancel sent through onStartCommand calls expandTask.cancel(); that shows up here
			// only after build has returned.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expanded != null) {
				// AudioService gets the expanded playlist before the broadcast goes out and before
				// the current playlist is replaced.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				// Saving overwrites EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, saveFilename);
				}
			}
            else {


				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);


            }
		}



		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist, so a save needs an earlier successful load or
			// expand; otherwise savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}


		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

		/**
		 * Returns null on cancel, loader failure, stale file, missing file or IO error. The status
		 * is set for each case except cancel.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillis) {
			Playlist playlist = null;

			fileTask = new Playlist.PlaylistLoader();
			if (fileTask != null) {
				try {
					// The time is taken before load, so age is measured from when loading began.
					// Example: a loader timestamp two days old with a one-day max gives fileAge
					// 172800000 > 86400000, which is STALE; a negative age, from a timestamp in
					// the future, is stale too.
					long fileTimestamp = System.currentTimeMillis();
					fileTask.load(this, filename);
					// On cancel the status is left at LOADING; the caller then sets
					// CANCELLED_LOADING.
					if (fileTask.isCancelled() || fileTask.hasFailed()) {
						playlist = null;
						if (fileTask.hasFailed()) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
					}
					else {
						long fileAge = fileTimestamp - fileTask.timestamp;
						if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
							playlist = null;
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = fileTask.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist on the worker thread, before
							// the caller sends the loaded broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
				catch (FileNotFoundException e) {
					// FileNotFoundException is a subclass of IOException, so it must be caught
					// first to get its own status.
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		}

		private void savePlaylist(Playlist playlistToSave, String saveFilename) {
			if (playlistToSave == null || saveFilename == null || "".equals(saveFilename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write it; storing it in fileTask makes it visible
			// to onDestroy, which skips cancelling it while the status is SAVING.
			fileTask = new Playlist.PlaylistLoader(playlistToSave);

			try {
				if (fileTask == null) return;
				fileTask.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			}
		}

			/**
			 * The current status names the cause; the filename and playlist id are added only when
			 * non-null.
			 */
			private void broadcastError(String filename, String playlistId) {
				Intent broadcast;
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_ERROR);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
				if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
				localBroadcastManager.sendBroadcast(broadcast);
			}

			private void broadcastPlaylistSaved(String filename) {
				Intent broadcast;
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}


    @Override
    public void onDestroy() {

        // A save in progress is left to finish; a pending or running load is cancelled by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expansion still pending or running is cancelled as the service goes away.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so the flag and the task cancels reach work already
                // under way on the worker thread; stopSelf then leads to onDestroy.
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
		// The cancel intent still goes to super, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
