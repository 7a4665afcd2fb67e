package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Podcast 20736's track info, which runs through its own listener classes (Podcast20736$15 for
 * the stream, $16 for file tags) where the screen named other podcasts' helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20736Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfARemoteEpisodeShowsTheFilesTags() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20736");
		host.step("long:Episode 2: Small Towns").step("menu:Track info");

		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Episode 2: Small Towns",
				app.getString(R.string.track_info_album), "Podcast 20736 Season 1", "2022", "Stops along the way.")));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20736");
		host.step("long:Podcast 20736 Live").step("menu:Track info");

		String status = app.getString(R.string.metadata_status_online) + System.lineSeparator();
		boolean shown = false;
		for (String text : host.texts()) {
			shown |= text.startsWith(status);
		}
		assertTrue(host.texts().toString(), shown);
	}
}
