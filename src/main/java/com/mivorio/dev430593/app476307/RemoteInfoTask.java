/*
 * Async tag lookup for a remote audio file. doInBackground opens the URL with
 * MediaMetadataRetriever and builds a TrackInfo from it. onPostExecute passes the result through
 * tellTags to whichever listener the constructor chose.
 */
package com.mivorio.dev430593.app476307;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a remote URL with MediaMetadataRetriever. The tags
 * go to its listener (TrackInfoTask.tellTags).
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

	public RemoteInfoTask(Listener listener) {
		super(listener);
	}

	public RemoteInfoTask(TrackInfoListener trackInfoListener) {
		super(trackInfoListener);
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
		tellTags(trackInfo);
	}
}
