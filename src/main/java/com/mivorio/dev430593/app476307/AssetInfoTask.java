/*
 * Reads the metadata tags of an asset audio file off the main thread. doInBackground hands the
 * asset's descriptor range to a MediaMetadataRetriever and builds a TrackInfo from it. It releases
 * the retriever and closes the descriptor on every path. onPostExecute then passes the result, or
 * null when the retriever threw, to tellTags on the main thread.
 */
package com.mivorio.dev430593.app476307;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets with MediaMetadataRetriever, and closes the
 * file. The tags go to its listener (TrackInfoTask.tellTags).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	public AssetInfoTask(TrackInfoListener trackInfoListener) {
		super(trackInfoListener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor given to execute is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset lies inside the package file, from its start offset for its length.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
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
