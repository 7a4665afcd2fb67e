/*
 * Lookups of saved progress and cache status by key, plus a listener type that reports status
 * changes by key.
 */
package com.mivorio.dev430593.app476307;

/**
 * What the episode lists read from the audio cache for each row.
 */
public interface CacheSource {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	int getProgress(String key);

	CacheItem.CacheStatus getStatus(String key);
}
