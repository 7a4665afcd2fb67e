/*
 * Static lookups on a Context's resources and theme, read at call time.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen and theme lookups.
 */
public class ThemeUtils {

	/**
	 * True on a large or extra large screen.
	 */
	public static boolean isTablet(Context context) {
		// Size values are ordered constants (small 1 to xlarge 4), so this covers large and
		// xlarge.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Width of the screen in pixels.
	 */
	public static int getScreenWidth(Context context) {
		// Width in the current orientation, so it changes when the device rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The resource (such as a style) that a theme attribute points to, or 0 if it is not set.
	 */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references down to the final value; 0 is never a valid resource
		// id.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		return value.resourceId;
	}

	/**
	 * The context with the style laid over its theme.
	 */
	public static Context createThemedContext(Context context, int styleResId) {
		return new ContextThemeWrapper(context, styleResId);
	}

	/**
	 * The theme's primary text colour (textColorPrimary), the colour of toolbar text and icons.
	 */
	public static int getTextColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		// 0 when the theme lacks the attribute; after recycle the array must not be used.
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
