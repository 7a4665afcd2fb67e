/*
 * Static formatters. Play times use Locale.US so digits and colons look the same in every locale,
 * and progress texts are filled by MessageFormat with Android's localized file sizes.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.text.format.Formatter;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Texts for play times and download progress.
 */
public class TimeFormatter {

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. 0 or less gives "0:00".
	 */
	public static String formatTime(long ms) {
		// Seconds are truncated: 59,999 ms gives 0:59, and 3,725,000 ms is 3725 s, or 1 h 2 min 5
		// s, which gives 1:02:05.
		long seconds = ms > 0 ? ms / 1000 : 0;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		// Under an hour the minutes are not padded: 754,000 ms gives 12:34.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A duration in seconds, in the form of formatTime.
	 */
	public static String formatDuration(int seconds) {
		// 1000L makes the product a long, so large second counts don't overflow int.
		return formatTime(seconds * 1000L);
	}

	/**
	 * Fills pattern ("Downloading: {0} of {1}") with the two byte counts as file sizes.
	 */
	public static String formatProgress(Context context, long bytes, long totalBytes, String pattern) {
		return MessageFormat.format(pattern, Formatter.formatFileSize(context, bytes),
				Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * Fills pattern ("Downloading: {0}") with the byte count as a file size, for an unknown total.
	 */
	public static String formatProgress(Context context, long bytes, String pattern) {
		return MessageFormat.format(pattern, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * A byte count in KiB, so a ProgressBar's int values can hold it; the ratio of two counts is kept.
	 */
	public static int toProgressUnits(long bytes) {
		// Truncates: 1,536 bytes gives 1; the int holds counts up to 2 TiB.
		return (int) (bytes / 1024);
	}
}
