/*
 * Long-presses an episode of Podcast 12443, chooses Share, and checks that exactly one intent left
 * the app: a SEND whose text names the episode.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sharing an episode, through a podcast whose screens have sharing switched on (12443).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void anEpisodeIsSharedAsText() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 12443");
		host.step("long:Episode 2: On the Air").step("menu:Share");

		// Exactly one intent is required, so get(0) below is the share and not some other launch.
		assertEquals(1, host.otherIntents().size());
		Intent share = host.otherIntents().get(0);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2: On the Air"));
	}
}
