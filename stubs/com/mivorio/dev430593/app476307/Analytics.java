package com.mivorio.dev430593.app476307;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs the events.
 */
public class Analytics {

	private static final String TAG = "Analytics";

	public static void trackEvent(String category, String action, String label) {
		Log.d(TAG, category + " / " + action + " / " + label);
	}

	public static void logScreen(Activity activity, String name) {
		Log.d(TAG, "Screen " + name);
	}
}
