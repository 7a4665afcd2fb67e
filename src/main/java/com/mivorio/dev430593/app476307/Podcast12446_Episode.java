/*
 * Shows one episode from the playlist manager's current playlist, plays it through AudioService
 * and downloads it through AudioCacheService. onCreate inflates the controls and reads the episode
 * from the intent. onStart binds both services and registers a receiver for state, position and
 * cache-status broadcasts; onStop undoes all of that, asking the cache service to save before
 * unbinding. Each service connection and each broadcast calls showState, which derives the buttons
 * and status from whichever services are bound, so it must cope with either being null.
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
 * Shows one episode of this podcast and plays and pauses it through AudioService. The list screen
 * publishes its playlist through the playlist manager and opens this screen with the episode's
 * TRACK_INDEX. The audio and cache services and the receiver follow onStart and onStop.
 */
public class Podcast12446_Episode extends MivorioActivity implements View.OnClickListener {
    /**
     * Static, so one checker serves every instance; it is used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Playlist playlist;
    /**
     * Stays -1 until showTrack reads the intent.
     */
    private int trackIndex = -1;
    /**
     * Read from preferences on every onStart, so a changed setting applies when the screen
     * returns. It is STREAM until then.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private View playButton;
    private View pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;

    private AudioService audioService;
    /**
     * Cleared together with audioService in onStop and onServiceDisconnected, so the two always
     * agree.
     */
    private boolean audioBound;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // The service's instance of this playlist holds the current index and state of what
            // plays, so it is adopted.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
            }
            // The buttons and status depend on the service, which was absent until now, so the
            // display is refreshed.
            showState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast12446_cache.dat");
            // The cache status label needs the cache service, so it can only be shown after this
            // connects.
            showState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private LocalBroadcastManager broadcastManager;

    /**
     * Follows the player's state and position and the episode's cache status.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read on every broadcast, because onNewIntent may have switched the episode since
            // registration.
            AudioItem item = getItem();
            if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(intent.getAction())) {
                // Only the position of this episode moves the seek bar.
                if (item != null && item.uri.equals(
                        intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE"))) {
                    // A missing position extra resets the bar and time to 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            } else {
                // Both state changes and cache status changes lead to a full showState.
                showState();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast12446_activity_title);
        // Obtained once here; onStart registers the receiver with it and onStop unregisters it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // NO_ID keeps the id music_controls that the controls layout gives its root.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.episode_controls);
        controls.setInflatedId(View.NO_ID);
        // Must run before the findViewById calls below, which look up views inside the inflated
        // controls.
        controls.inflate();

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        statusView = (TextView) findViewById(R.id.status_text);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser skips setProgress calls from the receiver and showTrack, which would
                // otherwise seek the player back. isLoaded keeps a drag from seeking some other
                // episode that the service holds.
                if (fromUser && isLoaded()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // showTrack writes to the seek bar and time views, so it runs only after they are found.
        showTrack(getIntent());
    }

    /**
     * The list reopens this screen with CLEAR_TOP for another episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new episode.
        setIntent(intent);
        showTrack(intent);
        // Unlike in onCreate, the services may already be bound here, and no connect callback will
        // come to refresh the display.
        showState();
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        // The bound flags are true only between onStart and onStop, so each start binds at most
        // once.
        if (!audioBound) {
            bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
        // Registered only here and unregistered in onStop; the two calls must stay paired.
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(receiver);
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioService = null;
        }
        if (cacheBound) {
            // The save is requested while cacheService is still set, before the unbind below
            // clears it.
            AudioCacheService.requestCacheSave(this, cacheService);
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play) {
            play();
        } else if (v.getId() == R.id.pause && audioService != null) {
            // The pause action name comes from the bound service, so pause does nothing until it
            // connects.
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        }
    }

    /**
     * Hands this playlist to the service and plays the episode. A remote episode that is not in
     * the cache streams when the default play mode is STREAM; any other play mode downloads it
     * first, and the download plays it when it is done. A downloaded episode plays from the cache.
     */
    private void play() {
        AudioItem item = getItem();
        // Does nothing before the audio service connects or when trackIndex has no item in the
        // playlist.
        if (item == null || audioService == null) {
            return;
        }
        // The playlist is handed over before the play intent, so TRACK_INDEX refers to this
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        // Example: with play mode not STREAM, a remote, non-live episode missing from the cache
        // starts a download carrying a play intent for this index. With STREAM, a cached or local
        // item, or no cache service, the play intent goes straight to the service.
        if (playMode != PlayerType.STREAM && item.isRemote() && !item.type.isLiveStream()
                && cacheService != null && !cacheService.isAvailable(item.uri)) {
            // RequestCodes.next() gives each pending intent its own request code, so an earlier
            // pending play intent is not reused or overwritten.
            cacheService.startDownload(item.uri, false, true, Podcast12446.getPlayPendingIntent(this,
                    playlist, trackIndex, item.title, RequestCodes.next()));
        } else {
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            startService(intent);
        }
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast12446");
    }

    private AudioItem getItem() {
        // Null before showTrack runs, or when the manager has no current playlist.
        return playlist != null ? playlist.getItem(trackIndex) : null;
    }

    /** True when the service has this episode loaded. */
    private boolean isLoaded() {
        AudioItem item = getItem();
        // Compares against the service's current item only, so this is true while paused or
        // stopped as well; showState also checks isStopped.
        return item != null && audioService != null && item.isSameAs(audioService.getCurrentItem());
    }

    /**
     * Reads the episode from the manager's playlist and shows it; the time and status show the
     * episode's own until the player reports on it.
     */
    private void showTrack(Intent intent) {
        // A missing extra gives -1.
        trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast12446_PlaylistManager.getCurrentPlaylist();
        AudioItem item = getItem();
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        ((TextView) findViewById(R.id.title_text)).setText(item.title);
        // The author is preferred over the artist. An empty result hides both the heading and the
        // line.
        String byline = item.author != null ? item.author : item.artist;
        boolean hasByline = byline != null && byline.length() > 0;
        findViewById(R.id.artist_heading).setVisibility(hasByline ? View.VISIBLE : View.GONE);
        findViewById(R.id.artist_line).setVisibility(hasByline ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.artist_text)).setText(hasByline ? byline : "");
        String dateText = "";
        if (item.date != null && item.date.length() > 0) {
            // Dates that DateParser cannot read are shown as the raw text.
            Date date = DateParser.parse(item.date);
            // A date that DateParser reads is shown localized with its year.
            dateText = date != null ? DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : item.date;
        }
        ((TextView) findViewById(R.id.date_text)).setText(dateText);
        ((TextView) findViewById(R.id.track_text)).setText(getString(R.string.x_of_y, trackIndex + 1, playlist.size()));
        ((TextView) findViewById(R.id.description_text)).setText(
                item.description != null && item.description.length() > 0 ? item.description
                        : getString(R.string.no_description));
        // item.duration × 1000 is only the initial maximum. showState replaces it with the
        // service's getDuration once the episode is loaded and that duration is positive.
        seekBar.setMax(item.duration * 1000);
        seekBar.setProgress(0);
        currentTimeView.setText(TimeFormatter.formatTime(0));
        totalTimeView.setText(TimeFormatter.formatDuration(item.duration));
    }

    /**
     * Play shows while the episode is not playing, pause while it plays or is being prepared. The
     * status is the player's for the loaded episode, else the episode's cache status.
     */
    private void showState() {
        AudioItem item = getItem();
        if (item == null) {
            return;
        }
        String status = "";
        boolean playing = false;
        // A loaded but stopped episode falls through to its cache status.
        if (isLoaded() && !audioService.isStopped()) {
            AudioService.PlaybackState state = audioService.getState();
            playing = state == AudioService.PlaybackState.Playing
                    || state == AudioService.PlaybackState.Preparing;
            // Example: Preparing shows the buffering text and the pause button. Playing shows the
            // PLAYING label. Any other non-stopped state shows the PAUSED label with the play
            // button.
            status = state == AudioService.PlaybackState.Preparing ? getString(R.string.buffering)
                    : state == AudioService.PlaybackState.Playing ? CacheItem.CacheStatus.PLAYING.getLabel(this)
                    : CacheItem.CacheStatus.PAUSED.getLabel(this);
            // A duration of 0 or less keeps the maximum that showTrack set.
            if (audioService.getDuration() > 0) {
                seekBar.setMax(audioService.getDuration());
                totalTimeView.setText(TimeFormatter.formatTime(audioService.getDuration()));
            }
        } else if (cacheService != null) {
            status = cacheService.getStatus(item.uri).getLabel(this);
        }
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        statusView.setText(status);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12446_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * -1 means no swatch colour, and the header keeps the theme's background.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            findViewById(R.id.episode_header).setBackgroundColor(background);
        }
    }
}
