/*
 * Called by TrackInfoTask.tellTags, which uses it instead of the Listener whenever one is set.
 */
package com.mivorio.dev430593.app476307;

/**
 * Told the tags that AssetInfoTask or RemoteInfoTask read, on the main thread; null when the
 * file's tags could not be read.
 */
public interface TrackInfoListener {

	void onTrackInfo(TrackInfo trackInfo);
}
