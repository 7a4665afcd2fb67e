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

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}
}
