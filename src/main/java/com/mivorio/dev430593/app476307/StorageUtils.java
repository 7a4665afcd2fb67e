/*
 * Static checks of Environment.getExternalStorageState(). Writing needs MEDIA_MOUNTED, while
 * reading also accepts MEDIA_MOUNTED_READ_ONLY.
 */
package com.mivorio.dev430593.app476307;

import android.os.Environment;

/**
 * External storage state, as the screens and the cache service check it before they touch
 * downloaded files.
 */
public class StorageUtils {

	/**
	 * True when external storage is mounted writable, so a download can be saved or a file deleted.
	 */
	public static boolean isExternalStorageAvailable() {
		// Read-only, shared, removed and unmounted states all give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when cached files on external storage can be read (mounted, read-only included). When
	 * false, every cached file counts as missing.
	 */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True when queued downloads may be restarted: they need storage they can write to.
	 */
	public static boolean isDownloadAllowed() {
		// Same check as isExternalStorageAvailable, so a read-only card still lets cached files be
		// read but starts no downloads.
		return isExternalStorageAvailable();
	}
}
