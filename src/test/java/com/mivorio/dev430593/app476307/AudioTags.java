package com.mivorio.dev430593.app476307;

import android.media.MediaMetadataRetriever;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The host's part of MediaMetadataRetriever, which Robolectric shadows: gives it the tags that an
 * MP3 file holds, read from the file itself, for the data source under which the app opens it.
 */
final class AudioTags {

	private AudioTags() {
	}

	static void register(DataSource source, File mp3) throws Exception {
		ID3v2 tag = new Mp3File(mp3.getPath()).getId3v2Tag();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getTitle());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getAlbum());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getYear());
	}
}
