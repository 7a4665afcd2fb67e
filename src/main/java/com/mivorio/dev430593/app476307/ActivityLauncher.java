/*
 * Holds an activity and an intent until run is called, then starts the intent from that activity,
 * so whoever holds this Runnable decides when the start happens.
 */
package com.mivorio.dev430593.app476307;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run. Handed to AdLoader, which may show an ad first.
 */
public class ActivityLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
