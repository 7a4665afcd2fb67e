package com.mivorio.dev430593.app476307;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads, and an interstitial
 * request runs the launcher straight away, as the ad service does when it has no ad to show.
 */
public class AdLoader {

	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
		launcher.run();
	}

	public static void reset() {
	}

	public static void onStop(Activity activity) {
	}
}
