/*
 * Runs the launcher through AppHost. The first test checks that every class in the
 * activity_000_classes array shows up as a row and that clicking a row starts that class. The
 * second test walks down into an episode and climbs back up with the toolbar's Up button.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsThePodcastsOfItsArrayAndStartsTheChosenOne() throws Exception {
		AppHost host = new AppHost().launch();
		String[] classes = host.top().getResources().getStringArray(R.array.activity_000_classes);
		List<String> texts = host.texts();
		assertEquals(49, classes.length);
		for (String className : classes) {
			// Takes the text after the last "Podcast" in the class name, so a name ending in
			// Podcast20735 gives 20735. The test then expects a row reading "Podcast 20735".
			String id = className.substring(className.lastIndexOf("Podcast") + 7);
			assertTrue(id, texts.contains("Podcast " + id));
		}

		host.findByText("Podcast 20735").performClick();
		Intent started = shadowOf(host.top()).getNextStartedActivity();
		assertEquals("com.mivorio.dev430593.app476307.Podcast20735", started.getComponent().getClassName());
	}

	@Test
	public void upLeadsFromAnEpisodeToItsPodcastAndFromThereToTheLauncher() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 12446").step("Episode 2: Getting Started");
		assertEquals(Podcast12446_Episode.class, host.top().getClass());

		up(host);
		assertEquals(Podcast12446.class, host.top().getClass());
		up(host);
		assertEquals(Activity000.class, host.top().getClass());
		AppHost.forgetLocalReceivers();
	}

	/** Clicks the toolbar's Up button. */
	private static void up(AppHost host) {
		Toolbar toolbar = (Toolbar) host.top().findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// Clicks every ImageButton child, which includes the Up button. settle then lets the
			// new screen come up before the caller checks it.
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		host.settle();
	}
}
