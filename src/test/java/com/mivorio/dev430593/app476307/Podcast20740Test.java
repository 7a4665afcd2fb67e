/*
 * Checks Podcast 20740's track info of an episode file in two ways: opened from the list, and
 * rebuilt from saved state as after a rotation during the tag read. Both read the text after the
 * Artist heading. The first test also reads the Album and Year headings and checks the key: value
 * lines listed under the title.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Podcast 20740's track info of an episode file: its tag listener took the tags as a map under
 * its own keys, which it lists below the title and shows under the artist, album and year
 * headings.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20740Test {

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfAnEpisodeFileShowsItsTagsByKeyAndUnderTheirHeadings() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20740");
		host.step("long:Episode 1: Seeds and Soil").step("menu:Track info");

		List<String> texts = host.texts();
		// All the pairs sit in one text, each line ending in \n, in this order of keys. A change
		// of order, key or separator fails the match.
		assertTrue(texts.toString(), texts.contains("album: Podcast 20740\n"
				+ "contributing_artists_joined: Podcast 20740 Host\nyear_formatted: 2021\n"));
		assertEquals(texts.toString(), "Podcast 20740 Host", texts.get(texts.indexOf("Artist") + 1));
		assertEquals(texts.toString(), "Podcast 20740", texts.get(texts.indexOf("Album") + 1));
		assertEquals(texts.toString(), "2021", texts.get(texts.indexOf("Year") + 1));
	}

	@Test
	public void trackInfoRestoredWhileTheListLoadsShowsTheEpisodeFilesTags() throws Exception {
		// The host is not stepped into any podcast. The screen under test is built from saved
		// state below.
		AppHost host = new AppHost().launch();
		// What Android hands the new screen when it is turned while it reads an episode file's
		// tags: the episode, and its progress dialog (3) to show again. The list loads anew.
		Bundle dialogs = new Bundle();
		// These are the keys Activity uses to save its managed dialogs: the list of dialog ids,
		// and one bundle per id under android:dialog_<id>.
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", new Bundle());
		Bundle state = new Bundle();
		// The episode whose tags were being read when the state was saved, under the key the
		// screen restores it from.
		state.putParcelable("GettingTrackInfo", new AudioItem("episode1.mp3", "Episode 1: Seeds and Soil",
				"Starting a garden from the ground up.", AudioItem.Type.ASSET));
		state.putBundle("android:savedDialogs", dialogs);
		// setup(state) creates, starts, restores and resumes the activity with this bundle, so the
		// screen resumes reading the tags while its list loads anew.
		Robolectric.buildActivity(Podcast20740.class, new Intent(RuntimeEnvironment.getApplication(), Podcast20740.class)).setup(state);

		// The tags arrive asynchronously, so this waits for the Artist heading before reading next
		// to it.
		assertTrue(host.waitFor(() -> host.texts().contains("Artist")));
		List<String> texts = host.texts();
		assertEquals(texts.toString(), "Podcast 20740 Host", texts.get(texts.indexOf("Artist") + 1));
	}
}
