/*
 * Checks the podcasts whose track info runs through their own listener classes. For 12447, 20019
 * and 20736, an episode file shows its title, tags and description, and the live stream shows the
 * server's online status. For 12445, opening the stream's track info before an episode's must not
 * leave the stream's text in the episode's dialog. Each loop or helper goes back to the launcher
 * so the next podcast starts from there.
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

import java.util.Arrays;

/**
 * The podcasts whose track info runs through their own listener classes (Podcast<ID>_StreamInfoListener
 * for the stream, _TrackInfoListener for file tags) where their screens named other podcasts' helpers: 12447, 20019, 20736;
 * and 12445, whose file branch showed the dialog without filling it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHelpersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfARemoteEpisodeShowsTheFilesTags() throws Exception {
		AppHost host = new AppHost().launch();
		// Each call expects the title, one heading, its value, the year and the description. The
		// heading strings come from resources, so the check follows the app's wording.
		showsAll(host, "12447", "Episode 2: First Steps", app.getString(R.string.track_info_artist), "Podcast 12447", "2022",
				"Getting going, one step at a time.");
		showsAll(host, "20019", "Episode 2: Field Notes", app.getString(R.string.track_info_album), "Podcast 20019 Season One",
				"2022", "What we saw along the way.");
		showsAll(host, "20736", "Episode 2: Small Towns", app.getString(R.string.track_info_album), "Podcast 20736 Season 1",
				"2022", "Stops along the way.");
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
		AppHost host = new AppHost().launch();
		for (String id : new String[] {"12447", "20019", "20736"}) {
			host.step("Podcast " + id).step("long:Podcast " + id + " Live").step("menu:Track info");

			// Appending the separator means the status must be a whole first line, not the start
			// of a longer word.
			String status = app.getString(R.string.metadata_status_online) + System.lineSeparator();
			boolean shown = false;
			for (String text : host.texts()) {
				shown |= text.startsWith(status);
			}
			assertTrue(id + ": " + host.texts(), shown);
			// Two backs go from the track info to the list and then to the launcher, where the
			// next podcast is stepped into.
			host.step("back").step("back");
		}
	}

	@Test
	public void trackInfoOfAnEpisodeAfterTheStreamsShowsTheEpisodesOwn() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 12445");
		// The stream's track info is opened and closed first, so any of its text left in the
		// dialog would show in the episode's.
		host.step("long:Podcast 12445 Live").step("menu:Track info").step("back");
		host.step("long:Episode 2: First Steps").step("menu:Track info");

		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Episode 2: First Steps",
				"Podcast 12445 Hosts", "Podcast 12445, Season 1", "2022", "Where to begin, step by step.")));
		// The live stream's description must not appear in the episode's info.
		assertFalse(host.texts().toString(), host.texts().contains("The live stream."));
	}

	/** Opens the podcast's track info of the episode, checks the texts and goes back to the launcher. */
	private static void showsAll(AppHost host, String id, String title, String... texts) {
		host.step("Podcast " + id).step("long:" + title).step("menu:Track info");

		// The id prefixes each message, so a failure names the podcast among the three.
		assertTrue(id + ": " + host.texts(), host.texts().contains(title));
		assertTrue(id + ": " + host.texts(), host.texts().containsAll(Arrays.asList(texts)));
		host.step("back").step("back");
	}
}
