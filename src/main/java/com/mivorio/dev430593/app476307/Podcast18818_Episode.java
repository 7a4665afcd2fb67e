/*
 * Shows one episode of the playlist held by Podcast18818_PlaylistManager and lets the user play,
 * pause, stream, download, cancel, delete, rewind and share it. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * both services and unregisters the receivers, so the service fields can be null at any time
 * outside that window and nearly every method checks them. trackIndex names the episode on screen,
 * while the service's currentTrackIndex names the one playing. Most updates compare the two
 * through isSamePlaylist before touching the seek bar or the play/pause buttons. Status text, seek
 * position and menu visibility are rebuilt from the cache service's status and progress for the
 * shown URI whenever a binding or broadcast reports a change for that file.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for the episode at trackIndex within playlist. The same playlist object may end up
 * shared with AudioService, which lets both sides read one current index and playback state.
 */
public class Podcast18818_Episode extends MivorioActivity {

    /**
     * Index of this podcast among the app's activities. It is looked up once in onCreate while
     * still -1 and names the analytics category of the Show Track event in loadTrack.
     */
    int analyticsId = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so one checker serves every instance. isParentReachable passes it this activity and
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Playlist being shown. It starts as the manager's loaded playlist and can be swapped for the
     * service's own instance when the two match on bind.
     */
    private Playlist playlist;
    /**
     * Stays -1 until loadTrack accepts an index at which the playlist has an item. It is saved
     * under "Track" and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu, where false removes the share item instead of pinning it
     * to the toolbar.
     */
    private boolean shareEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18818_activity_title);
    }

    /**
     * Mode used by the play button and context command 15. onStart overwrites it from
     * PodcastPreferences, so the STREAM default only matters before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toggled by the blinker to flash the current time
    private boolean statusVisible;
    /**
     * Runs the delayed status refresh after a cache deletion on the thread that created the
     * activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Dark muted swatch color that onToolbarSwatchReady copies onto the controls and header
     * backgrounds.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyThemeColor replaces it from the palette or the toolbar theme.
     */
    private int accentColor = -536870913;

    /**
     * Kept as single instances so updatePlayPauseButtons can switch the click target of the
     * buttons container between playing and pausing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Gates the download entries of both menus. While false, onCreateContextMenu adds neither
     * command 11 nor 12, and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = false;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource rather than
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The episode layout holds the music_controls ViewStub that onCreate inflates next.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered on this manager in onStart only see broadcasts sent inside this
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18818_activity_title);

        // Inflate ViewStub before get view!
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already cached. Registering it for a context menu
        // makes a long press open the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once, so recreating fields on configuration change does not repeat the lookup.
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this,
                    "com.mivorio.dev430593.app476307.Podcast18818");
        }

        // Restores the shown track saved under "Track". loadTrack runs here only if a playlist is
        // already held; otherwise onStart loads the restored index once it has fetched the
        // playlist.
        if (savedInstanceState != null) {
            int oldTrackIndex = savedInstanceState.getInt("Track");
            if (oldTrackIndex != -1) {
                trackIndex = oldTrackIndex;
                if (playlist != null) {
                    loadTrack(trackIndex);
                }
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18818_PlaylistManager.getLoadedPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // Requests a banner into the content ad container; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Set the volume control streams of the activity to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor take the accent from the toolbar theme, because no palette
        // swatch exists yet.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves -1 when no track has been loaded, and onCreate ignores that value on restore.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Starts the shown track in the preferred mode, then logs a Play event under "Podcast
     * Episode".
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play",
                    "Podcast18818");
        }
    }

    /**
     * pausePlayback itself ignores the tap unless the service is on the shown track of this
     * playlist.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reconciles this activity's playlist with the one the service already holds. Two playlists
     * that match by isSamePlaylist end up sharing the service's instance, so current index and playback
     * state come from the service. A different playlist is handed over only when the service is
     * not preparing, playing or paused. Without a local playlist, the service's playlist is
     * adopted only if it was tagged by this player type and this class.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through a reference. If that reference yields null,
            // serviceBound stays false and nothing else runs.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Refreshes the seek bar right away, using the playlist as it stood before the
            // reconciliation below.
            updateProgress();

            // if activity was rebuilt/restarted, such as when the screen is
            // rotated,
            // reconnect with service playlist
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep new playlist instance
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                                && servicePlaylist.state != AudioService.PlaybackState.Playing
                                && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            // take over own playlist
                            audioService.setPlaylist(playlist);
                            // Tag 2 is the value this class also sends as PLAYER_TYPE and requires
                            // in STATE_CHANGED broadcasts and in the ownership check further down.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // take over own playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track item depends on which playlist the service now holds, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on exactly the item shown, blinking of the current
                // time is stopped so the paused position stays visible.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // no playlist yet, take the service playlist if it belongs to
                // this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // A service playlist counts as ours if its stored activity class name equals
                    // this class name, or if this class name contains its stored fragment.
                    String className = getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName)
                            || className.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        // Shows whatever track the adopted playlist reports as current.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioService makes every later null check treat playback as unavailable
            // until the next bind.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Unlike the audio connection, cacheBound is set even when the reference yields null;
            // the block below then does nothing.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own file. onStart
                // repeats both calls when the cache is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast18818_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // If the service is already on this track, its position drives the seek
                        // bar through updateProgress. Only otherwise is the last saved position
                        // from the cache shown, so a live position is never overwritten by a stale
                        // one.
                        boolean sameAsService = (audioService != null)
                                ? (playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex)
                                : false;
                        if (!sameAsService) {
                            // restore last media seek position from the cache
                            restoreProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depend on cache state that was
                    // unknown before binding.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles AudioService broadcasts for as long as onStart has registered it and onStop has not
     * yet removed it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent
                        .getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

                // Handle state changes only for the podcast player's current track
                if (playerType == 2 && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        startBlink();
                        // getCacheStatus shows the cache's own status for the file, for example
                        // DOWNLOADED, and falls back to PLAYING when the cache reports NONE.
                        setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                        updateGotoTrackMenu();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stop rewinds the display to 0 and 0:00 and keeps the current time
                        // blinking.
                        resetSeekBar();
                        startBlink();
                        setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote item that has no cached copy,
                            // or when the cache service is unbound and availability cannot be
                            // checked.
                            if (item != null && item.isRemote()
                                    && (audioCacheService == null
                                    || !audioCacheService.isAvailable(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    resetSeekBar();
                    // Shows the saved resume point of the shown file after the reset, since the
                    // service is busy elsewhere.
                    restoreProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Positions for other files are dropped. A matching one moves the bar, updates the
                // time text, and is written to the cache so the resume point follows playback.
                if (isCurrentFile(mediaFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(mediaFile, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this same playlist, so
                // another player's track changes never move this screen.
                if (newTrack != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrack);
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Error text is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reflects FileDownloader progress, cancellation and errors, but only for the URI of the shown
     * track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // The empty-string check runs before the comparison, so a broadcast without
                // FROM_URI never matches.
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text reads as "x of y" and the bar is scaled to it.
                    // With a total of 0, as when the extra is absent, only the byte count is shown
                    // and the bar is left untouched.
                    if (totalBytes > 0L) {
                        String status = TimeFormatter.formatProgress(context, progressBytes,
                                totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            // Max and progress go through the same conversion so they stay
                            // comparable. For example, 5 of 5 units gives equal values, which
                            // hides the bar; 2 of 5 keeps it visible.
                            downloadProgressBar.setMax(TimeFormatter.toProgressUnits(totalBytes));
                            downloadProgressBar.setProgress(TimeFormatter.toProgressUnits(progressBytes));
                            boolean showProgress = TimeFormatter.toProgressUnits(progressBytes)
                                    < TimeFormatter.toProgressUnits(totalBytes);
                            downloadProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    // A download in progress changes whether download, cancel and delete apply.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    // A non-empty message is shown inside the error_message format; otherwise the
                    // generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String error = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(error);
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Tracks AudioCacheService events. Apart from LOADED, each branch acts only when the event's
     * file is the shown one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (cacheFilename != null) {
                    // Only the two cache files this activity selects and preloads can change menu
                    // state here.
                    if (cacheFilename.equals("audio_cache.dat")
                            || cacheFilename.equals("Podcast18818_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // Records the finished download in the cache. If the service on this track
                    // reports a position other than -1, it is stored with the status so the resume
                    // point is kept.
                    if (audioCacheService != null && playlist != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                        int position = -1;
                        // isPlayingCurrentTrack guarantees audioService is non-null before
                        // getPosition is called.
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.updateProgress(mediaFile, position, status);
                        } else {
                            audioCacheService.setStatus(mediaFile, status);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deletion text at once, then replaces it after 4500 ms.
                final String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // After the delay, a bound service that is playing or paused sets
                                // the text; otherwise the cache status of getCurrentFile is read
                                // at that moment. If the user has changed tracks in the meantime,
                                // that is the new track's status.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast appears immediately, independent of the delayed status refresh.
                    Toast.makeText(Podcast18818_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    // Cache-side cancellations do not hide the download progress bar, unlike the
                    // FileDownloader CANCELLED branch.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String error = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(error);
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache events, this one names its file in the FILE extra.
                // valueOf throws for a status name that is not a CacheStatus constant.
                String mediaFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (mediaFile != null && mediaFile.length() > 0
                        && mediaFile.equals(getCurrentFile())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (stateName != null) {
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(stateName);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The Binding flags mark a bind in flight so that onStart does not request a second one. The
     * Bound flags are set in the connection callbacks, and onStop clears all of them.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Non-null only between a successful onServiceConnected and onStop or a disconnect.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Non-null only while the cache service is bound; every caller checks it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Pulls the service state and maps it onto the buttons, blinker and status text, with the same
     * mapping the STATE_CHANGED handler uses for pushed states. It does nothing while the service
     * is unbound.
     */
    private void updateStatusFromPlayer() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                // The service is on another track; this one shows as not playing.
                updatePlayPauseButtons(false);
                startBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            // Preparing, and any state without a branch, returns before setStatusText. The status
            // line then keeps its previous text or shows the buffering message.
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheStatus status;
            if (state == AudioService.PlaybackState.Playing) {
                updateProgress();
                startBlink();
                status = getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                status = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                status = getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (audioCacheService == null
                                || !audioCacheService.isAvailable(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setStatusText(status);
        }
    }

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, so every updater checks them.
     */
    private MenuItem goToCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looks up the seek bar lazily and caches it. onStop clears the cache so a fresh lookup
     * follows a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * View caches filled on first use. onStop drops statusTextView and seekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Downloading is allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
     * for example NONE, CANCELLED, ERROR or STREAMING. It is never allowed while the cache is
     * unbound.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

        boolean notDownloaded = status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;

        return notDownloaded;
    }

    /**
     * Matches DOWNLOADING only. updateMenuItems uses it, while onPrepareOptionsMenu and the
     * context menu use isQueuedOrDownloading, which also matches QUEUED.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

        boolean downloading = (status == CacheItem.CacheStatus.DOWNLOADING);

        return downloading;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

        boolean downloading = (status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING);

        return downloading;
    }

    /**
     * Gives NONE while the cache is unbound, so loadTrack then hides the download progress bar.
     */
    private CacheItem.CacheStatus getDownloadStatus(String filename) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }

        return status;
    }

    /**
     * True while the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track. This is the
     * usual guard before reading the service's position or state for this screen.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty names never match, even when no track is loaded.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * URI of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex. Most cache calls and broadcast filters key on this value.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                file = currentItem.uri;
            }
        }

        return file;
    }

    /**
     * Acts only when the service is on the shown track of this playlist. The cache is marked
     * PAUSED first, then the PAUSE action goes to the service through startService.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null ||
                !(playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex)) {
            return;
        }

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }

        Intent service = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(service);
    }

    /**
     * Decides how to start the shown track. Local files and assets play at once. Live streams and
     * items that are not remote start nothing here. Otherwise a cached copy plays, STREAM mode
     * streams, and any other mode queues a download. Returns without effect when there is no
     * playlist or trackIndex is not in it.
     */
    private void startPlayback(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist and tag 2 are handed to the service before any intent is sent, so the
        // TRACK_INDEX in the PLAY intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocal() || item.isAsset()) {
                Intent service = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                service.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                service.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                // The seek bar's position becomes the SEEK_TO start and is also stored as the
                // file's progress. For example, a bar left at 90000 resumes from 90000, not from
                // the start.
                int progress = getSeekPosition();
                service.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, progress);
                }
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAndBindService(service);
            } else if (item.type.isLiveStream() || !item.isRemote()) {
                // No problem to stream or nothing to do
            } else {
                if (audioCacheService != null) {
                    // A cached copy plays even in download mode. The label is STREAMING only if
                    // the service is already streaming this same file.
                    if (audioCacheService.isAvailable(item.uri)) {
                        Intent service = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        service.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                        service.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        service.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(item.uri, progress);
                        CacheItem.CacheStatus status;
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        } else {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                        setStatusText(status);
                        startAndBindService(service);
                    } else if (mode == PlayerType.STREAM) {
                        Intent service = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        service.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                        service.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        service.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(item.uri, progress);
                        CacheItem.CacheStatus status;
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingFromCache()) {
                            status = CacheItem.CacheStatus.PLAYING;
                        } else {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                        setStatusText(status);
                        startAndBindService(service);
                    } else if (canDownload(item.uri)) {
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                int progress = getSeekPosition();
                                audioCacheService.setProgress(item.uri, progress);
                                boolean result = audioCacheService.download(uri, true);
                                if (!result) {
                                    Toast.makeText(Podcast18818_Episode.this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Podcast18818_Episode.this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // With the cache unbound, remote items cannot be checked or downloaded, so
                    // only a toast appears.
                    Toast.makeText(Podcast18818_Episode.this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starting before binding keeps the service running after this activity unbinds. If already
     * bound, the seek bar is refreshed at once instead of waiting for the connection callback.
     */
    private void startAndBindService(Intent service) {
        startService(service);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // update progress bar immediately without waiting for refresh
            updateProgress();
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    @Override
    public void onStart() {
        super.onStart();

        // Takes the manager's loaded playlist if none is held. A restored trackIndex wins over the
        // intent's TRACK_INDEX, which is used only when no track was set.
        if (playlist == null) {
            playlist = Podcast18818_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Rereads the mode on every start so a change made in preferences applies on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is bound without being started, so BIND_AUTO_CREATE keeps it alive
        // only while bound until startAndBindService starts it. The flag prevents duplicate binds
        // while a connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
            // running after onStop unbinds it.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE
                    | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When the cache is already bound, the file selection from the first connection is
            // repeated.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18818_cache.dat");
        }

        // Add broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            audioServiceFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // This filter also admits FileDownloader DOWNLOADED, which the receiver has no branch
            // for.
            IntentFilter fileDownloaderFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter
                    .addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter
                    .addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        // This does nothing while audioService is null, as it is before the bind completes;
        // onServiceConnected calls it again.
        updateProgress();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Requests the cache save before unbinding, while audioCacheService may still be set.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // Unbinding and nulling the field make later callbacks and updaters skip service work
        // until the next onStart.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Remove broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These cached views are looked up again on next use.
        statusTextView = null;
        seekBar = null;
    }

    private ProgressBar downloadProgressBar;

    /**
     * Looks up the seek bar on every call. If the service has a prepared player on this track, the
     * range and position come from it and a one-second refresh loop starts while playing.
     * Otherwise the cache's saved progress for the shown file is displayed. It also installs the
     * drag listener and sets the play/pause buttons; nothing happens while the service is unbound.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameAsService = (playlist != null)
                    ? playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex
                    : false;
            // if we are playing the current track show the correct position
            // else show only last media play position
            if (audioService.isPrepared() && sameAsService) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int pos = audioService.getPosition();
                // Zero or negative positions show as 0 and "0:00".
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total.
                String timeDisplay = (totalDuration > 0) ? TimeFormatter
                        .formatTime(totalDuration) : "0:00";
                setTotalTime(timeDisplay);

                if (audioService.isPlaying()) {
                    // Posts the first tick of progressUpdater, which reposts itself only while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex)
                        : null;
                if (audioCacheService != null && item != null) {
                    // Example: a saved progress of 0 or none shows 0 and "0:00", while 90000 shows
                    // 90000 with its formatted time.
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from the updaters also fire this callback with fromUser
                    // false, and they must not feed back into the service.
                    if (!fromUser || audioService == null) {
                        return;
                    }

                    boolean sameAsService = (playlist != null)
                            ? playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex
                            : false;
                    // The service is seeked only when it is on this track, but the position is
                    // always saved for the shown file, so dragging a non-playing episode sets its
                    // resume point.
                    if (sameAsService) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });

            // Uses the sameAsService computed above, so buttons show pause only when this track is
            // the one playing.
            boolean playing = audioService.isPlaying() && sameAsService;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Replaces the intent so later getIntent calls see the new extras. It refreshes the playlist
     * from the manager if the manager has one, and loads TRACK_INDEX when present.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        setIntent(intent);

        Playlist newPlaylist = Podcast18818_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }

        int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
        if (newTrack != -1) {
            loadTrack(newTrack);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int mutedColor) {
        // A darkMutedColor of -1 leaves the backgrounds unchanged. mutedColor goes to
        // applyThemeColor in either case.
        if (darkMutedColor != -1) {

            toolbarColor = darkMutedColor;

            LinearLayout musicTransport = (LinearLayout) findViewById(R.id.music_controls);
            if (musicTransport != null) {
                musicTransport.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(mutedColor);
    }

    private void applyThemeColor(int themeColor) {

        // -1 means no palette color, so the accent becomes the text color of the toolbar_theme
        // attribute. If the attribute resolves to 0, the previous accentColor stays.
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context color = ThemeUtils.createThemedContext(this, theme);
                accentColor = ThemeUtils.getTextColor(color);
            }
        } else {
            accentColor = themeColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colors with the accent while keeping its alpha shape.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        time = (TextView) findViewById(R.id.status_text);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        time = (TextView) findViewById(R.id.track_text);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        time = (TextView) findViewById(R.id.date_text);
        if (time != null) {
            time.setTextColor(accentColor);
        }
    }

    /**
     * Builds the long-press menu with command ids 11 to 19, which onContextItemSelected handles.
     * Remote items without a cached copy get download, cancel, stream, pause and stop entries as
     * their state allows; other items get play, pause and stop. Rewind and delete can appear in
     * both cases. Only the header is set while the cache service or the playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote()
                    && !audioCacheService.isAvailable(getCurrentFile())) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example, NONE or ERROR still shows it.
                boolean canStream = true;
                String mediaFile = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(mediaFile);
                    if (status == CacheItem.CacheStatus.STREAMING
                            || status == CacheItem.CacheStatus.DOWNLOADING
                            || status == CacheItem.CacheStatus.DOWNLOADED
                            || status == CacheItem.CacheStatus.PLAYING
                            || status == CacheItem.CacheStatus.PAUSED) {
                        canStream = false;
                    }
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause appears only when the service is playing the shown track; stop also covers
                // a paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    // Play appears unless this track is the one playing right now, for example
                    // when the service plays another episode.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack()
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind depends on the cached seekBar field having a positive position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever a cached copy exists, whether the item is remote or not.
            if (audioCacheService.isAvailable(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids already in the menu, so a command is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int command, int titleId) {
        if (menu.findItem(command) == null) {
            menu.add(0, command, 0, titleId);
        }
    }

    /**
     * Commands that start playback (11 when a track exists, 14 and 15) break out of the switch to
     * log a Play event. The others return true directly, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent service;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int requestCode = RequestCodes.next();
                        // Download-and-play: the play PendingIntent for this track goes straight
                        // to the cache service. When that service is unbound, it is sent as the
                        // AUTOPLAY_INTENT extra of a DOWNLOAD intent with AUTOPLAY true.
                        PendingIntent playIntent = Podcast18818.createPlayPendingIntent(this,
                                playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true,
                                    playIntent);
                        } else {
                            service = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                    getCurrentFile());
                            service.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                            startService(service);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Plain download without autoplay, by direct call or, when unbound, by intent.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    service = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    service.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            case 13:
                // Cancelling has no intent fallback, so it does nothing while the cache is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Always streams, regardless of the preferred playerType.
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(playerType);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent whenever the service holds this playlist, even if it plays a
                // different track.
                if (isPlaylistActive()) {
                    Intent svc = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;
            case 18:
                // Seeks the service to 0 and clears the saved progress of the playlist's current
                // item, which can differ from the shown track. The bar is reset only when the
                // shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    // Deletion falls back to a DELETE intent when the cache is unbound; completion
                    // arrives as the DELETED broadcast.
                    audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    service = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    startService(service);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play",
                "Podcast18818");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible when the service holds this playlist and the playlist's
        // current index is a real track other than the shown one. For example, showing index 2
        // while 5 plays makes it visible.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean visible = playlistActive && currentIndex != -1 && currentIndex != trackIndex;
                goToCurrentTrackItem.setVisible(visible);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Download and cancel appear only for remote items with no cached copy; delete appears
        // only for remote items with one. Everything is hidden while downloads are disabled, the
        // cache is unbound or there is no playlist.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote();
            boolean available = !audioCacheService.isAvailable(file);
            boolean showDownload = downloadable && available;
            if (downloadItem != null) {
                boolean canDownload = showDownload && canDownload(file);
                downloadItem.setVisible(canDownload);
            }
            if (cancelDownloadItem != null) {
                boolean downloading = showDownload && isQueuedOrDownloading(file);
                cancelDownloadItem.setVisible(downloading);
            }
            if (deleteItem != null) {
                boolean canDelete = downloadable && audioCacheService.isAvailable(getCurrentFile());
                deleteItem.setVisible(canDelete);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references so that updateMenuItems and updateGotoTrackMenu can change visibility
        // without reinflating.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is pinned to the toolbar with its icon when enabled, and removed from the menu
        // otherwise.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The superclass finishes the menu through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        // Jumps to the playlist's current index, with a toast when it is -1 or no playlist exists.
        if (id == R.id.goto_current_track) {
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    loadTrack(currentIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.download) {
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFile(), false);
            } else {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        } else if (id == R.id.cancel_download) {
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
        } else if (id == R.id.delete) {
            if (audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentFile());
            } else {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        } else if (id == R.id.rewind) {
            // Same behavior as context command 18.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            return true;
        } else if (id == R.id.stop) {
            if (isPlaylistActive()) {
                Intent svc = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(svc);
            }
            return true;
        } else if (id == R.id.share) {
            String title = "";
            String artist = "";
            String date = "";
            String shareText = "";
            // The activity title is used only without a playlist. With one, message becomes
            // shareText, which stays empty if no item is at trackIndex.
            String message = getTitle().toString();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    title = currentItem.title;
                    artist = currentItem.author;
                    String album = currentItem.album;
                    date = currentItem.date;
                    final boolean showArtist = artist != null && artist.length() > 0;
                    final boolean showAlbum = album != null && album.length() > 0;
                    final boolean showDate = date != null && date.length() > 0;
                    if (showArtist || showAlbum || showDate) {
                        String details = title + " (";
                        if (showArtist) {
                            details += artist;
                            if (showAlbum) {
                                details += ", " + album;
                            }
                            if (showDate) {
                                // A date that DateParser cannot parse adds nothing; a parsed one
                                // is appended as an abbreviated date.
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    details += ", "
                                            + DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                                }

                            }
                        } else if (showAlbum) {
                            details += album;
                            if (showDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    details += ", "
                                            + DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (showDate) {
                            Date parsedDate = DateParser.parse(date);
                            if (parsedDate != null) {
                                details += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title = details + ")";
                    }
                    shareText = title + " " + currentItem.uri;
                }
                message = shareText;
            }
            // Sends plain text wrapped in the listening_to format.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, message));
            startActivity(intent);
            return true;
        } else if (id == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns 0 when no seek bar is found.
     */
    private int getSeekPosition() {
        int position = 0;

        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    private void setCurrentTime(String timeDisplay) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeDisplay);
        }
    }

    private void setTotalTime(String timeDisplay) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeDisplay);
        }
    }

    /**
     * STOPPED and READY clear the text, and every other status shows its label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            String statusString = null;
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusString = "";
            } else {
                statusString = status.getLabel(this);
            }

            statusTextView.setText(statusString);
        }
    }

    /**
     * Shows free text such as buffering, download progress or an error message in the same view as
     * the status labels.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Resets only the position and time text; the bar's max stays as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * NONE from the cache, or an unbound cache, falls back to defStatus. A file the cache knows as
     * DOWNLOADED shows DOWNLOADED while playing; an unknown one shows PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename, CacheItem.CacheStatus defStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = defStatus;
        }

        return status;
    }

    /**
     * Leaves the text unchanged while the cache is unbound.
     */
    private void updateStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Only positive saved progress moves the bar, so 0 or none leaves the current display.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu but checks only DOWNLOADING for cancel and skips
     * the downloadsEnabled gate. It invalidates only when an item actually changes visibility,
     * which keeps frequent progress broadcasts from rebuilding the menu. The rebuild reruns
     * onPrepareOptionsMenu, whose gate then decides the final visibility.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote();
            boolean available = !audioCacheService.isAvailable(file);
            boolean showDownload = downloadable && available;
            if (downloadItem != null) {
                boolean visible = showDownload && canDownload(file);
                boolean changed = downloadItem.isVisible() != visible;
                if (changed) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = showDownload && isDownloading(file);
                boolean changed = cancelDownloadItem.isVisible() != visible;
                if (changed) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = downloadable && audioCacheService.isAvailable(getCurrentFile());
                boolean changed = deleteItem.isVisible() != visible;
                if (changed) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                invalidate = true;
                deleteItem.setVisible(false);
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the service is bound, a track is loaded, the service holds this playlist and
     * the playlist's current index differs from the shown track. The menu is rebuilt only on a
     * change.
     */
    private void updateGotoTrackMenu() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean result = audioService != null && trackIndex != -1 && isPlaylistActive()
                    && !isCurrentTrack();
            if (visible != result) {
                goToCurrentTrackItem.setVisible(result);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows exactly one of play or pause, and points the surrounding buttons view at the matching
     * listener, so a tap there pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Makes index the shown track if the playlist has an item there; otherwise nothing changes. It
     * fills title, position, date and description, resets the bar to the cached position,
     * refreshes menus and play state, and logs Show Track.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String desc = item.description;
        String date = "";
        // A parsed date shows as a relative span such as "3 days ago". An unparseable one is shown
        // as it is, and an empty one hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            int playlistLength = playlist.size();
            // The position is shown 1-based: index 0 in a playlist of 5 reads as "1 of 5".
            String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlistLength);
            if (trackTextView != null) {
                trackTextView.setText(trackString);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            descriptionTextView.setText((desc == null) ? getString(R.string.no_description) : desc);
        }

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        updateStatus(item.uri);
        // The progress bar stays only while this file is downloading, so a bar from another track
        // does not carry over.
        if (getDownloadStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item duration is multiplied by 1000 for the bar's range: a duration of 90 gives a
        // max of 90000. Without a positive duration, the previous max and total text remain.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The reset must come first so that a track without saved progress shows 0 rather than the
        // previous track's position.
        resetSeekBar();
        restoreProgress(item.uri);
        updateGotoTrackMenu();
        updateMenuItems();
        // Runs last so the live player state overrides the cache status set above.
        updateStatusFromPlayer();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")",
                "Show Track", title);
    }

    /**
     * Each tick flips the current-time view between visible and invisible. Ticks do nothing until
     * setCurrentTime has cached that view.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts only when the time view is cached, and makes it visible so the flashing begins from a
     * shown state.
     */
    private void startBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One-second refresh loop started by updateProgress. It stops once onStop clears seekBar, the
     * service unbinds, or the service is neither playing nor paused. It moves the bar only while
     * the service is on this track, and reposts only while playing, so a pause ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar == null || audioService == null
                    || !(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }
            boolean sameAsService = (playlist != null)
                    ? playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex : false;
            if (sameAsService) {
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));

                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        // Fills the same ad container that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass's default back handling.
        finish();
        super.onBackPressed();
    }
}
