/*
 * Writes a one-track playlist file, then opens Podcast 20732. The screen must list that saved
 * track and not the tracks its own expansion would give.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Podcast 20732's own playlist manager: a playlist file it saved less than a day ago is loaded
 * back in place of a new expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20732Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void aFreshPlaylistFileIsShownAsSaved() throws Exception {
		// addTracks takes parallel arrays holding one entry each, so the expanded playlist has
		// exactly one track.
		Playlist playlist = new Playlist.PlaylistExpander("Podcast20732/podcast_playlist_18", "Podcast20732/podcast_playlist_18")
				.addTracks(new String[] {"episode1.mp3"}, new String[] {"Saved episode"}, new String[] {""}, new String[] {"asset"}).build();
		// Saved just before launch, so the file is well under a day old when the screen checks it.
		new Playlist.PlaylistLoader(playlist).save(app, "Podcast20732_playlist.json");

		AppHost host = new AppHost().launch().step("Podcast 20732");

		assertTrue(host.texts().toString(), host.texts().contains("Saved episode"));
		// This title would appear only if the screen had expanded the playlist anew instead of
		// loading the file.
		assertFalse(host.texts().contains("Episode 1: Tide Tables"));
	}
}
