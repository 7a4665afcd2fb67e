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
 * Podcast 20019's track info, which runs through its own listener classes (Podcast20019$15 for
 * the stream, $16 for file tags) rather than the screen's anonymous ones.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20019Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfARemoteEpisodeShowsTheFilesTags() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20019");
		host.step("long:Episode 2: Field Notes").step("menu:Track info");

		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Episode 2: Field Notes",
				app.getString(R.string.track_info_album), "Podcast 20019 Season One", "2022", "What we saw along the way.")));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20019");
		host.step("long:Podcast 20019 Live").step("menu:Track info");

		String status = app.getString(R.string.metadata_status_online) + System.lineSeparator();
		boolean shown = false;
		for (String text : host.texts()) {
			shown |= text.startsWith(status);
		}
		assertTrue(host.texts().toString(), shown);
	}
}
