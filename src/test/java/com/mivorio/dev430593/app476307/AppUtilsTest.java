/*
 * Checks that AppUtils maps a podcast activity's full class name to an index, and that this index
 * yields the podcast's title string as both activity name and app name. An index of -1 instead
 * yields the app's own name.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	/** An episode screen finds its podcast's index by class name, and its name by that index. */
	@Test
	public void namesPodcastByClassName() {
		Context context = RuntimeEnvironment.getApplication();
		int index = AppUtils.getActivityIndex(context, "com.mivorio.dev430593.app476307.Podcast12446");
		assertEquals(context.getString(R.string.Podcast12446_activity_title), AppUtils.getActivityName(context, index));
		assertEquals(context.getString(R.string.Podcast12446_activity_title), AppUtils.getAppName(context, index));
		assertEquals(context.getString(R.string.app_name), AppUtils.getAppName(context, -1));
	}
}
