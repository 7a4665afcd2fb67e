/*
 * On a worker thread, writes the map that AudioCacheService holds under the FILENAME extra into
 * the app's private file of the same name, replacing its contents. It always sends one local
 * broadcast, ending in SAVED or ERROR, that carries the file name. onCreate puts the service in
 * the foreground with a minimal notification before any intent is handled.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files
 * and reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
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
		final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// A file name with no registered map gives ERROR and leaves the file as it was.
		String result = "ERROR";
		if (cache != null) {
			// MODE_PRIVATE truncates the file first, so an exception partway through leaves it
			// partly written and the result stays ERROR.
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
				cache.save(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev430593.app476307.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev430593.app476307.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
