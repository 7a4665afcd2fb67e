/*
 * Holds one audio cache entry as mutable public fields, with a status enum whose constants each
 * carry a string resource for their label. empty() hands out one shared instance for entries that
 * are absent.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;

/**
 * One entry of the audio cache: the state of an episode's download or playback, the name of its
 * file in the cache directory, whether the file is kept, and the saved playback position.
 */
public class CacheItem {

	public enum CacheStatus {
		/**
		 * NONE carries 0 instead of a resource id, and getLabel reads 0 as "no label".
		 */
		NONE(0),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int labelResId;

		CacheStatus(int labelResId) {
			this.labelResId = labelResId;
		}

		/** The status as the screens show it; empty for NONE. */
		public String getLabel(Context context) {
			return labelResId != 0 ? context.getString(labelResId) : "";
		}
	}

	/**
	 * Every caller of empty() gets this same object, so its public fields must not be changed, or
	 * every absent entry would change with it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheStatus status = CacheStatus.NONE;
	public String fileName = "";
	public boolean keep;
	/** Saved playback position; negative when there is none. */
	public int progress = -1;

	/** The shared entry standing for "not in the cache". */
	public static CacheItem empty() {
		return EMPTY;
	}
}
