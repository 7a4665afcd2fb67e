/*
 * Checks play times formatted from milliseconds and durations from seconds, then the download
 * patterns filled with sizes from the platform formatter.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

	@Test
	public void formatsPlayTimes() {
		// A negative time is shown as 0:00.
		assertEquals("0:00", TimeFormatter.formatTime(-1));
		// 59999 ms is 59.999 s, shown as 0:59: part seconds are dropped, not rounded up.
		assertEquals("0:59", TimeFormatter.formatTime(59999));
		assertEquals("10:05", TimeFormatter.formatTime(605000));
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s. Hours appear only here, and the minutes
		// are then padded to two digits.
		assertEquals("1:02:05", TimeFormatter.formatTime(3725000));
		// formatDuration takes seconds: 90 s gives 1:30.
		assertEquals("1:30", TimeFormatter.formatDuration(90));
	}

	@Test
	public void fillsDownloadPatterns() {
		Context context = RuntimeEnvironment.getApplication();
		// The expected sizes come from the same platform formatter, so the check depends only on
		// how the pattern is filled.
		String small = Formatter.formatFileSize(context, 512);
		String large = Formatter.formatFileSize(context, 2000000);
		assertEquals("Downloading: " + small + " of " + large,
				TimeFormatter.formatProgress(context, 512, 2000000, "Downloading: {0} of {1}"));
		// The single-size overload fills only {0}.
		assertEquals("Downloading: " + large, TimeFormatter.formatProgress(context, 2000000, "Downloading: {0}"));
	}
}
