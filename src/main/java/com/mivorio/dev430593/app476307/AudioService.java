/*
 * Owns one MediaPlayer at a time and drives it through Stopped, Preparing, Playing and Paused.
 * onStartCommand and bound callers choose a track; startTrack releases any old player and prepares
 * a new one from an asset, a cached download or the item's uri; the MediaPlayer callbacks then
 * move the state on. Every state change goes through setState, which mirrors it into the playlist
 * and, when active, the shared cache, broadcasts it, runs the one-second position ticker and
 * refreshes the notification. A static instance plus a pending playlist id let a PLAY wait until a
 * playlist manager has loaded its list.
 */
package com.mivorio.dev430593.app476307;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. Screens bind to it to hand over their playlist and read the
 * player's state, and start it with the PLAY, PAUSE, STOP, NEXT, PREVIOUS and START intents. It
 * reports through local broadcasts, and while a track is loaded it shows an ongoing notification
 * that reopens the podcast's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Playing,
		Preparing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.mivorio.dev430593.app476307.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev430593.app476307.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev430593.app476307.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev430593.app476307.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev430593.app476307.audio.action.PREVIOUS";
	private static final String ACTION_START = "com.mivorio.dev430593.app476307.audio.action.START";
	private static final String EXTRA = "com.mivorio.dev430593.app476307.extra.";
	private static final String BROADCAST = "com.mivorio.dev430593.app476307.broadcast.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/** The file of the shared cache the screens use. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, which the playlist managers' static calls reach. Main thread only. */
	private static AudioService instance;

	/** The player type of the screen that handed over the playlist; the screens use 2. */
	public int playerType;
	public PlaybackState state = PlaybackState.Stopped;
	/** Index of the loaded track in the playlist, -1 when none. */
	public int currentTrackIndex = -1;

	/**
	 * The list handed over by the screens. After setPlaylist it can differ from trackPlaylist
	 * while a track plays.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	/** The playlist currentItem was loaded from: an asset's name is only unique in its folder. */
	private Playlist trackPlaylist;
	private String nowPlayingText;
	private MediaPlayer player;
	/**
	 * onPrepared sets it and releasePlayer clears it; getPosition, getDuration and seekTo touch
	 * the player only while it is true.
	 */
	private boolean prepared;
	/**
	 * Milliseconds to seek to once prepared. startTrack sets it for each track, and onPrepared
	 * applies it only when it is above 0.
	 */
	private int pendingSeek;
	/**
	 * Whether a remote track plays from its download in the shared cache, when there is one, and
	 * the loaded track's status is kept in that cache.
	 */
	private boolean active;
	/**
	 * Set for each non-asset track: true when getCachedFile found a download for it.
	 */
	private boolean playingFromCache;
	/** A PLAY for a playlist that the playlist manager is loading. */
	private String pendingPlaylistId;
	/**
	 * Track index and seek in ms to use once the pending playlist arrives.
	 */
	private int pendingTrackIndex;
	private int pendingSeekTo;

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private final Handler handler = new Handler();

	/** Broadcasts the position every second while playing. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition(getPosition());
				// Reposts itself only while Playing, so the chain ends by itself on the first tick
				// after any other state.
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/** Called by a playlist manager, on its worker thread, when it has loaded a playlist. */
	public static void onPlaylistLoaded(Playlist playlist) {
		playlistArrived(playlist);
	}

	/** Called by a playlist manager, on its worker thread, when it has expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		playlistArrived(playlist);
	}

	/** A PLAY that waits for this playlist plays it once it is here. */
	private static void playlistArrived(final Playlist playlist) {
		// Posted to the main looper because instance and the pending fields are only touched
		// there, while the manager calls in from its worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only a non-empty playlist whose id matches a waiting PLAY is played. Any other
				// arrival is ignored, including one that comes after the service is destroyed.
				if (service != null && playlist != null && playlist.size() > 0
						&& playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					// Cleared before play, so a second arrival of the same list does not restart
					// the track.
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingTrackIndex, service.pendingSeekTo);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any start command runs, so playlistArrived can reach this service.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent counts as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			// Without TRACK_INDEX the playlist's current index is used. With no playlist the index
			// is -1, and play then returns at once.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : -1);
			int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// The load path is taken only when both PLAYLIST_ID and PLAYLIST_LOAD_INTENT are given
			// and there is no held playlist or it has a different id; otherwise the held playlist
			// is played.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Started without the playlist, e.g. from a notification or after a download: the
				// playlist manager loads it, and onPlaylistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingSeekTo = seekTo;
				String title = intent.getStringExtra(EXTRA + "TITLE");
				if (title != null) {
					setNowPlayingText(title);
				}
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the request, so nothing plays, but a TITLE
					// already set stays as the now-playing text.
					pendingPlaylistId = null;
				}
			} else {
				play(index, seekTo);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When next returns false, nothing restarts and the current track goes on.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack(playlist.getCurrentIndex(), 0);
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// The result of previous is not checked, so the track at the current index
				// afterwards always restarts from 0.
				playlist.previous();
				startTrack(playlist.getCurrentIndex(), 0);
			}
		} else if (ACTION_START.equals(action)) {
			// START only records the player type; it plays nothing.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		}
		// START_NOT_STICKY: a killed service is not recreated until a new start arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		notificationManager.cancel(NOTIFICATION_ID);
		instance = null;
		super.onDestroy();
	}

	/** Resumes a paused track, leaves a playing one playing, else loads and plays the track. */
	private void play(int index, int seekTo) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The item is resumed only when the same item from the same playlist is loaded and not
		// stopped. For Preparing or Playing this just updates the index and returns, so a PLAY
		// during preparation does not restart the track.
		if (item.isSameAs(currentItem) && playlist.isSamePlaylist(trackPlaylist) && state != PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			currentTrackIndex = index;
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index, seekTo);
	}

	/** Loads the playlist's track at index and plays it once prepared, from seekTo ms. */
	private void startTrack(int index, int seekTo) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// Stops the old player and its ticker before anything about the new track is set.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		// Runs while currentItem is still the old track, so the shared cache records that track as
		// STOPPED before the new one replaces it.
		setCacheStatus(PlaybackState.Stopped);
		currentItem = item;
		trackPlaylist = playlist;
		pendingSeek = seekTo;
		broadcastTrackChanged();
		// The title shows while the track prepares; an item without a title shows its uri instead.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets are opened relative to the playlist's folder: folder f and uri a.mp3 give
				// f/a.mp3, and with no folder just a.mp3.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer no longer needs the caller's descriptor once setDataSource has
					// returned, so it is closed here even on success.
					fd.close();
				}
			} else {
				// A local path or a URL; MediaPlayer streams a URL.
				String cachedFile = getCachedFile(item);
				playingFromCache = cachedFile != null;
				player.setDataSource(playingFromCache ? cachedFile : item.uri);
			}
			player.prepareAsync();
			// The state becomes Preparing only after prepareAsync is accepted; onPrepared or
			// onError moves it on from there.
			setState(PlaybackState.Preparing);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			failed();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			// Ignored unless Playing, so a PAUSE during Preparing does nothing and onPrepared
			// still starts the track.
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on as the repeat and shuffle modes say, or stops at the end of the list. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist picks the next track with reason COMPLETED. With none, the player is
		// released and Stopped clears currentItem.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(playlist.getCurrentIndex(), 0);
		} else {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void failed() {
		// Built before setState(Stopped) clears nowPlayingText, so the message still names the
		// failed track.
		String message = getString(R.string.error_unable_to_play, nowPlayingText);
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(message);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		// Written before Stopped clears currentItem, because setCacheStatus needs the item's uri.
		setCacheStatus(newState);
		if (newState == PlaybackState.Stopped) {
			currentItem = null;
			setNowPlayingText(null);
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		// Null when Stopped, since currentItem was cleared just above.
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		broadcastManager.sendBroadcast(intent);
		// The ticker is removed and, for Playing, started again at once, so at most one chain of
		// position updates ever runs.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			positionUpdater.run();
		}
		updateNotification();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
	}

	private void broadcastTrackChanged() {
		Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
		intent.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		intent.putExtra(EXTRA + "FILE", currentItem != null ? currentItem.uri : null);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows the ongoing notification while a track is loaded; it reopens the podcast's screen. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			notificationManager.cancel(NOTIFICATION_ID);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
						: android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		// Without a folder the notification gets no content intent, so tapping it opens nothing.
		if (playlist != null && playlist.folder != null) {
			// A playlist's folder is the name of its podcast's screen, e.g. Podcast12446.
			Intent intent = new Intent().setClassName(this,
					AudioService.class.getPackage().getName() + "." + playlist.folder);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every update reuse one PendingIntent
			// whose extras are replaced.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands over a playlist; what plays goes on playing, and the next track comes from this list. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.state = state;
			// The loaded track's index is looked up in the new list; with no loaded track it is
			// -1.
			currentTrackIndex = currentItem != null ? playlist.indexOf(currentItem) : -1;
		}
	}

	/**
	 * Tells the service to take in the cache state of its playlist's items, and to keep the status
	 * of the track it plays in that cache.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Keeps the loaded track's status in the shared cache the screens use, as their CacheSyncTask
	 * writes it: STREAMING or PLAYING while playing, PAUSED, STOPPED; preparing leaves it.
	 */
	private void setCacheStatus(PlaybackState newState) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// Nothing is written unless the service is active, a track is loaded and the shared cache
		// is registered; Preparing leaves the previous status in place.
		if (!active || currentItem == null || cache == null || newState == PlaybackState.Preparing) {
			return;
		}
		// Example: a remote item played from its URL writes STREAMING, while the same item played
		// from its download, or an asset, writes PLAYING.
		cache.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
				: newState == PlaybackState.Stopped ? CacheItem.CacheStatus.STOPPED
				: isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
	}

	/** The loaded track, or AudioItem.empty() when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The downloaded copy of a remote item in the shared cache the screens use, or null. */
	private String getCachedFile(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// Only remote items with a kept file in that cache play from it, and only while the
		// service is active; every other item plays from its uri.
		return active && item.isRemote() && cache != null && cache.isAvailable(item.uri) ? cache.getFilePath(item.uri) : null;
	}

	/** True while the loaded track plays from a local or downloaded file. */
	public boolean isPlayingFromCache() {
		return currentItem != null && (currentItem.isLocal() || playingFromCache);
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** True while the loaded track is played from its URL. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && !playingFromCache;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getPosition() {
		// Example: after a PLAY with SEEK_TO 30000 and before onPrepared, this returns -1.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when no track is prepared or the track is a live stream. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** A seek before the track is prepared applies once it is. */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcastPosition(position);
		} else {
			// onPrepared applies it, unless a startTrack in between replaces it with that track's
			// own seek.
			pendingSeek = position;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
