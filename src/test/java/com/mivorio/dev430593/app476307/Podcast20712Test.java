package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Podcast 20712's track info of an episode file shows the file's tags, each under its own
 * heading: its tag callback gave them as title, album, artist, year.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20712Test {

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfAnEpisodeFileShowsEachTagUnderItsHeading() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20712");
		host.step("long:Episode 1: Opening Notes").step("menu:Track info");

		List<String> texts = host.texts();
		assertEquals(texts.toString(), "Opening Notes", texts.get(texts.indexOf("Artist") - 1));
		assertEquals(texts.toString(), "Podcast 20712", texts.get(texts.indexOf("Artist") + 1));
		assertEquals(texts.toString(), "Podcast 20712 Season 1", texts.get(texts.indexOf("Album") + 1));
		assertEquals(texts.toString(), "2021", texts.get(texts.indexOf("Year") + 1));
	}
}
