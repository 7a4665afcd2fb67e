package com.mivorio.dev430593.app476307;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: title, artist, album and year, each null when the file has none.
 */
public class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
