/*
 * Drives Podcast 20712's screens through AppHost steps and checks the texts shown afterwards. The
 * first test reads track info headings, the second follows row statuses across play, stream and
 * pause, and the third checks a download made during a live stream. Assertions find a heading or
 * title with indexOf and read the text next to it. Because the download test fills static caches,
 * tearDown clears them after every test.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Podcast 20712's track info of an episode file shows the file's tags, each under its own
 * heading: its tag callback gave them as title, album, artist, year. Its rows follow playback, and
 * a download keeps the episode's own position while another track plays.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20712Test {

	/**
	 * JUnit runs this after every test, even a failed one, so a later test never sees what an
	 * earlier one left behind.
	 */
	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
		// The caches are static and outlive a test: a download must not reach the next one.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Both cache names are reset, because either one may have been filled during a test.
		AudioCacheService.registerCache("Podcast20712_cache.dat", null);
	}

	@Test
	public void trackInfoOfAnEpisodeFileShowsEachTagUnderItsHeading() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20712");
		host.step("long:Episode 1: Opening Notes").step("menu:Track info");

		List<String> texts = host.texts();
		// The episode's title tag is the text just before the Artist heading. If "Artist" is
		// missing, indexOf gives -1 and get(-2) throws before the assertion can report.
		assertEquals(texts.toString(), "Opening Notes", texts.get(texts.indexOf("Artist") - 1));
		assertEquals(texts.toString(), "Podcast 20712", texts.get(texts.indexOf("Artist") + 1));
		assertEquals(texts.toString(), "Podcast 20712 Season 1", texts.get(texts.indexOf("Album") + 1));
		assertEquals(texts.toString(), "2021", texts.get(texts.indexOf("Year") + 1));
	}

	@Test
	public void rowsShowTheStatusOfTheTrackThatPlays() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20712");
		host.step("long:Episode 1: Opening Notes").step("menu:Play");
		assertEquals("Playing", statusOf(host, "Episode 1: Opening Notes"));

		host.step("long:Episode 2: Tuning Up").step("menu:Stream");
		// Streaming episode 2 turns episode 1's row back to Stopped, because the rows follow only
		// the track that plays.
		assertEquals("Stopped", statusOf(host, "Episode 1: Opening Notes"));
		assertEquals("Streaming", statusOf(host, "Episode 2: Tuning Up"));

		host.step("id:pause");
		assertEquals("Paused", statusOf(host, "Episode 2: Tuning Up"));
	}

	@Test
	public void aDownloadFinishingWhileTheStreamPlaysKeepsTheEpisodesOwnPosition() throws Exception {
		// commit() writes synchronously, so the default mode is DOWNLOAD before the host launches
		// and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PodcastPreferences.KEY_DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
		AppHost host = new AppHost().launch().step("Podcast 20712");
		// The live stream is started first, so episode 2's download finishes while another track
		// plays.
		host.step("long:Podcast 20712 Live").step("menu:Stream");
		// Episode 2's screen downloads it on Play while the live stream plays on.
		host.step("Episode 2: Tuning Up").step("id:play");

		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		String episode2 = "http://localhost:" + PodcastHost.PORT + "/Podcast20712/episode2.mp3";
		assertTrue(host.waitFor(() -> cache.isAvailable(episode2)));
		host.settle();
		// A progress of 0 means the episode's stored position was not overwritten by the live
		// stream's position.
		assertEquals(0, cache.getProgress(episode2));
	}

	/** The text shown below the row's title. */
	private static String statusOf(AppHost host, String title) {
		// If the title is absent, indexOf gives -1 and get(0) returns the first text on screen, so
		// a wrong status string is compared rather than an exception thrown.
		List<String> texts = host.texts();
		return texts.get(texts.indexOf(title) + 1);
	}
}
