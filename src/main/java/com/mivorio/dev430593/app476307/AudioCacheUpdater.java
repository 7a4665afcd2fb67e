/*
 * Handles only the SET_DOWNLOADED action; any other action returns without a broadcast. It uses
 * the map registered for AUDIO_CACHE_FILENAME, or else a fresh map loaded from that file. It marks
 * KEY as kept and DOWNLOADED with PATH as its file, writes the whole map back, and broadcasts the
 * result along with the autoplay extras a receiver needs to start playback.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): the
 * file's map, registered or read from the file, marks KEY as downloaded to PATH and is written
 * back. Reports SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.app_name))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.mivorio.dev430593.app476307.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.KEY");
		final String path = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				// The fresh map serves only this call and is not registered. When the file does
				// not exist yet, the write below creates it with just this entry.
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				if (new File(getFilesDir(), filename).exists()) {
					try (InputStream in = openFileInput(filename)) {
						cache.load(in);
					}
				}
			}
			// This first write creates the entry through obtain, whose trim never drops the newest
			// entry; setKeep then shields the entry from any later trim.
			cache.setFilePath(key, path);
			cache.setKeep(key, true);
			// On a registered map, a status change also reaches its statusListener, on this worker
			// thread.
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
				cache.save(out);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read or write failure still sends the broadcast with the same extras, only with
			// ERROR as the result.
			result = "ERROR";
		}

		Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev430593.app476307.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev430593.app476307.extra.KEY", key);
		resultIntent.putExtra("com.mivorio.dev430593.app476307.extra.PATH", path);
		resultIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY",
				intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false));
		resultIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
				(PendingIntent) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
