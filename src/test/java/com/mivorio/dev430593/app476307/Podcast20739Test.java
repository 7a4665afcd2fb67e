/*
 * Opens track info for Podcast 20739's live stream and checks that one shown text begins with the
 * online status string as a whole first line.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Podcast 20739's track info, whose tasks it built with a plain Runnable: the stream task's
 * listener hands on what the task read.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20739Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 20739");
		host.step("long:Podcast 20739 Live").step("menu:Track info");

		// Appending the line separator means "online" must end its line, so a longer first word
		// that merely starts with it does not match.
		String status = app.getString(R.string.metadata_status_online) + System.lineSeparator();
		boolean shown = false;
		for (String text : host.texts()) {
			// |= keeps the flag true once any text matches, and every text is still scanned.
			shown |= text.startsWith(status);
		}
		assertTrue(host.texts().toString(), shown);
	}
}
