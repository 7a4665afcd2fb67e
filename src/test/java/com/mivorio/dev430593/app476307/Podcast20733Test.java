package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Podcast 20733's track info of an episode file shows the file's own tags (title, artist, album,
 * year) with the episode's description.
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
		assertTrue(texts.toString(), texts.contains("Open Fields"));
		assertTrue(texts.toString(), texts.contains("Fieldwork"));
		assertTrue(texts.toString(), texts.contains("2022"));
		assertTrue(texts.toString(), texts.contains("Walking the open fields."));
	}
}
