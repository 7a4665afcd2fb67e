package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen and theme lookups.
 */
public class ThemeUtils {

	/**
	 * True on a large or extra large screen.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Width of the screen in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
