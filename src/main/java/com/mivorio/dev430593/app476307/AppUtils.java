/*
 * Maps podcast screens to and from their position in one string array of class names. Index
 * lookups compare full class names. Titles are found by turning a class's simple name into a
 * string resource name at runtime.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;

import java.util.Arrays;

/**
 * Looks up the podcast screens by their place in R.array.activity_000_classes. Each screen's
 * name is its string Podcast&lt;ID&gt;_activity_title.
 */
public class AppUtils {

	/**
	 * The index of the screen given as context, or -1 when it is not a podcast screen.
	 */
	public static int getThemeColor(Context context) {
		// Compares the runtime class of context, so only an activity listed in the array gets an
		// index other than -1.
		return getActivityIndex(context, context.getClass().getName());
	}

	/**
	 * The index of the fully qualified class name, or -1 when it is not a podcast screen.
	 */
	public static int getActivityIndex(Context context, String className) {
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/**
	 * The title of the podcast screen at index, or null for an index outside the table.
	 */
	public static String getActivityName(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) return null;
		String className = classes[index];
		// An entry a.b.Foo gives the resource name Foo_activity_title.
		String name = className.substring(className.lastIndexOf('.') + 1) + "_activity_title";
		// getIdentifier gives 0 when no such string exists, and getString(0) throws, so every
		// listed class needs its title string.
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	/**
	 * The display name for the screen at index: its podcast's title, else the app's label.
	 */
	public static String getAppName(Context context, int index) {
		String name = getActivityName(context, index);
		return name != null ? name : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
