/*
 * Starts SetRingtoneService with an alarm request for an asset episode, and first sends the intent
 * through a parcel. It then checks that the first local broadcast is RINGTONE_SET and that the
 * default alarm URI opens to the episode's bytes. The receiver records every action in the filter,
 * so an ERROR sent first would fail the assertion with that action's name.
 */
package com.mivorio.dev430593.app476307;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * SetRingtoneService started as the screens start it, with a parcelled asset episode.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Every extra and action name the service uses here starts with this prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev430593.app476307.SetRingtoneService.";

	@Test
	public void assetEpisodeBecomesTheAlarmSound() throws IOException {
		Application context = RuntimeEnvironment.getApplication();
		final List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("episode1.mp3", "Episode 1: Welcome", "", AudioItem.Type.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Podcast12446");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		// Through a parcel, as the extras reach a service.
		Parcel parcel = Parcel.obtain();
		// Writing and reading the intent back forces AudioItem through its parcelling, so a
		// mismatch between its write and read shows up here.
		intent.writeToParcel(parcel, 0);
		// Rewinding to 0 is needed: without it, createFromParcel would read from the end of the
		// written data.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);

		// handleIntent runs the service's work on this thread, so the result broadcast is recorded
		// by the time the assertion runs.
		Robolectric.buildIntentService(SetRingtoneService.class, received).create().handleIntent();

		assertEquals(PREFIX + "RINGTONE_SET", results.get(0));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		// One read into an 8192-byte buffer. The expected length of 4064 fits, so a single read is
		// enough to compare.
		byte[] copy = new byte[8192];
		int length;
		try (InputStream in = context.getContentResolver().openInputStream(alarm)) {
			length = in.read(copy);
		}
		assertEquals(4064, length);
		// ID3v2-tagged MP3 data begins with the letters ID3, so 'I' is what the copied episode
		// file starts with.
		assertEquals('I', copy[0]);
	}
}
