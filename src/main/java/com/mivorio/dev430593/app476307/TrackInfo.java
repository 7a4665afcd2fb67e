/*
 * Immutable holder of four tag strings, read from a MediaMetadataRetriever or, for EMPTY, all
 * null.
 */
package com.mivorio.dev430593.app476307;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: title, artist, album and year, each null when the file has none.
 * The shared empty() object means no tags; screens compare it by identity.
 */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a key the file lacks. The retriever must have its data
		// source set and must not yet be released.
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private TrackInfo() {
		title = null;
		artist = null;
		album = null;
		year = null;
	}

	/** The shared object for "no tags". */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
