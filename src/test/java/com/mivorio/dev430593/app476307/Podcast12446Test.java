/*
 * Runs podcast 12446 end to end under Robolectric. AppHost launches the app and steps through
 * screens by row text, long clicks, menu titles and view ids, and the remote URLs point at
 * PodcastHost's port. setUp clears the static caches and the manager's current playlist, which
 * outlive a test, then registers recorder. Tests assert on the recorder's log in played and on the
 * playlist file the manager saves.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast 12446 as the app joins it: started from the launcher, driven through its screens with
 * AppHost. The audio service's state broadcasts are recorded as "State uri" and "Track index".
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12446Test {

	/**
	 * EPISODE_1 is a bare file name because the first track is an asset; the others are URLs on
	 * PodcastHost.
	 */
	private static final String HOST = "http://localhost:" + PodcastHost.PORT + "/";
	private static final String EPISODE_1 = "episode1.mp3";
	private static final String EPISODE_2 = HOST + "Podcast12446/episode2.mp3";
	private static final String EPISODE_3 = HOST + "Podcast12446/episode3.mp3";
	private static final String EPISODE_4 = HOST + "Podcast12446/episode4.mp3";
	private static final String LIVE = HOST + "stream/live";
	private static final String PLAYLIST_FILE = "Podcast12446_playlist.json";
	private static final String EXTRA = "com.mivorio.dev430593.app476307.extra.";
	private static final String BROADCAST = "com.mivorio.dev430593.app476307.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> played = new ArrayList<>();
	/**
	 * Logs "Track n" for TRACK_CHANGED and "State uri" for any other action, such as "Paused " +
	 * LIVE. The URI is left out when the broadcast has no current item.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("TRACK_CHANGED")) {
				played.add("Track " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
			} else {
				AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
				played.add(intent.getStringExtra(EXTRA + "STATE") + (item != null ? " " + item.uri : ""));
			}
		}
	};
	private AppHost host;

	@Before
	public void setUp() {
		// What the app keeps in static fields outlives a test: the caches and the manager's list go.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast12446_cache.dat", null);
		Podcast12446_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "TRACK_CHANGED");
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() throws ReflectiveOperationException {
		AppHost.forgetLocalReceivers();
	}


	/**
	 * Opening the podcast expands the feed into five rows, and the manager saves the list. waitFor
	 * polls the status until SAVED before the file is read back.
	 */
	@Test
	public void listShowsTheEpisodesWithTheFeedExpandedAndSavesThem() throws IOException {
		open();

		assertTrue(host.texts().containsAll(Arrays.asList("Episode 1: Welcome", "Episode 2: Getting Started",
				"Podcast 12446 Live", "Episode 3: Questions and Answers", "Episode 4: Looking Back")));
		assertTrue(host.waitFor(() -> Podcast12446_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, PLAYLIST_FILE);
		assertEquals(5, loader.read(app).size());
		// Index 4 is the feed's last episode, which shows that the expanded list is what was
		// saved.
		assertEquals(EPISODE_4, loader.read(app).getItem(4).uri);
	}

	/**
	 * A file saved just now is within the screen's 24 hours, so the screen shows its single saved
	 * episode instead of expanding the arrays.
	 */
	@Test
	public void aFreshPlaylistFileIsShownAsSaved() throws Exception {
		savePlaylist("Saved episode", 0);
		open();

		assertTrue(host.texts().contains("Saved episode"));
		assertFalse(host.texts().contains("Episode 1: Welcome"));
	}

	@Test
	public void aStalePlaylistFileIsExpandedAgain() throws Exception {
		// 25 hours old: past the screen's 24 hours.
		savePlaylist("Saved episode", 25 * 3600 * 1000L);
		open();

		assertFalse(host.texts().contains("Saved episode"));
		assertTrue(host.texts().contains("Episode 4: Looking Back"));
	}

	@Test
	public void aPlayWaitingForTheListStartsOnceTheScreenHasExpandedIt() throws Exception {
		// The download-then-play intent for the feed's episode 3, sent while no playlist file
		// exists: the service asks the manager to load the list, which finds none.
		host = new AppHost().launch();
		Playlist list = new Playlist.PlaylistExpander("Podcast12446/podcast_playlist_34", "Podcast12446/podcast_playlist_34").build();
		// The list built without tracks supplies only the playlist id. The pending intent asks for
		// index 3.
		Podcast12446.getPlayPendingIntent(app, list, 3, "Episode 3: Questions and Answers", RequestCodes.next()).send();
		assertTrue(host.waitFor(() -> Podcast12446_PlaylistManager.readStatus(app) == PlaylistStatus.NOT_FOUND));

		// Opening the screen expands the list, which then lets the waiting play of episode 3
		// begin.
		host.step("Podcast 12446");

		assertTrue(host.waitFor(() -> played.contains("Playing " + EPISODE_3)));
	}

	/**
	 * Streams the live row, index 2, from its menu, then pauses, resumes and skips to episode 3.
	 * The first four Playing and Paused lines must match exactly, and afterwards only the row of
	 * the newest track index may be activated.
	 */
	@Test
	public void playPauseAndNextReachTheServiceAndTheListFollows() throws IOException {
		open();
		host.step("long:Podcast 12446 Live").step("menu:Stream");
		host.step("id:pause").step("id:play").step("id:next");

		assertTrue(host.waitFor(() -> played.contains("Playing " + EPISODE_3)));
		assertEquals(Arrays.asList("Playing " + LIVE, "Paused " + LIVE, "Playing " + LIVE, "Playing " + EPISODE_3),
				playingAndPaused().subList(0, 4));
		host.settle();
		int current = lastTrack();
		RecyclerView list = (RecyclerView) host.top().findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only rows currently attached as children are checked. Each one must be activated
			// exactly when its position is the current track.
			assertEquals(list.getChildAdapterPosition(row) == current, row.isActivated());
		}
	}

	/**
	 * With repeat all, streaming the last episode, index 4, leads back to episode 1 once it ends,
	 * and the log shows episode 4 first.
	 */
	@Test
	public void repeatAllStartsOverAfterTheLastEpisode() throws IOException {
		open();
		host.step("menu:Repeat all");
		host.step("long:Episode 4: Looking Back").step("menu:Stream");

		assertTrue(host.waitFor(() -> played.contains("Playing " + EPISODE_1)));
		assertTrue(played.indexOf("Playing " + EPISODE_4) < played.indexOf("Playing " + EPISODE_1));
	}

	/**
	 * The live row opens its episode screen, which shows "3 of 5" for index 2 of five. Play hides
	 * the play button and the elapsed time moves off 0:00. Pause shows play again and hides pause.
	 */
	@Test
	public void episodeScreenPlaysAndPausesItsEpisode() throws IOException {
		open();
		host.step("Podcast 12446 Live");
		assertTrue(host.top() instanceof Podcast12446_Episode);
		assertTrue(host.texts().containsAll(Arrays.asList("Podcast 12446 Live", "3 of 5", "The live stream.")));

		host.step("id:play");
		assertTrue(played.contains("Playing " + LIVE));
		assertEquals(View.GONE, host.findById("play").getVisibility());
		TextView time = (TextView) host.findById("time_current");
		assertTrue(host.waitFor(() -> !time.getText().toString().equals("0:00")));

		host.step("id:pause");
		assertEquals("Paused " + LIVE, played.get(played.size() - 1));
		assertEquals(View.VISIBLE, host.findById("play").getVisibility());
		assertEquals(View.GONE, host.findById("pause").getVisibility());
	}

	/**
	 * The live stream's track info must show a status text that starts with the online line and
	 * ends with the max listeners and bitrate lines, joined by the platform's line separator.
	 */
	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws IOException {
		open();
		host.step("long:Podcast 12446 Live").step("menu:Track info");

		String nl = System.lineSeparator();
		String status = null;
		for (String text : host.texts()) {
			if (text.startsWith(app.getString(R.string.metadata_status_online) + nl)) {
				status = text;
			}
		}
		assertTrue(String.valueOf(status), status != null && status.endsWith(nl
				+ app.getString(R.string.metadata_max_listeners, PodcastHost.MAX_LISTENERS) + nl
				+ app.getString(R.string.metadata_bitrate, PodcastHost.BITRATE)));
		assertTrue(host.texts().contains("The live stream."));
	}

	/**
	 * An episode file's track info shows the description heading and text, but no artist or stream
	 * heading.
	 */
	@Test
	public void trackInfoOfAnEpisodeFileShowsTitleAndDescriptionAlone() throws IOException {
		open();
		host.step("long:Episode 1: Welcome").step("menu:Track info");

		List<String> texts = host.texts();
		assertTrue(texts.containsAll(Arrays.asList(app.getString(R.string.track_info_description), "What this podcast is about.")));
		assertFalse(texts.contains(app.getString(R.string.track_info_artist)));
		assertFalse(texts.contains(app.getString(R.string.track_info_stream)));
	}

	/**
	 * In Download mode, the first play of episode 2 comes from the cache, and the cached file
	 * matches the host's file byte for byte. Back on the list, the row shows the STOPPED label.
	 */
	@Test
	public void downloadPlayModeDownloadsTheEpisodeThenPlaysTheDownload() throws IOException {
		open();
		List<Boolean> fromCache = downloadEpisode2();

		assertEquals(Boolean.TRUE, fromCache.get(0));
		File download = new File(AudioCacheService.getCache("audio_cache.dat").getFilePath(EPISODE_2));
		assertArrayEquals(Files.readAllBytes(new File("stubs/host/Podcast12446/episode2.mp3").toPath()),
				Files.readAllBytes(download.toPath()));
		host.step("back");
		assertTrue(host.texts().contains(CacheItem.CacheStatus.STOPPED.getLabel(app)));
	}

	/**
	 * After a download, Delete download removes the file and its cache entry. It also shows a
	 * toast, which AppHost lists with a "toast: " prefix.
	 */
	@Test
	public void deleteRemovesTheDownloadAndItsEntry() throws IOException {
		open();
		downloadEpisode2();
		File download = new File(AudioCacheService.getCache("audio_cache.dat").getFilePath(EPISODE_2));
		host.step("back");

		host.step("long:Episode 2: Getting Started").step("menu:Delete download");

		assertTrue(host.waitFor(() -> !download.exists()));
		assertFalse(AudioCacheService.getCache("audio_cache.dat").isAvailable(EPISODE_2));
		assertTrue(host.texts().contains("toast: " + app.getString(R.string.downloaded_file_deleted)));
	}

	/**
	 * Plays the remote episode 2 from its episode screen with Download as the default play mode,
	 * then stops it: for each time it played, whether the service played it from the cache.
	 */
	private List<Boolean> downloadEpisode2() {
		// commit writes synchronously, so the play mode is stored before the episode screen reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PodcastPreferences.KEY_DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
		host.step("Episode 2: Getting Started");
		// The service is bound before play, so the receiver can ask isPlayingFromCache at the
		// moment the Playing broadcast arrives.
		final AudioService service = audioService();
		final List<Boolean> fromCache = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
				// Only Playing broadcasts for episode 2 count, and each one records whether that
				// play came from the cache.
				if ("Playing".equals(intent.getStringExtra(EXTRA + "STATE")) && EPISODE_2.equals(item.uri)) {
					fromCache.add(service.isPlayingFromCache());
				}
			}
		}, new IntentFilter(BROADCAST + "STATE_CHANGED"));
		host.step("id:play");
		assertTrue(host.waitFor(() -> !fromCache.isEmpty()));
		// Stop goes straight to the service rather than through a screen, so the steps that follow
		// begin with the player stopped.
		app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
		host.settle();
		return fromCache;
	}

	private void open() throws IOException {
		host = new AppHost().launch();
		host.step("Podcast 12446");
	}

	/** The running audio service, bound as a screen binds it. */
	private AudioService audioService() {
		// A one-element array lets the anonymous connection hand the service back. Idling the main
		// looper delivers onServiceConnected before the return.
		final AudioService[] service = new AudioService[1];
		app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return service[0];
	}

	/**
	 * Keeps only the Playing and Paused lines and drops every other line, so the sequence check
	 * ignores track changes.
	 */
	private List<String> playingAndPaused() {
		List<String> states = new ArrayList<>();
		for (String state : played) {
			if (state.startsWith("Playing ") || state.startsWith("Paused ")) {
				states.add(state);
			}
		}
		return states;
	}

	/**
	 * Returns the index from the newest Track line, or -1 if there is none. substring(6) drops the
	 * "Track " prefix.
	 */
	private int lastTrack() {
		int track = -1;
		for (String state : played) {
			if (state.startsWith("Track ")) {
				track = Integer.parseInt(state.substring(6));
			}
		}
		return track;
	}

	/** Writes the podcast's playlist file with one episode, as written the given time ago. */
	private void savePlaylist(String title, long age) throws Exception {
		// Saves one asset track with the given title, then rewrites the file's timestamp to now
		// minus age. An age of 25 hours thus gives a file the screen treats as stale.
		Playlist playlist = new Playlist.PlaylistExpander("Podcast12446/podcast_playlist_34", "Podcast12446/podcast_playlist_34")
				.addTracks(new String[] {EPISODE_1}, new String[] {title}, new String[] {""}, new String[] {"asset"}).build();
		new Playlist.PlaylistLoader(playlist).save(app, PLAYLIST_FILE);
		File file = app.getFileStreamPath(PLAYLIST_FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", System.currentTimeMillis() - age);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
