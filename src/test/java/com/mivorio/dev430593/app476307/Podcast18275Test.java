/*
 * Drives podcast 18275 through AppHost: its episode screen in Download mode, the repeat and
 * shuffle indicators that cycle modes and announce each by toast, and an episode file's track
 * info. setUp clears the static caches and the manager's current playlist so that nothing from
 * earlier tests carries over. Each test then launches the app afresh.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast 18275's own episode screen (the first commit has none) and its track info, which shows
 * an episode file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast18275Test {

	/**
	 * Episode 2 is remote on PodcastHost's port, so Download mode has something to fetch.
	 */
	private static final String EPISODE_2 = "http://localhost:" + PodcastHost.PORT + "/Podcast18275/episode2.mp3";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast18275_cache.dat", null);
		Podcast18275_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}

	@Test
	public void episodeScreenInDownloadModeDownloadsTheEpisodeThenPlaysIt() throws Exception {
		// commit writes synchronously, so the mode is set before the episode screen reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PodcastPreferences.KEY_DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
		final List<String> playing = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
				// A Playing broadcast without a current item is skipped.
				if ("Playing".equals(intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE")) && item != null) {
					playing.add(item.uri);
				}
			}
		}, new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED"));
		AppHost host = new AppHost().launch().step("Podcast 18275").step("Episode 2: Small Hours");
		assertTrue(host.top() instanceof Podcast18275_Episode);

		host.step("id:play");

		// Once episode 2 plays, its cached download must equal the host's copy in stubs/host byte
		// for byte.
		assertTrue(host.waitFor(() -> playing.contains(EPISODE_2)));
		File download = new File(AudioCacheService.getCache("audio_cache.dat").getFilePath(EPISODE_2));
		assertArrayEquals(Files.readAllBytes(new File("stubs/host/Podcast18275/episode2.mp3").toPath()),
				Files.readAllBytes(download.toPath()));
	}

	/**
	 * Each tap moves the repeat mode one step, from off to one episode to all and back to off, and
	 * the latest toast names the new mode.
	 */
	@Test
	public void repeatIndicatorCyclesFromOneEpisodeToAllToOff() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 18275");

		host.step("id:indicator_repeat");
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		host.step("id:indicator_repeat");
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		host.step("id:indicator_repeat");
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The menu turns shuffle on first, so the first tap turns it off and the second turns it back
	 * on.
	 */
	@Test
	public void shuffleIndicatorTogglesTheModeTheMenuSet() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 18275").step("menu:Shuffle on");

		host.step("id:indicator_shuffle");
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		host.step("id:indicator_shuffle");
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Episode 1's track info must show the artist and year headings with their tag values, along
	 * with the description.
	 */
	@Test
	public void trackInfoOfAnEpisodeFileShowsItsTags() throws Exception {
		AppHost host = new AppHost().launch().step("Podcast 18275");
		host.step("long:Episode 1: Opening Lines").step("menu:Track info");

		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(app.getString(R.string.track_info_artist),
				"Podcast 18275", app.getString(R.string.track_info_year), "2021", "Where this podcast starts.")));
	}
}
