/*
 * Drives AudioService under Robolectric the way the screens do. setUp records every local
 * STATE_CHANGED, TRACK_CHANGED and POSITION_CHANGED broadcast into one shared list and creates the
 * service through a ServiceController. Each test then hands the service a playlist and sends
 * command intents through send or play. The helpers last and trackChanges read the recorded
 * broadcasts back, newest first or in arrival order. Every track reports a 10 s duration, so
 * advancing the main looper past 10 s ends a track and lets the repeat and shuffle modes choose
 * what follows.
 */
package com.mivorio.dev430593.app476307;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven as the screens drive it: a playlist handed over, its intents in, its local
 * broadcasts out. Every track lasts 10 s under Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefixes that are joined with a name to form the service's keys, such as EXTRA + "STATE". A
	 * key that does not match makes getStringExtra return null and getIntExtra return the caller's
	 * default.
	 */
	private static final String EXTRA = "com.mivorio.dev430593.app476307.extra.";
	private static final String BROADCAST = "com.mivorio.dev430593.app476307.broadcast.";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Holds the broadcasts in delivery order. Only the shuffle test clears it, so that it counts
	 * just its second round.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// Gives every data source a duration of 10000 ms and no preparation delay, the second
		// argument. Playback therefore starts as soon as the looper runs, and a track completes
		// after 10 s of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "TRACK_CHANGED");
		filter.addAction(BROADCAST + "POSITION_CHANGED");
		// The receiver is registered before the service is created, so nothing the service sends
		// from its creation on is missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	private static Playlist playlist() {
		return new Playlist.PlaylistExpander("Podcast12446/podcast_playlist_34", null).addTracks(
				new String[] {"episode1.mp3", "http://localhost:8738/Podcast12446/episode2.mp3",
						"http://localhost:8738/Podcast12446/episode3.mp3"},
				new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
				new String[] {"asset", "remote", "remote"}).build();
	}

	/**
	 * startCommand(0, 1) delivers the intent with flags 0 and start id 1. Idling the main looper
	 * then runs whatever the service posted, including player preparation and the broadcasts that
	 * follow, before the caller asserts.
	 */
	private void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action) {
		send(new Intent(action, null, context, AudioService.class));
	}

	/**
	 * Builds the play command for one track index. PLAYER_TYPE 2 comes back in the STATE_CHANGED
	 * broadcast, which the first test checks.
	 */
	private void play(int index) {
		Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
		send(intent);
	}

	/**
	 * Scans from the end so the most recent broadcast of that action wins. It returns null if none
	 * arrived, so a caller's chained getter throws instead of failing an assertion.
	 */
	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(BROADCAST + action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	/**
	 * Lists the TRACK_INDEX of each TRACK_CHANGED in arrival order. A value of -1 marks a
	 * broadcast without the extra.
	 */
	private List<Integer> trackChanges() {
		List<Integer> indexes = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + "TRACK_CHANGED")) {
				indexes.add(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
			}
		}
		return indexes;
	}

	/**
	 * Takes one playlist through play, pause, next and stop, checking the service's flags, the
	 * broadcast extras and the notification at each step.
	 */
	@Test
	public void playPauseNextAndStopAreBroadcast() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		play(0);

		assertTrue(service.isPlaying());
		assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals(2, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		AudioItem current = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
		assertTrue(current.isSameAs(playlist.getItem(0)));
		// The position broadcast carries the URI of the track being played, here the asset
		// episode1.mp3 at index 0.
		assertEquals(playlist.getUri(0), last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		// Track 0 is an asset, so it is not streamed. After next, track 1 is a remote URL and
		// isStreaming becomes true.
		assertFalse(service.isStreaming());

		// The notification's content intent reopens the podcast's screen and sets fromNotification
		// on that launch.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.mivorio.dev430593.app476307.Podcast12446", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction());
		assertTrue(service.isPaused());
		assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));

		send(service.getNextAction());
		assertTrue(service.isPlaying());
		assertEquals(1, service.currentTrackIndex);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertTrue(service.isStreaming());

		send(service.getStopAction());
		assertTrue(service.isStopped());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		// Stop also takes the notification away, so none is left.
		assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
	}

	/**
	 * With repeat one, playing index 1 for one 10 s track plays index 1 again, which gives two
	 * TRACK_CHANGED broadcasts with 1. With shuffle on, a round starting at index 2 plays two more
	 * distinct indexes. After the third track ends, repeat is off, so the service stops.
	 */
	@Test
	public void repeatOneReplaysAndShufflePlaysEachTrackOnce() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		// 11 s passes the 10 s duration once, so exactly one track completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList(1, 1), trackChanges());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		broadcasts.clear();
		// In list order, track 2 would be the last; shuffled, the other two follow it.
		play(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// Three changes with three distinct values mean each of the three tracks played exactly
		// once.
		Set<Integer> played = new HashSet<>(trackChanges());
		assertEquals(3, trackChanges().size());
		assertEquals(3, played.size());
		assertTrue(service.isPlaying());
		// The round is over: with repeat off the service stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(service.isStopped());
	}

	/**
	 * The service is asked to play a playlist it does not hold. It sends the PendingIntent passed
	 * as PLAYLIST_LOAD_INTENT, which starts the manager with the LOAD action, and stays stopped.
	 * Once onPlaylistLoaded hands it the list, it plays the requested index 2.
	 */
	@Test
	public void playOfAnAbsentPlaylistWaitsForItsManager() {
		Intent load = new Intent("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.LOAD")
				.setClassName(context, "com.mivorio.dev430593.app476307.Podcast12446_PlaylistManager");
		Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", 2);
		intent.putExtra(EXTRA + "PLAYLIST_ID", "Podcast12446/podcast_playlist_34");
		// When the PendingIntent is sent, Robolectric records the service it starts, and
		// getNextStartedService reads that record back.
		intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
		send(intent);
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist playlist = playlist();
		// The loaded list reaches the running service through this static call. assertSame shows
		// the service keeps that very instance, and idling the looper lets the waiting play start.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, service.getPlaylist());
		assertEquals(2, service.currentTrackIndex);
		assertTrue(service.isPlaying());
	}
}
