/*
 * Checks two things for Podcast 20733. First, an episode file's track info shows its title, album,
 * year and the episode description. Second, an episode screen opened here keeps its episode when
 * the service moves another podcast's playlist on.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Podcast 20733's track info of an episode file shows the file's own tags (title, artist, album,
 * year) with the episode's description. Its episode screen follows the service's track changes
 * only in its own playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20733Test {

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfAnEpisodeFileShowsItsTags() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20733");
		host.step("long:Episode 1: Open Fields").step("menu:Track info");

		List<String> texts = host.texts();
		// Only presence is checked here, not the position under a heading.
		assertTrue(texts.toString(), texts.contains("Open Fields"));
		assertTrue(texts.toString(), texts.contains("Fieldwork"));
		assertTrue(texts.toString(), texts.contains("2022"));
		assertTrue(texts.toString(), texts.contains("Walking the open fields."));
	}

	@Test
	public void theEpisodeScreenKeepsItsEpisodeWhenAnotherPodcastMovesOn() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20712");
		host.step("long:Podcast 20712 Live").step("menu:Stream");
		// Going back leaves Podcast 20712's stream playing while Podcast 20733's Episode 4 screen
		// is opened.
		host.step("back").step("Podcast 20733").step("Episode 4: Harvest Home");

		// The service moves Podcast 20712's playlist on to its next track, index 3.
		Application app = RuntimeEnvironment.getApplication();
		// The explicit AudioService component delivers the NEXT action straight to the service,
		// with no screen involved. If the screen followed every track change, it would leave
		// Episode 4.
		app.startService(new Intent("com.mivorio.dev430593.app476307.audio.action.NEXT", null, app, AudioService.class));
		host.settle();

		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Episode 4: Harvest Home"));
	}
}
