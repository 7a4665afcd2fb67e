/*
 * Opens the preferences screen and checks that the play mode starts as STREAM. It then picks the
 * second choice in the first row's dialog and checks that the mode read back is DOWNLOAD.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void theChosenPlayModeIsStoredAndReadBack() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Idling the main looper lets the fragment attach and its list bind, so the view holder
		// lookup below finds row 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));

		RecyclerView list = ((PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content)).getListView();
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, which
		// would throw here.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Choice 1 must map to DOWNLOAD, and choice 0 to the STREAM default shown above.
		shadowOf(choices).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
	}
}
