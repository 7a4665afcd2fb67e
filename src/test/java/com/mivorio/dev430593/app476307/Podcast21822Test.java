/*
 * Opens track info for Podcast 21822's second episode file and checks the text following each of
 * the Artist, Album and Year headings.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Podcast 21822's track info of an episode file shows the file's tags, each under its own
 * heading: its tag listener took them as artist, album and year.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast21822Test {

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfAnEpisodeFileShowsEachTagUnderItsHeading() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 21822");
		host.step("long:Episode 2: Cold Frames").step("menu:Track info");

		List<String> texts = host.texts();
		// If a heading is missing, indexOf gives -1 and get(0) compares the first text instead.
		// The message then prints every text.
		assertEquals(texts.toString(), "Podcast 21822 Crew", texts.get(texts.indexOf("Artist") + 1));
		assertEquals(texts.toString(), "Podcast 21822", texts.get(texts.indexOf("Album") + 1));
		assertEquals(texts.toString(), "2022", texts.get(texts.indexOf("Year") + 1));
	}
}
