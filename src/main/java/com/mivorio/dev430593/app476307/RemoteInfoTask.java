package com.mivorio.dev430593.app476307;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a remote URL with MediaMetadataRetriever. A
 * TrackInfoListener is told the tags, or null when they can't be read. The screens' own Listener
 * shows stream info only, which a file has none of: it is told StreamInfo.empty().
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener trackInfoListener;

	public RemoteInfoTask(Listener listener) {
		super(listener);
		trackInfoListener = null;
	}

	public RemoteInfoTask(TrackInfoListener trackInfoListener) {
		super(null);
		this.trackInfoListener = trackInfoListener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that fetches a URL; the other takes a local path.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (trackInfoListener != null) {
			trackInfoListener.onTrackInfo(trackInfo);
		} else {
			listener.onTrackInfo(StreamInfo.empty());
		}
	}
}
