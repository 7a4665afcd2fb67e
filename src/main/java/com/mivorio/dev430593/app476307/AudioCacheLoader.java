/*
 * Runs on the IntentService worker thread, one intent at a time. It checks the FILENAME extra and
 * loads that file from the app's private files into a fresh map sized by AudioCacheService. It
 * then registers the map, and in every case it sends exactly one local broadcast whose action ends
 * in the result.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a map, registers it with AudioCacheService under the
 * file's name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
		String result;
		// A missing or empty FILENAME gives ERROR, and the broadcast then carries that same null
		// or empty name.
		if (filename == null || filename.length() <= 0) {
			result = "ERROR";
		} else if (!new File(getFilesDir(), filename).exists()) {
			// A file that does not exist gets its own result, apart from a read failure.
			result = "FILE_NOT_FOUND";
		} else {
			// With no removal listener, entries that trim drops while loading leave the map but
			// keep their files on disk, because trim deletes a file only when it has a listener to
			// tell.
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try (InputStream in = openFileInput(filename)) {
				cache.load(in);
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev430593.app476307.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev430593.app476307.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only passed through from the request to the result.
		resultIntent.putExtra("com.mivorio.dev430593.app476307.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
