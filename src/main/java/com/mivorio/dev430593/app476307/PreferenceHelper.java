/*
 * Writes the settings screen's declared defaults into the default shared preferences.
 */
package com.mivorio.dev430593.app476307;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Sets up the settings screen.
 */
public class PreferenceHelper {

	/**
	 * Stores the default value of every setting that has none yet.
	 */
	public static void init(PreferenceFragmentCompat fragment) {
		// Needs the fragment attached, since getActivity() is the Context. With false, a later
		// call does nothing once defaults were set, even if podcast_prefs has gained settings.
		PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
	}
}
