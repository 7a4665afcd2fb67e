/*
 * Runs playlist jobs on a background IntentService: LOAD parses a playlist file and keeps it only
 * if it is recent enough, EXPAND builds a larger playlist from the current one plus track lists
 * from string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers can report
 * progress to any component through readStatus. Results go out as local broadcasts. The loaded or
 * expanded playlist is kept in a static currentPlaylist, which later EXPAND and SAVE requests
 * read. CANCEL is caught in onStartCommand, which sets flags that the worker checks once a job
 * step returns.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12446_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
	 * holds the same value that setStatus persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD checks it after parsing and EXPAND checks it
	 * before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives a single service instance; EXPAND
	 * and SAVE read it instead of taking a playlist in the intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds whichever loader ran last, for loading or saving, so onStartCommand and onDestroy can
	 * reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast12446_PlaylistManager() {
		super("Podcast12446_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file without an age
	 * limit.
	 */
	static Intent newLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.LOAD", null, context,
				Podcast12446_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", playlistFilename);
		// 0 turns off the age check in loadPlaylist.
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when loading succeeded and the file is recent enough.
	 * Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled loader also yields null without changing status, so the caller
	 * must detect the cancel itself.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age compares the stored timestamp with the
				// request time, not with the end of parsing.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: now 10,000 and timestamp 4,000 give age 6,000. With a limit of
					// 5,000 the file is STALE; with 0 it is read. A future timestamp gives a
					// negative age and counts as STALE unless the limit is 0 or less.
					if (maxAgeMilliseconds <= 0L
							|| (age >= 0L && age <= maxAgeMilliseconds)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent runs its
						// cancellation check and sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that saveStatus committed, so any component with a context can check
	 * progress without holding the service. With nothing stored it returns UNKNOWN. valueOf throws
	 * IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper appCtx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = appCtx.getSharedPreferences(
				"com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						status.name()));
			}
		}
		return status;
	}

	/**
	 * Matches the preferences file name used by readStatus and saveStatus, followed by a dot.
	 */
	public static String getPreferencePrefix() {
		return "com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a loader built around it and sends exactly one broadcast. On
	 * success that is PLAYLIST_SAVED. Otherwise it is ERROR with status ERROR_SAVING, which
	 * happens when the playlist is null, the filename is null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String sourceFilename) {
		boolean saved = false;
		if (playlist != null) {
			if (sourceFilename != null && !"".equals(sourceFilename)) {
				setStatus(PlaylistStatus.SAVING);
				// Storing it in the field lets onStartCommand mark it cancelled, while onDestroy
				// leaves it alone as long as status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, sourceFilename);
						setStatus(PlaylistStatus.SAVED);
						saved = true;
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sourceFilename, null);
		} else {
			broadcastSaved(sourceFilename);
		}
	}

	/**
	 * Keeps the field and the stored preference in step. It must run before broadcastError, which
	 * copies the field into its intent.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(final String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String name, final PlaylistStatus status) {
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Either argument may be null and is then left out of the intent; the STATUS extra always
	 * comes from the current field.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored preference, so they show the last status any instance
	 * committed, not this object's field.
	 */
	static boolean isExpanding(final ContextWrapper appCtx) {
		return PlaylistStatus.EXPANDING == readStatus(appCtx);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper appCtx) {
		PlaylistStatus s = readStatus(appCtx);
		return PlaylistStatus.LOADING == s
				|| PlaylistStatus.EXPANDING == s;
	}

	static boolean isSavingOrExpanding(final ContextWrapper appCtx) {
		PlaylistStatus s = readStatus(appCtx);
		return PlaylistStatus.SAVING == s
				|| PlaylistStatus.EXPANDING == s;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers use it from onHandleIntent, which only runs
		// after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to complete
		if (status != PlaylistStatus.SAVING) {
			// Setting state to CANCELLED is how a loader is stopped; onHandleIntent later sees it
			// through isCancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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
			if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before parsing, so isLoadingOrExpanding reports it to other
				// components while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit defaults to 86,400,000 ms, which is one day.
				final long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					// Parse the playlist file
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Checked after parsing finishes, because a cancel arrives on the main thread.
					// A cancel during loading ends as CANCELLED_LOADING even if parsing succeeded.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes the shared current one only on this
								// successful, uncancelled path.
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
										playlistFilename);
								i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// If the loading fails we will broadcast to the UI.
							Intent i = new Intent();
							i.setAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra carries the reason loadPlaylist left behind, such
							// as STALE or NOT_FOUND.
							i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS",
									status.name());
							i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
									playlistFilename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// Expansion builds on whatever LOAD, an earlier EXPAND or setCurrentPlaylist last
				// stored; with none stored, the request ends as ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Resource IDs default to 0, for which getStringArray throws
					// Resources.NotFoundException, so callers supply all four.
					int filesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent
							.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent
							.getIntExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String savePlaylistFilename = intent
							.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
					// Only the empty string is excluded here, so a null filename passes;
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(savePlaylistFilename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander starts from the original's id and name. The four
							// settings copied below make the result match the source playlist
							// before the tracks are added.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);

							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] types = res
										.getStringArray(trackTypesResId);

								// Copy the settings of the original playlist.
								expander.type = playlistToExpand.type;
								expander.style = playlistToExpand.style;
								expander.variant = playlistToExpand.variant;
								expander.options = playlistToExpand.options;
								playlist = expander.addTracks(files,
										titles, descriptions, types).build();
							}
						}
					} else {
						// No playlist to expand. Perhaps it was unloaded.
					}

					// Without an expander, playlist stays null and the request ends as
					// ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							// Status becomes EXPANDED before the broadcast, so receivers that call
							// readStatus see the finished state.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService
									.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(i);
							}

							// Saving runs in the same worker call, so status moves on to SAVED or
							// ERROR_SAVING and a second broadcast follows PLAYLIST_EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, savePlaylistFilename);
							}
						} else {
							// error expanding playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; if it is null, the result is ERROR_SAVING and
				// an ERROR broadcast.
				final Playlist playlist = currentPlaylist;
				final String playlistFilename = intent
						.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistFilename);
			} else if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs queued intents one at a time on
			// the worker, so a cancel queued there would arrive only after the job it targets had
			// finished. The intent still goes to super, and onHandleIntent later ignores it.
			if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
