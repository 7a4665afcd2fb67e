/*
 * Keeps an in-memory AudioCacheMap of download keys, statuses and file paths. It starts downloads
 * of audio into that map, saves and loads maps to named files, and reports every change as a local
 * broadcast. Requests arrive through start intents in onStartCommand or through direct calls on
 * the bound instance. The service does the work by starting helper services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), and their results come back as local
 * broadcasts to the four inner receivers registered in onCreate. Those receivers update the map,
 * re-broadcast, and release the shared foreground notification. Shared state includes the current
 * map, currentFileName, the saving and loading guards, the activeDownloads counter, the pending
 * key set and a static name-to-map registry. onCreate must run before anything that uses
 * broadcastManager.
 */
package com.mivorio.dev430593.app476307;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSource {
	/**
	 * Static, so it outlives any one service instance. It is created lazily by registerCache and
	 * read by getCache. The merge path in the loader receiver removes the name it has just
	 * absorbed. ConcurrentHashMap rejects null keys and values, which is why registerCache filters
	 * both.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the file the current map belongs to. An empty string means no file has been chosen
	 * yet, and saves without an explicit name then do nothing.
	 */
	private String currentFileName = "";
	/**
	 * Name of a file to load once the running save reports back; the saver receiver loads it and
	 * clears it.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the load in flight. loadFile refuses to start a second load of the same name, and
	 * the loader receiver only reports CANCELLED and errors for this name.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight. startSaver skips duplicates of it, and the saver receiver
	 * ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Set when the status listener fires and after a load completes; compared with lastSaveTime by
	 * hasChangedSinceSave.
	 */
	private long lastChangeTime;
	/**
	 * Set when the saver reports SAVED for savingFileName. Both times start at 0, so nothing
	 * counts as changed until the first status change.
	 */
	private long lastSaveTime;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// Number of downloads holding the foreground notification.
	private int activeDownloads;
	/**
	 * Keys of downloads started here or reported DOWNLOADING. The set is created on first add and
	 * set back to null when its last key is removed.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Installed on every map this service adopts. When the map removes an item, it reports whether
	 * the item's file was deleted, and this listener turns that into a DELETED broadcast or an
	 * error broadcast naming the path.
	 */
	private AudioCacheMap.RemovalListener cacheRemovalListener = new AudioCacheMap.RemovalListener() {
		@Override
		public void onRemoved(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				String errorMessage = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, errorMessage);
			}
		}
	};

	/**
	 * Built at construction, before onCreate. onCreate replaces it if it is null or the shared
	 * empty placeholder.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheRemovalListener);

    /**
     * Size handed to every AudioCacheMap this class builds.
     */
    static int getDefaultCacheSize() {
        return 1024; // 1K
    }

	/**
	 * Installed on every adopted map. It stamps lastChangeTime so the next saveIfChanged persists
	 * the change, broadcasts STATUS_CHANGE, and forwards to the optional statusListener, which may
	 * be null.
	 */
	private CacheSource.StatusListener cacheStatusListener = new CacheSource.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	private CacheSource.StatusListener statusListener;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance, which exposes the public
		// methods below to the client.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// getNotificationBuilder uses. The channel is low importance, without lights, vibration or
		// badge, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Makes sure a real map is in place before any receiver can touch it, then wires the
		// status listener so changes are stamped and broadcast.
		if (cache == null || cache == AudioCacheMap.emptyCache) {
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheRemovalListener);
		}
		cache.statusListener = cacheStatusListener;

		// Each receiver is registered once and listens for the result actions of one helper
		// service. The CATEGORY_DEFAULT category matches the category those broadcasts carry.
		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Cleared at registration so a stale name cannot make startSaver skip the first
				// save.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				// Cleared for the same reason, so the first loadFile is not skipped.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no result can touch the map while it is detached.
		// saveIfChanged has to run before cache is nulled, because startSaver returns early on a
		// null map. savingFileName is cleared just before so that this final save is not treated
		// as a duplicate.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Persist the cache.
		saveIfChanged();

		if (cache != null) {
			// The map may still be held in the static registry for the saver to write. Detaching
			// the listeners stops it from calling back into this destroyed service.
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// getAction is used without a null check, so every start intent must carry one of the
		// actions below.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev430593.app476307.AudioCache.action.START")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev430593.app476307.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
			// Without a FILENAME extra, the save targets the current file. If both are empty,
			// startSaver returns without saving.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}

			// requestCacheSave sets this flag so that a start which brings up a fresh service
			// saves nothing. In a fresh service both times are 0, so hasChangedSinceSave is false.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				startSaving(filename);
			}
		} else if (action.equals("com.mivorio.dev430593.app476307.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev430593.app476307.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD")) {
			// FROM_URI doubles as the cache key for the download.
			final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev430593.app476307.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
			deleteDownload(fromUri);

		}
		// START_NOT_STICKY: the system will not restart the service on its own after killing it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * With a live instance, the save is requested directly. Otherwise a SAVE_CACHE start is sent
	 * with ONLY_IF_CHANGED, so it saves only if that instance has recorded a change.
	 */
	static void requestCacheSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * Always saves the current map, under whatever name it is given.
	 */
	private void startSaving(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * All outgoing broadcasts use AudioCache.broadcast actions with CATEGORY_DEFAULT, and identify
	 * the item by its key in FROM_URI.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error carrying an empty FILE extra and no key or message. It is used when a save,
	 * load or download fails without a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to one key with a readable message, as sent when a file cannot be deleted.
	 */
	final void broadcastErrorMessage(String id, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", id);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name() string, and the key travels in FILE rather than
	 * FROM_URI.
	 */
	private void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each call adds one to activeDownloads, and each finished, cancelled or failed active
	 * download subtracts one. Only at zero is foreground stopped, so any number of downloads share
	 * the one notification id.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Empty names are ignored, a null map unregisters the name, and otherwise the map replaces
	 * whatever was registered under that name.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cachesByName == null) {
			cachesByName = new ConcurrentHashMap<>();
		}
		if (cachesByName == null) return;

		if (cache != null) {
			cachesByName.put(filename, cache);
		} else {
			cachesByName.remove(filename);
		}
	}

	/**
	 * Stores a "notfound_<name>" flag in the service's private preferences, which preloadFile
	 * checks so that name is never merge-loaded again. apply writes it in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;

		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * The saver intent carries only the name, so the map is first registered under that name where
	 * getCache can find it. A second request for the name already being saved returns early.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cache == null) return;
		if (filename.equals(savingFileName)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FILENAME", filename);
		savingFileName = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	// Hands a download made for another cache file over to the updater.
	private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent) {
		if (cacheFileName == null || cacheFileName.isEmpty()) return;
		if (key == null || key.isEmpty()) return;
		if (path == null || path.isEmpty()) return;

		Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.AUDIO_CACHE_FILENAME", cacheFileName);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.KEY", key);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Acts only on results for savingFileName, so reports from an earlier save are dropped. Every
	 * matching result clears savingFileName to allow the next save and then starts any queued
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// From now on hasChangedSinceSave is false until the next status change. For
					// example, a change at 1000 ms and a save at 1500 ms give false, and a further
					// change at 1600 ms gives true again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev430593.app476307.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0) return null;
		if (cachesByName == null) return null;

		return cachesByName.get(filename);
	}

	/**
	 * A LOADED broadcast is handled in one of two modes. A merge load from preloadFile folds
	 * another file's map into the current one. A normal load from loadFile adopts the freshly
	 * loaded map for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (fileName == null || fileName.length() <= 0) return;
						// A merge load of the current file's own name is ignored, since that would
						// merge the map into itself and delete its file.
						if (fileName.equals(currentFileName)) return;
						final AudioCacheMap target = AudioCacheService.getCache(fileName);
						if (target == null) return;

						// The loaded map becomes the current map, so it needs the listeners this
						// service installs.
						target.removalListener = cacheRemovalListener;
						target.statusListener = cacheStatusListener;

						if (target != cache && cache != null) {
							// Entries of the current map are copied into the loaded one, and the
							// loaded map then replaces it under currentFileName. For example, a
							// current map with keys A and B merged with a file holding C ends up
							// as one map with A, B and C.
							target.mergeFrom(cache);
						}

						cache = target;
						AudioCacheService.registerCache(currentFileName, cache);

						// Clean up the merged cache.
						File file = getFileStreamPath(fileName);
						String path = file.getAbsolutePath();
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean result) {
									// The result of deleting the merged file is not used.
								}
							}).execute(path);
						}

						// Remember that we've already done the merge and delete, and
						// don't need to reload and merge it next time.
						AudioCacheService.markNotFound(AudioCacheService.this, fileName);

						if (fileName != null && fileName.length() > 0) {
							if (cachesByName != null) {
								cachesByName.remove(fileName);
							}
						}

						// Marks the merged map as changed so the next saveIfChanged writes it
						// under currentFileName.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);

					} else {
						// Loads finishing for a file that is no longer current are ignored.
						// switchCache with merging then folds in entries made while the load was
						// running.
						if (fileName.equals(currentFileName)) {
							switchCache(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// Cleared only after the switch, so the same name cannot be reloaded
							// while the load is still being applied.
							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// Only the load in flight is reported. A cancelled merge load never sets
				// loadingFileName, so it passes silently.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.MERGE_AND_DELETE", false);
				// A missing file in a merge load is not an error. The name is only flagged so
				// preloadFile stops asking for it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.MERGE_AND_DELETE", false);
				// Errors in merge loads are dropped. Only the tracked normal load reports an
				// error.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	private void switchCache(String filename, boolean loadMissingCache) {
		// A registered map under the name is used directly. Only when none is registered is a load
		// started.
		AudioCacheMap targetCache = getCache(filename);
		// With no map registered under the name, the current map (when merging) or an empty one
		// is registered and used at once.
		// Entries made before the load finishes then have somewhere to live, and the LOADED
		// broadcast merges them in.
		if (targetCache == null) {
			// With merging off, a fresh empty map is used so the old file's entries, already
			// handed to the saver by setCurrentFile, do not carry over.
			if (!loadMissingCache || cache == null) {
				cache = new AudioCacheMap(getDefaultCacheSize(), cacheRemovalListener);
			}
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			loadFile(filename);
		} else {
			targetCache.removalListener = cacheRemovalListener;
			targetCache.statusListener = cacheStatusListener;
			// When merging, entries made under the previous map are copied into the target unless
			// both are the same object.
			if (loadMissingCache && cache != null && targetCache != cache) {
				targetCache.mergeFrom(cache);
			}
			cache = targetCache;
		}
		// Set last, after the map has been swapped, so the downloader receiver compares incoming
		// cache names against the new file.
		currentFileName = filename;
	}

	/**
	 * Ignores empty names and a second request for the name already loading. It uses startService
	 * rather than a foreground start and records the name before starting.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFileName)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);

		if (filename.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * Returns the part after the last separator. '/' is tried first, and '\' only when no '/'
	 * exists. For example, "/data/a.mp3" gives "a.mp3", "C:\d\b.mp3" gives "b.mp3", "a/b\c" gives
	 * "b\c", a path with no separator is returned whole, and null gives "".
	 */
	static String getFileNameFromPath(String path) {
		if (path == null) return "";
		int separatorIndex = path.lastIndexOf('/');
		if (separatorIndex < 0) {
			separatorIndex = path.lastIndexOf('\\');
		}
		if (separatorIndex >= 0) {
			return path.substring(separatorIndex + 1);
		}
		return path;
	}

	// Pending requests
	private void addPending(String id) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(id);
	}

	final boolean isPending(String id) {
		if (pendingDownloads == null) return false;
		// A null set or a null id both answer false.
		return id != null && pendingDownloads.contains(id);
	}

	/**
	 * Setting the set to null when it empties lets isPending answer false without a lookup.
	 */
	private void cancelDownloadCleanup(String id) {
		if (pendingDownloads == null) return;
		pendingDownloads.remove(id);
		if (pendingDownloads.isEmpty()) {
			pendingDownloads = null;
		}
	}

	// Manage the Cache in memory
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cache != null) {
			return cache.hasItem(key);
		}
		return false;
	}

	public final boolean isAvailable(String id) {
		if (cache != null) {
			return cache.isAvailable(id);
		}
		return false;
	}

	public final String getFilePath(String id) {
		if (cache != null) {
			return cache.getFilePath(id);
		}
		return "";
	}

	public final String getFileName(String id) {
		if (cache != null) {
			return cache.getFileName(id);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final int getProgress(String key) {
		if (cache != null) {
			return cache.getProgress(key);
		}
		return -1;
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String key) {
		if (cache != null) {
			return cache.getStatus(key);
		}
		return CacheItem.CacheStatus.NONE;
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void updateProgress(String key, int progress, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.updateProgress(key, progress, status);
		}
	}

	public final void setKeep(String key, boolean keep) {
		if (cache != null) {
			cache.setKeep(key, keep);
		}
	}

	/**
	 * Returns false when there is no map, no key, no external storage, or the item is not
	 * available. Otherwise it returns true, even though the delete itself finishes later on
	 * FileDeleteTask and is reported through the callback.
	 */
	public final boolean deleteDownload(String key) {
		if (cache == null) return false;
		if (key == null || key.length() <= 0) return false;
		if (!StorageUtils.isExternalStorageAvailable()) return false;
		if (!cache.isAvailable(key)) return false;
		final String filePath = cache.getFilePath(key);
		// An item with no recorded path has nothing to delete and counts as done.
		if (filePath == null || filePath.length() <= 0) return true;
		File file = new File(filePath);
		// A file that is already gone resets the item at once to not-kept and READY, without
		// sending a DELETED broadcast.
		if (!file.exists()) {
			cache.setKeep(key, false);
			cache.setStatus(key, CacheItem.CacheStatus.READY);
			return true;
		}

		// On success, the item is reset and DELETED is broadcast with the path. On failure, an
		// error message naming the path is broadcast with the key.
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					cache.setKeep(key, false);
					cache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastDeleted(key, filePath);
				} else {
					String errorMessage = getString(R.string.unable_to_delete_file, filePath);
					broadcastErrorMessage(key, errorMessage);
				}
			}
		}).execute(filePath);

		return true;
	}

	/**
	 * Returns true when the key is already pending, when a cached file already exists, or when a
	 * download was started. It returns false with no map, with an empty id, or without external
	 * storage.
	 */
	public final boolean startDownload(String id, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(id)) return true;

		if (cache != null && id != null && id.length() > 0) {
			// The overwrite argument only decides whether an existing file is reused here. An
			// available item whose file has vanished falls through to a new download.
			if (!overwrite && cache.isAvailable(id)) {
				final String existingPath = cache.getFilePath(id);
				File file = new File(existingPath);
				if (file.exists()) {
					cache.setStatus(id, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(id, existingPath);
					return true;
				}
			}
			if (StorageUtils.isExternalStorageAvailable()) {
				cache.setStatus(id, CacheItem.CacheStatus.QUEUED);

				// The cache directory is created first, then a target path is made for the key and
				// stored on the item, so that TO_PATH and later getFilePath calls agree.
				new File(cache.getCacheDirectory()).mkdirs();
				final String fileName = cache.createFilePath(id);
				cache.setFilePath(id, fileName);

				// Clearing the text removes the file name left on the shared builder by an earlier
				// download's progress.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Foreground is entered before the downloader starts, and activeDownloads counts
				// this download.
				startForegroundNotification(notification);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", id);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TO_PATH", cache.getFilePath(id));
				intent.putExtra("com.mivorio.dev430593.app476307.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", autoplay);
				// Stamps the download with the current cache file. The downloader receiver
				// compares this name to tell downloads for the current file from those started
				// under another one.
				intent.putExtra("com.mivorio.dev430593.app476307.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always told not to overwrite, whatever the overwrite argument
				// was.
				intent.putExtra("com.mivorio.dev430593.app476307.extra.OVERWRITE", false);
				ArrayList<String> ignoredMimeTypes = new ArrayList<>();
				// Responses typed text/html are listed as unacceptable, so an HTML page is not
				// stored as audio.
				ignoredMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev430593.app476307.extra.UNACCEPTABLE_MIME_TYPES", ignoredMimeTypes);
				startService(intent);

				// Added only after the downloader has been started. A repeated startDownload for
				// this key then returns true at the top without starting anything.
				addPending(id);

				return true;
			}
		}

		return false;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. Every later setContentText or setProgress changes this same
		// builder, so those values carry over to the next notification built from it.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Never overwrites and sends no autoplay intent.
	 */
	public final boolean download(String id, boolean autoplay) {
		return startDownload(id, false, autoplay, null);
	}

	public final void setCurrentFile(String filename) {
		// filename must not be null, because its length is read before any check.
		if (filename.length() <= 0) return;

		if (cache != null) {
			// If it's the same file, do nothing
			if (filename.equals(currentFileName)) return;

			// When there is no current name yet, the entries in the current map are kept and
			// merged into the new file's map.
			if (currentFileName == null || currentFileName.length() <= 0) {
				switchCache(filename, true);
				return;
			}

			// Save the old file, and load the new file.
			registerCache(currentFileName, cache);
			startSaving(currentFileName);
		}

		switchCache(filename, false);
	}

	public final void preloadFile(String filename) {
		// Skipped when the name is flagged as not found or is already current. Otherwise the
		// loader is asked for a merge load, which the loader receiver folds into the current map.
		if (filename.length() <= 0) return;
		boolean notFound = false;
		SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences != null) {
			notFound = preferences.getBoolean("notfound_" + filename, false);
		}
		if (notFound) return;
		if (filename.equals(currentFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Only QUEUED or DOWNLOADING items can be cancelled. The status changes to CANCELLED later,
	 * when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String id) {
		if (cache == null) return;
		if (id == null || id.length() <= 0) return;
		CacheItem.CacheStatus status = cache.getStatus(id);
		if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) return;

		Intent intent = new Intent("com.mivorio.dev430593.app476307.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", id);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev430593.app476307.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(intent);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrent is true when the download was stamped with the current cache file name.
			// Downloads from other files are still handled when the current map holds their key.
			boolean isCurrent = false;

			String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentFileName)) {
				isCurrent = true;
			}

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cache.hasItem(fromUri)) return;

				final String toPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.TO_PATH");
				cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				// Also records downloads that this instance did not start itself, so their
				// completion releases a foreground slot.
				addPending(fromUri);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.mivorio.dev430593.app476307.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(downloadingIntent);
			}

			if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				if (isCurrent || cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.TO_PATH");

					// Mark it to keep downloaded files in the cache.
					cache.setKeep(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Continue normally
							}
						}
					}

					// Only an active download holds the foreground notification.
					boolean wasActive = false;
					// Checked before cancelDownloadCleanup removes the key, because isPending
					// turns false after that.
					if (isCurrent || isPending(fromUri)) {
						wasActive = true;
					}

					cancelDownloadCleanup(fromUri);

					broadcastDownloaded(fromUri, toPath);

					// When the last active download ends, the counter is clamped at 0, the changed
					// map is saved, and foreground stops with its notification removed.
					if (wasActive) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// A download for another cache file is recorded by the updater.
				if (!isCurrent) {
					// This branch can run after the one above, when a download for another file
					// also exists in the current map.
					final String toPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.TO_PATH");
					startUpdater(filename, fromUri, toPath, intent);
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cache.hasItem(fromUri)) return;

				// Byte counts are cast to int for setProgress. For example, 1048576 of 4194304
				// bytes shows a bar a quarter full.
				final long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
				String fileName = "";
				final String path = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.TO_PATH");
				if (path != null) {
					fileName = getFileNameFromPath(path);
				}

				Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				// Reusing the foreground notification id updates the same notification in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cache.hasItem(fromUri)) return;

				// The status is set even for downloads that are not counted as active.
				cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

				// If we weren't downloading it, or it wasn't pending, just return.
				boolean wasActive = false;
				if (isCurrent || isPending(fromUri)) {
					wasActive = true;
				}

				if (!wasActive) return;

				cancelDownloadCleanup(fromUri);

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cache.hasItem(fromUri)) return;

				cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

				// A downloader message is broadcast without the key. Without a message, the
				// generic error is sent instead.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE", errorMessage);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}

				// If we weren't downloading it, or it wasn't pending, just return.
				boolean wasActive = false;
				if (isCurrent || isPending(fromUri)) {
					wasActive = true;
				}

				if (!wasActive) return;

				cancelDownloadCleanup(fromUri);

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Handles the results of startUpdater, which records downloads that belong to another cache
	 * file. SAVED triggers autoplay and always broadcasts DOWNLOADED. All three outcomes release a
	 * foreground slot only while the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.KEY");
				if (key == null || key.length() <= 0) return;

				final String path = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
				if (autoplay) {
					final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}

				// A key already cleaned up by the downloader receiver is just reported. Its
				// foreground slot was already released there.
				if (!isPending(key)) {
					broadcastDownloaded(key, path);
					return;
				}

				cancelDownloadCleanup(key);

				broadcastDownloaded(key, path);

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (!isPending(key)) return;
				cancelDownloadCleanup(key);

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (!isPending(key)) return;
				cancelDownloadCleanup(key);

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFileName. Nothing happens when no name is set or when a save of that name
	 * is already running.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			final long currentTime = System.currentTimeMillis();
			startSaving(currentFileName);
		}
	}
}
