/*
 * Shows the podcast preferences from XML and keeps the summary of each ListPreference equal to its
 * selected entry. It listens to the default shared preferences only between onResume and onPause,
 * and refreshes the play-mode summary on each resume to cover changes made while it was not
 * listening.
 */
package com.mivorio.dev430593.app476307;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    	addPreferencesFromResource(R.xml.podcast_prefs);

    	PreferenceHelper.init(this);
        
        //Set up play mode preference:
		playModePreference = (ListPreference)findPreference(PodcastPreferences.KEY_DEFAULT_PLAY_MODE);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());    	
    	if (prefs != null) {
    		// Unregistered here to match the registration in onResume.
    		prefs.unregisterOnSharedPreferenceChangeListener(this);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Changes made while the fragment was paused produced no callback, so the summary is
    	// refreshed here.
    	playModePreference.setSummary(playModePreference.getEntry().toString());    	
        
    	final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());    	
    	if (prefs != null) {
    		prefs.registerOnSharedPreferenceChangeListener(this);
    	}
    }

	private ListPreference playModePreference;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The changed key may have no preference on this screen; findPreference then gives null
		// and the instanceof test skips it.
		final Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			preference.setSummary(listPref.getEntry());
		}
	}
}
