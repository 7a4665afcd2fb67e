/*
 * Robolectric test that launches the app through AppHost and visits every manifest activity named
 * Podcast plus digits. For each it opens the screen by label, waits for the list, then opens the
 * first episode and presses play. A local receiver records each item reported in the Playing
 * state, which is how playback is confirmed. The finally block removes the receiver and AppHost's
 * local receivers even when an assertion fails.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every podcast screen that the manifest declares, opened from the launcher: its list shows
 * episodes, and its first episode plays from its episode screen. A podcast joins this test by
 * being declared.
 */
@RunWith(RobolectricTestRunner.class)
public class AllPodcastsTest {

	@Test
	public void everyDeclaredPodcastListsItsEpisodesAndPlaysTheFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> playing = new ArrayList<>();
		BroadcastReceiver recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// Only Playing with an item attached counts, so other states or item-less reports
				// never pass the check.
				if ("Playing".equals(intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE")) && item != null) {
					playing.add(item.uri);
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder,
				new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED"));
		try {
			AppHost host = new AppHost().launch();
			// matches() needs the whole name, so it must end in Podcast and digits:
			// ...Podcast21646 matches, Podcast21646_TrackInfoListener does not.
			Pattern screen = Pattern.compile(".*\\.Podcast(\\d+)");
			int screens = 0;
			for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_ACTIVITIES).activities) {
				Matcher matcher = screen.matcher(activity.name);
				if (!matcher.matches()) {
					continue;
				}
				screens++;
				// Steps to the launcher entry labelled "Podcast " plus the captured digits.
				host.step("Podcast " + matcher.group(1));
				final RecyclerView list = (RecyclerView) host.top().findViewById(R.id.recycler);
				assertTrue(activity.name, host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
				final AudioItem first = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);

				// Cleared just before play, so a uri recorded for an earlier screen can't satisfy
				// this screen's check.
				playing.clear();
				host.step(first.title).step("id:play");
				assertTrue(activity.name, host.waitFor(() -> playing.contains(first.uri)));

				// The screens show any track the service moves to, so the next podcast starts from a
				// stopped player.
				app.startService(new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, app, AudioService.class));
				// Back is pressed until Activity000 is on top, so each screen starts from the same
				// place.
				while (!(host.top() instanceof Activity000)) {
					host.step("back");
				}
			}
			// Fails when no podcast screen is declared, so an empty loop can't pass.
			assertTrue(screens > 0);
		} finally {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
			AppHost.forgetLocalReceivers();
		}
	}
}
