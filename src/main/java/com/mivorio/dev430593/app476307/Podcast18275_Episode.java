/*
 * Shows one podcast episode and keeps its play, pause and seek controls in step with a bound
 * AudioService and AudioCacheService. onCreate inflates the controls and calls showEpisode, and
 * onNewIntent repeats that for a reused screen. onStart binds both services and registers
 * episodeReceiver for local broadcasts, and onStop undoes all of it, so audioService and
 * audioCacheService may be null whenever the screen is not started. Every redraw goes through
 * updateControls. It compares the service's playlist and current item with this episode to choose
 * between player state and cache status.
 */
package com.mivorio.dev430593.app476307;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * One episode of the podcast: title, author, date, its place in the list, description and
 * status, with play, pause and a seek bar. Podcast18275 hands its playlist to the manager and
 * opens this screen with the episode's TRACK_INDEX.
 */
public class Podcast18275_Episode extends MivorioActivity implements View.OnClickListener {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by showEpisode from the manager, and replaced by the service's instance once
	 * audioService connects and reports the same playlist; getEpisode reads trackIndex from it.
	 */
	private Playlist playlist;
	/**
	 * -1 means the intent named no episode of the playlist.
	 */
	private int trackIndex = -1;
	/**
	 * Read from PodcastPreferences in every onStart; anything but STREAM lets playEpisode download
	 * an uncached remote episode before playing.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private View playButton;
	private View pauseButton;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;

	/**
	 * Local services
	 */

	private AudioService audioService;
	/**
	 * These flags mirror the bindings: onStart binds only when a flag is false and onStop unbinds
	 * only when it is true, then clears the matching service reference.
	 */
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound = false;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The service's instance of this playlist carries the current index and playback
			// state, so it is adopted.
			if ((playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
				playlist = audioService.getPlaylist();
			}
			// Before the bind, updateControls could only fall back to the cache status; with the
			// service known it can show the player's state.
			updateControls();
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

			// The same cache files as the list screen's.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast18275_cache.dat");
			updateControls();
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * The seek bar follows the position of this episode only; every other broadcast redraws the
	 * controls and the status.
	 */
	private BroadcastReceiver episodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(intent.getAction())) {
				if (isPlayingEpisode()) {
					// The position is applied on the bar's own scale, which showEpisode sets in
					// milliseconds; a broadcast without the extra puts the bar back at 0.
					int position = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0 );
					progressBar.setProgress( position );
					currentTimeView.setText( TimeFormatter.formatTime( position ) );
				}
			} else {
				// This covers STATE_CHANGED and the cache's STATUS_CHANGE, the other actions
				// onStart registers.
				updateControls();
			}
		}
	};

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle( R.string.Podcast18275_activity_title );

		// The controls layout names its own root music_controls, which NO_ID keeps.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub must get its layout before inflate, and the control lookups below only find
		// their views after it.
		controlsStub.setLayoutResource(R.layout.episode_controls);
		controlsStub.setInflatedId(View.NO_ID);
		controlsStub.inflate();

		playButton = findViewById(R.id.play);
		playButton.setOnClickListener(this);
		pauseButton = findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		statusView = (TextView) findViewById(R.id.status_text);
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// Only the user's moves seek, and only in this episode.
				if (fromUser && isPlayingEpisode()) {
					// isPlayingEpisode has already checked audioService for null, so this call
					// never runs on a null reference.
					audioService.seekTo( progress );
				}
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {
			}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {
			}
		});

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdLoader.loadBanner( this, (LinearLayout)findViewById(R.id.contentAdLayout) );

		// Runs after the controls exist, since showEpisode writes to the bar and the time views.
		showEpisode( getIntent() );
	}

	/**
	 * The list reuses this screen (CLEAR_TOP, singleTop) for another episode.
	 */
	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		// setIntent makes later getIntent calls see the new episode, not the one the screen first
		// opened with.
		setIntent( intent );
		showEpisode( intent );
		// Unlike onCreate, the services may already be bound here, so the buttons and status are
		// redrawn for the new episode at once.
		updateControls();
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayMode(this);

		if (serviceBound == false) {
			bindService( new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE );
		}
		if (audioCacheBound == false) {
			// Started as well as bound, so downloads go on after onStop unbinds it.
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE );
		}

		IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
		// The receiver is registered only between onStart and onStop, matching the unregister call
		// there.
		localBroadcastManager.registerReceiver(episodeReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unregistering first means no broadcast reaches updateControls while the services are
		// being released below.
		localBroadcastManager.unregisterReceiver(episodeReceiver);

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			audioService = null;
		}
		if (audioCacheBound) {
			// The cache is asked to save while audioCacheService is still set, before the binding
			// is dropped.
			AudioCacheService.requestCacheSave(this, audioCacheService);
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheService = null;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner( this, (LinearLayout)this.findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onClick( View view ) {
		// Play is handled even before the services connect; playEpisode then returns without doing
		// anything.
		if (view.getId() == R.id.play) {
			playEpisode();
		} else if ((view.getId() == R.id.pause) && (audioService != null)) {
			// Pause is sent as an intent to the service's own class with its pause action, not as
			// a direct call.
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	/**
	 * Hands the playlist to the service and plays this episode from its stored position. In the
	 * DOWNLOAD play mode a remote episode that is not in the cache is downloaded first, and the
	 * download's play intent plays it; a cached episode always plays from the cache.
	 */
	private void playEpisode() {
		AudioItem item = getEpisode();
		if ((item == null) || (audioService == null)) {
			return;
		}

		// The service takes this playlist before anything plays, so the TRACK_INDEX in the play
		// intent or in the download's pending intent refers to it.
		audioService.setPlaylist(playlist);
		// The same player type, 2, is also sent as PLAYER_TYPE in the play intent below.
		audioService.playerType = 2;
		audioService.setActive(true);

		// Any mode other than STREAM can take this path, but a live stream or a non-remote item
		// never does. Without a bound cache service the episode is played straight away.
		if ((playbackMode != PlayerType.STREAM) && item.isRemote() && (item.type.isLiveStream() == false)
				&& (audioCacheService != null) && (audioCacheService.isAvailable(item.uri) == false)) {
			audioCacheService.startDownload(item.uri, false, true,
					Podcast18275.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
		} else {
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			if (audioCacheService != null) {
				// Resumes from the progress the cache service holds for this uri; without a bound
				// cache service no SEEK_TO is sent.
				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", audioCacheService.getProgress(item.uri));
			}
			startService(intent);
		}
		// The event is logged on both branches, when a download starts as well as when playback
		// starts.
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast18275");
	}

	private AudioItem getEpisode() {
		// Null when no playlist is set; what an index outside the playlist gives is left to
		// Playlist.getItem.
		return (playlist != null) ? playlist.getItem( trackIndex ) : null;
	}

	/**
	 * True when the service has this episode of this playlist loaded.
	 */
	private boolean isPlayingEpisode() {
		AudioItem item = getEpisode();
		// Both the playlist and the current item are compared, so another episode of this
		// playlist, or this item loaded from another list, counts as not playing.
		return (item != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
				&& item.isSameAs(audioService.getCurrentItem());
	}

	/**
	 * Shows the episode that the intent's TRACK_INDEX names in the manager's playlist.
	 */
	private void showEpisode( Intent intent ) {
		// The playlist is read again on every call, so a reused screen picks up whatever list the
		// manager now holds.
		trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
		playlist = Podcast18275_PlaylistManager.getCurrentPlaylist();

		AudioItem item = getEpisode();
		if (item == null) {
			// Returning here leaves the previous episode's texts and bar on screen, while
			// updateControls and playEpisode return early as long as getEpisode is null.
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		((TextView) findViewById(R.id.title_text)).setText( item.title );

		// The author line, heading and rule show only when the episode has an author.
		String author = ((item.author != null) && (item.author.length() > 0)) ? item.author : item.artist;
		int authorVisibility = ((author != null) && (author.length() > 0)) ? View.VISIBLE : View.GONE;
		findViewById(R.id.artist_heading).setVisibility( authorVisibility );
		findViewById(R.id.artist_line).setVisibility( authorVisibility );
		((TextView) findViewById(R.id.artist_text)).setText( (authorVisibility == View.VISIBLE) ? author : "" );

		String dateText = "";
		if ((item.date != null) && (item.date.length() > 0)) {
			// A date that DateParser cannot read shows as it is written.
			Date date = DateParser.parse( item.date );
			// The formatted text shows the day and the year.
			dateText = (date != null) ? DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR ) : item.date;
		}
		((TextView) findViewById(R.id.date_text)).setText( dateText );

		((TextView) findViewById(R.id.track_text)).setText( getString( R.string.x_of_y, trackIndex + 1, playlist.size() ) );

		String description = ((item.description != null) && (item.description.length() > 0)) ? item.description : getString( R.string.no_description );
		((TextView) findViewById(R.id.description_text)).setText( description );

		// The duration is in seconds; the seek bar counts milliseconds.
		progressBar.setMax( item.duration * 1000 );
		// Example: a 90 second item gives a max of 90000. Progress starts at 0, and updateControls
		// later takes the service's duration as the max when it is positive and this episode is
		// loaded.
		progressBar.setProgress( 0 );
		currentTimeView.setText( TimeFormatter.formatTime( 0 ) );
		totalTimeView.setText( TimeFormatter.formatDuration( item.duration ) );
	}

	/**
	 * Pause shows while this episode plays or is being prepared, play otherwise. The status is
	 * the player's while it has this episode, else the episode's cache status.
	 */
	private void updateControls() {
		AudioItem item = getEpisode();
		if (item == null) {
			return;
		}

		boolean playing = false;
		String status = "";
		// isStopped is checked too, so a loaded but stopped episode falls back to the cache
		// status.
		if (isPlayingEpisode() && (audioService.isStopped() == false)) {
			AudioService.PlaybackState state = audioService.getState();
			playing = (state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing);
			if (state == AudioService.PlaybackState.Preparing) {
				status = getString( R.string.buffering );
			} else if (state == AudioService.PlaybackState.Playing) {
				status = CacheItem.CacheStatus.PLAYING.getLabel( this );
			} else {
				status = CacheItem.CacheStatus.PAUSED.getLabel( this );
			}

			// A duration of 0 or less keeps the max and total that showEpisode set from the item.
			int duration = audioService.getDuration();
			if (duration > 0) {
				progressBar.setMax( duration );
				totalTimeView.setText( TimeFormatter.formatTime( duration ) );
			}
		} else if (audioCacheService != null) {
			// With no cache service bound and this episode not loaded, the status stays empty and
			// play shows.
			status = audioCacheService.getStatus( item.uri ).getLabel( this );
		}

		// Exactly one of the two buttons is visible at any time.
		playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		statusView.setText( status );
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_episode_main );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18275_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * -1 means no colour, and the header keeps the theme's.
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int population ) {
		if (color != -1) {
			findViewById(R.id.episode_header).setBackgroundColor( color );
		}
	}
}
