/*
 * Opens Track info for podcast 14266's first episode. The texts must include the file's title tag
 * and its description, and the failure message lists every text on screen.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Podcast 14266's track info of an episode file shows the file's own title tag in place of the
 * list's title.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14266Test {

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfAnEpisodeFileShowsItsTitleTag() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 14266");
		host.step("long:Episode 1: Harbour Lights").step("menu:Track info");

		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Harbour Lights"));
		assertTrue(texts.toString(), texts.contains("An evening walk along the harbour."));
	}
}
