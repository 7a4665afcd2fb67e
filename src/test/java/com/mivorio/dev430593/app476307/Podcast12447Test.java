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
 * Podcast 12447's track info, which runs through its own listener classes (Podcast12447$15 and
 * $16) rather than the screen's anonymous ones.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12447Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfARemoteEpisodeShowsTheFilesTags() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 12447");
		host.step("long:Episode 2: First Steps").step("menu:Track info");

		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Episode 2: First Steps",
				app.getString(R.string.track_info_artist), "Podcast 12447", "2022", "Getting going, one step at a time.")));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 12447");
		host.step("long:Podcast 12447 Live").step("menu:Track info");

		String status = app.getString(R.string.metadata_status_online) + System.lineSeparator();
		boolean shown = false;
		for (String text : host.texts()) {
			shown |= text.startsWith(status);
		}
		assertTrue(host.texts().toString(), shown);
	}
}
