package com.mivorio.dev430593.app476307;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets with MediaMetadataRetriever, and closes the
 * file. A TrackInfoListener is told the tags, or null when they can't be read. The screens' own
 * Listener shows stream info only, which a file has none of: it is told StreamInfo.empty().
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener trackInfoListener;

	public AssetInfoTask(Listener listener) {
		super(listener);
		trackInfoListener = null;
	}

	public AssetInfoTask(TrackInfoListener trackInfoListener) {
		super(null);
		this.trackInfoListener = trackInfoListener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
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
		if (trackInfoListener != null) {
			trackInfoListener.onTrackInfo(trackInfo);
		} else {
			listener.onTrackInfo(StreamInfo.empty());
		}
	}
}
