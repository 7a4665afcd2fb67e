/*
 * Base AsyncTask that holds one of two listeners, chosen by constructor: a Listener for stream
 * info or a TrackInfoListener for file tags. Subclasses report through listener directly, or
 * through tellTags, which picks whichever is set.
 */
package com.mivorio.dev430593.app476307;

import android.os.AsyncTask;

/**
 * A track info lookup that runs off the main thread: StreamInfoTask, AssetInfoTask or
 * RemoteInfoTask. Screens keep the running one in a TrackInfoTask field to cancel it; a cancelled
 * task tells no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Told the result on the main thread; StreamInfo.empty() when there is no stream info. */
	public interface Listener {
		void onTrackInfo(StreamInfo info);
	}

	final Listener listener;
	/** Told a file's tags by the asset and remote tasks, or null when they can't be read. */
	final TrackInfoListener trackInfoListener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
		trackInfoListener = null;
	}

	TrackInfoTask(TrackInfoListener trackInfoListener) {
		listener = null;
		this.trackInfoListener = trackInfoListener;
	}

	/**
	 * Hands on a file's tags. The screens' own Listener shows stream info only, which a file has none
	 * of: it is told StreamInfo.empty().
	 */
	void tellTags(TrackInfo trackInfo) {
		if (trackInfoListener != null) {
			trackInfoListener.onTrackInfo(trackInfo);
		} else {
			// The tags themselves are dropped; a Listener only ever sees StreamInfo, here the
			// shared empty one.
			listener.onTrackInfo(StreamInfo.empty());
		}
	}
}
