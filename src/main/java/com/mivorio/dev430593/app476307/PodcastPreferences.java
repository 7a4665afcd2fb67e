/*
 * An activity that shows the podcast preference screen inside its own layout, with a toolbar as
 * the action bar whose up button closes the screen. getPlayMode reads the default play mode from
 * the default shared preferences, which the fragment edits under KEY_DEFAULT_PLAY_MODE. Starting
 * the activity logs a screen view, and stopping it notifies AdLoader.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so that R.id.podcast_pref_content and R.id.toolbar exist
        // for the transaction and findViewById.
        setContentView(R.layout.podcast_preferences_layout);
        // display list of preferences
        getSupportFragmentManager().beginTransaction()
    		.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
    		.commit();
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.show();
        	actionBar.setDisplayShowCustomEnabled(false);
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up button closes this screen; the item is still passed to super afterwards.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Also used by the fragment to find its ListPreference.
	 */
	public static final String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

	public static PlayerType getPlayMode(Context context) {
		PlayerType playerType = PlayerType.STREAM;
		SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			// The stored string must be a PlayerType constant name; STREAM is used when nothing is
			// stored.
			playerType = PlayerType.valueOf(preferences.getString(KEY_DEFAULT_PLAY_MODE, PlayerType.STREAM.name()));
		}
		return playerType;
	}

	   
	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		Analytics.logScreen(this, "Podcast Settings");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AdLoader.onStop(this);
	}
}
