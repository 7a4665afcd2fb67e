package com.mivorio.dev430593.app476307;

import android.content.Context;

/**
 * One entry of the audio cache: the state of an episode's download or playback, the name of its
 * file in the cache directory, whether the file is kept, and the saved playback position.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED;

		/** The text the screens show for the status; empty for NONE. */
		public String getLabel(Context context) {
			return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
		}
	}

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
