/*
 * Tests Playlist for podcast 12446 along two paths. expand starts PodcastHost on stubs/host and
 * builds the list from the podcast's four resource arrays, with the feed entry replaced by the
 * episodes the host serves. PlaylistLoader then writes that list to a JSON file and reads it back.
 * The save test builds on expand, so the host is serving before the loader runs.
 */
package com.mivorio.dev430593.app476307;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The playlist file and the expansion of podcast 12446's arrays, as its playlist manager runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String ID = "Podcast12446/podcast_playlist_34";

	private final Application context = RuntimeEnvironment.getApplication();

	private Playlist expand() throws IOException {
		// The path is relative to the test's working directory. The expansion reads the feed from
		// this host, so the host must be running first.
		PodcastHost.start(new File("stubs/host"));
		Resources res = context.getResources();
		return new Playlist.PlaylistExpander(ID, ID).addTracks(
				res.getStringArray(R.array.Podcast12446_track_files),
				res.getStringArray(R.array.Podcast12446_track_titles),
				res.getStringArray(R.array.Podcast12446_track_descriptions),
				res.getStringArray(R.array.Podcast12446_track_types)).build();
	}

	@Test
	public void expandPutsTheFeedsEpisodesInPlaceOfItsEntry() throws IOException {
		assertTrue(Playlist.isExpandable(context, R.array.Podcast12446_track_types, R.array.Podcast12446_track_files));
		Playlist playlist = expand();

		// The five items are the asset, a remote file, the live stream, and feed episodes 3 and 4,
		// which sit where the feed entry was.
		assertEquals(5, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("Podcast12446", playlist.folder);
		assertTrue(playlist.getItem(1).isRemote());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		AudioItem episode = playlist.getItem(3);
		assertEquals("Episode 3: Questions and Answers", episode.title);
		assertEquals("http://localhost:8738/Podcast12446/episode3.mp3", episode.uri);
		assertEquals("Mon, 06 Mar 2023 08:00:00 GMT", episode.date);
		// The date and duration come from the feed item, since the arrays give neither.
		assertEquals(1, episode.duration);
		assertEquals("Podcast 12446 Extra", episode.author);
		assertTrue(episode.isRemote() && !episode.type.isLiveStream());
		assertEquals("Episode 4: Looking Back", playlist.getItem(4).title);
	}

	@Test
	public void savedPlaylistLoadsWithItsTimestamp() throws IOException {
		Playlist playlist = expand();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(3);
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "Podcast12446_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Podcast12446_playlist.json");
		Playlist loaded = loader.read(context);

		// The timestamp is set when the file is saved, so it must fall between before and the
		// moment of this check.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.isEqualTo(playlist));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Mon, 06 Mar 2023 08:00:00 GMT", loaded.getItem(3).date);
		assertEquals(1, loaded.getItem(3).duration);
		// Same list by id, but no longer equal content once the current track differs.
		loaded.setCurrentIndex(0);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertFalse(loaded.isEqualTo(playlist));

		// A missing file throws FileNotFoundException rather than giving an empty list.
		try {
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
			// the manager reports NOT_FOUND
		}
	}
}
